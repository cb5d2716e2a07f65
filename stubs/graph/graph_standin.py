# Stand-in for Microsoft Graph (the /v1.0 API the Teams meetings code calls: the signed-in user's
# licence details and online meetings), written from the program's calls (plugin.conference
# GraphAPIUtils). Python 3 standard library only.
#
#   python3 graph_standin.py [PORT] [--data users.json]
#
# Users are known by the access token the front end fetched for them (sent as
# "Authorization: Bearer <token>"); an unknown token gets 401. Each user has licences with service
# plans, and the meetings created for them are kept in memory, so every answer comes from that
# state. GET /admin/state shows it.
import argparse
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

LOCK = threading.Lock()
USERS = {}       # access token -> {"upn": .., "licences": [..], "dialIn": {..}, "meetings": {id: meeting}}


def iso(t):
    return time.strftime("%Y-%m-%dT%H:%M:%S.0000000Z", time.gmtime(t))


class Handler(BaseHTTPRequestHandler):

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    def send(self, status, doc=None):
        body = b"" if doc is None else json.dumps(doc).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, method):
        path = urlsplit(self.path).path
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8") if length else ""
        if path == "/admin/state":
            with LOCK:
                return self.send(200, USERS)
        auth = self.headers.get("Authorization", "")
        with LOCK:
            user = USERS.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
            if user is None:
                return self.send(401, {"error": {"code": "InvalidAuthenticationToken",
                                                 "message": "Access token is empty or invalid."}})
            if method == "GET" and path == "/v1.0/me/licenseDetails":
                return self.send(200, {"value": user["licences"]})
            if method == "POST" and path == "/v1.0/me/onlineMeetings":
                return self.create_meeting(user, body)
            m = re.match(r"^/v1\.0/me/onlineMeetings/([^/]+)$", path)
            if method == "DELETE" and m:
                return self.send(204 if user["meetings"].pop(m.group(1), None) else 404)
        self.send(404, {"error": {"code": "ResourceNotFound"}})

    def create_meeting(self, user, body):
        """Creates an online meeting for the user: it needs a Teams service plan that is
        provisioned, and gets a join link, a join meeting ID (with a passcode if asked for) and
        the user's dial-in numbers."""
        plans = [p for lic in user["licences"] for p in lic.get("servicePlans", [])
                 if p.get("servicePlanName") == "TEAMS1" and p.get("provisioningStatus") == "Success"]
        if not plans:
            return self.send(403, {"error": {"code": "Forbidden", "message": "No Teams licence"}})
        try:
            request = json.loads(body or "{}")
        except ValueError:
            return self.send(400, {"error": {"code": "BadRequest"}})
        now = time.time()
        meeting_id = secrets.token_hex(16)
        settings = request.get("joinMeetingIdSettings") or {}
        join = {"isPasscodeRequired": bool(settings.get("isPasscodeRequired")),
                "joinMeetingId": str(secrets.randbelow(9 * 10 ** 11) + 10 ** 11)}
        if join["isPasscodeRequired"]:
            join["passcode"] = secrets.token_urlsafe(6)
        meeting = {"id": meeting_id,
                   "startDateTime": request.get("startDateTime") or iso(now),
                   "endDateTime": request.get("endDateTime") or iso(now + 3600),
                   "joinUrl": "https://teams.microsoft.com/l/meetup-join/" + meeting_id,
                   "joinMeetingIdSettings": join,
                   "audioConferencing": dict(user.get("dialIn", {}))}
        user["meetings"][meeting_id] = meeting
        self.send(201, meeting)


def main():
    p = argparse.ArgumentParser(description="Microsoft Graph stand-in")
    p.add_argument("port", nargs="?", type=int, default=8093)
    p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.json"))
    args = p.parse_args()
    with open(args.data, encoding="utf-8") as f:
        for token, user in json.load(f)["users"].items():
            USERS[token] = dict(user, meetings={})
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("Graph stand-in on http://127.0.0.1:%d/v1.0 (%d users)" % (args.port, len(USERS)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
