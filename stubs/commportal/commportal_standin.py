# Stand-in for the CommPortal web service that the communicator logs in to, written from the
# program's requests (impl.commportal work items, CommPortal contacts, business-group directory,
# phone number region and dialling plan, click-to-dial, call jump, call manager, change password,
# analytics, browser panel, meetings). Python 3 standard library only.
#
#   python3 commportal_standin.py [PORT] [--data subscribers.json] [--redirect-login URL]
#
# It keeps subscribers, their business groups, their service indications (SIs), sessions and
# tokens in memory, loaded from the data file, and answers every request from that state. See
# README.md for the admin endpoints.
import argparse
import hashlib
import html
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

LOCK = threading.Condition()
SUBS = {}         # directory number -> subscriber record
BGS = {}          # business group name -> {"data": {SI name -> data}}
SESSIONS = {}     # session id -> {"dn": ..., "seen": {poll key: version}}
TOKENS = {}       # encrypted token -> {"dn": ..., "expires": epoch seconds or None}
ALIASES = {}      # event name -> SI name whose changes it reports (e.g. ICMDeviceConfig)
TICK = [0]        # version counter; each change of an SI (or of a call) takes the next value
NUMBER = re.compile(r"^\+?[0-9]+$")
MSG_SECURITY = "Meta_Subscriber_MetaSphere_MessageSecurity"
BG_DIRECTORY = "EASBGSubscriberAllFragments"
MEETING = "Msph_Subscriber_CollaborationMeeting"
ARGS = None


def load(path):
    with open(path, encoding="utf-8") as f:
        doc = json.load(f)
    ALIASES.update(doc.get("eventAliases", {}))
    for name, bg in doc.get("businessGroups", {}).items():
        BGS[name] = {"data": bg.get("data", {})}
    for dn, s in doc["subscribers"].items():
        SUBS[dn] = {"password": s["password"], "pin": s.get("pin"), "blocked": s.get("blocked", False),
                    "accessToken": s.get("accessToken"), "data": s.get("data", {}),
                    "directory": s.get("directory", {}),
                    "ver": {}, "conn": {}, "log": []}
        for name in SUBS[dn]["data"]:
            bump(SUBS[dn], name)


def bump(sub, key):
    """Marks an SI (or "Connection/<callID>") as changed and wakes the long polls."""
    with LOCK:
        TICK[0] += 1
        sub["ver"][key] = TICK[0]
        LOCK.notify_all()


def val(x):
    """Unwraps the {"_": value} form used by the "data" format."""
    return x.get("_") if isinstance(x, dict) and "_" in x else x


def element(dn, name, **rest):
    return dict({"objectIdentity": {"line": dn}, "dataType": name}, **rest)


def set_call(sub, cid, event, data):
    """Moves a call to a new Connection state and reflects it in CurrentCalls."""
    conn = sub["conn"].setdefault(cid, {"data": {"callID": cid}})
    conn["eventType"] = event
    conn["data"].update(data)
    bump(sub, "Connection/" + cid)
    current = sub["data"].setdefault("CurrentCalls", {"calls": []})
    calls = [c for c in current.get("calls", []) if c.get("callID") != cid]
    if event not in ("CallEnded", "CallFailed"):
        calls.append({"callID": cid, "callType": "normal",
                      "callState": "connected" if event == "CalledPhoneAnswered" else "ringing",
                      "callerNumber": conn["data"].get("calledDirectoryNumber")})
    current["calls"] = calls
    bump(sub, "CurrentCalls")
    log_call(sub, conn, event)


CALL_LISTS = "SubscriberCallLists"


def log_call(sub, conn, event):
    """Keeps the line's call lists: a click-to-dial call is answered on the subscriber's phone,
    then dialed to the other party, so when it ends both legs are logged, ending together."""
    now = time.time()
    if event == "CalledPhoneAnswered":
        conn.setdefault("answered", now)
    if event not in ("CallEnded", "CallFailed") or "logged" in conn:
        return
    conn["logged"] = True
    lists = sub["data"].setdefault(CALL_LISTS, {})
    number = conn["data"].get("calledDirectoryNumber", "")
    started = conn.get("answered")
    if started is None:
        entries = [("DialedCalls", now, 0)]
    else:
        # The leg to the subscriber's phone starts a moment before the dialed leg.
        entries = [("AnsweredCalls", started - 2, now - started + 2), ("DialedCalls", started, now - started)]
    for name, start, duration in entries:
        seconds = int(round(duration))
        lists.setdefault(name, {}).setdefault("Call", []).append({
            "DirectoryNumber": number,
            "DateTime": time.strftime("%d %b %y %H:%M:%S", time.localtime(start)),
            "Duration": "%02d:%02d:%02d" % (seconds // 3600, seconds // 60 % 60, seconds % 60)})
    bump(sub, CALL_LISTS)


def business_group(sub):
    """The name of the subscriber's business group, or None."""
    return val(sub["data"].get("Msph_Subscriber_BusinessGroup", {}).get("BusinessGroup"))


def bg_directory(bg):
    """The business group's subscribers that have a directory listing, in directory number order."""
    entries = []
    for dn, sub in sorted(SUBS.items()):
        if bg is None or business_group(sub) != bg or not sub["directory"]:
            continue
        info = sub["data"].get("Msph_Subscriber_BaseInformation", {})
        entry = {"DirectoryNumber": dn, "AdditionalNumber": False, "Department": "None",
                 "SubscriberUID": hashlib.sha1(dn.encode()).hexdigest()[:28].upper(),
                 "Name": val(info.get("DisplayName")) or dn}
        entry.update(sub["directory"])
        entries.append(entry)
    return {"Subscriber": entries}


def lookup(dn, sub, name, client):
    """An SI of a subscriber: its own, else its business group's, else one derived from state."""
    d = sub["data"].get(name)
    bg = business_group(sub)
    if d is None and bg in BGS:
        d = BGS[bg]["data"].get(name)
    if d is None and name == BG_DIRECTORY and bg is not None:
        d = bg_directory(bg)
    if d is None and name == "Msph_Client_Details":
        d = {"ReportedIPAddress": client}
    return d


def give_uids(new):
    """The server gives each new entry of a contact list (personal contacts) its UID."""
    if isinstance(new, dict) and isinstance(new.get("Contact"), list):
        for contact in new["Contact"]:
            if isinstance(contact, dict) and not contact.get("UID"):
                contact["UID"] = secrets.token_hex(8)


def mashup_options(sub):
    text = " ".join(str(val(m)) for m in sub["data"].get("ClassOfService", {}).get("SubscribedMashups", []))
    return set(re.split(r"[\[\]+\s]+", text))


def error_value(operation):
    return {"objectType": "ErrorValue", "operation": operation}


class Handler(BaseHTTPRequestHandler):

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def send(self, status, doc, ctype="application/json", headers=()):
        body = (doc if isinstance(doc, str) else json.dumps(doc)).encode("utf-8")
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def redirect(self, location):
        self.send(302, "", "text/plain", [("Location", location)])

    def route(self, method):
        url = urlsplit(self.path)
        q = dict(parse_qsl(url.query, keep_blank_values=True))
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        form = {}
        if "x-www-form-urlencoded" in self.headers.get("Content-Type", ""):
            form = dict(parse_qsl(body, keep_blank_values=True))
        path = url.path
        if path.startswith("/admin/"):
            return self.admin(path[len("/admin/"):], q, body)
        m = re.match(r"^(.*)/session([^/]+)/(.*)$", path)
        if m:
            return self.in_session(method, m.group(2), m.group(3), q, body, form)
        if path.endswith("/login"):
            return self.login(path[:-len("/login")], url.query, dict(q, **form))
        if method == "GET" and path.endswith(".html"):
            return self.page(path, q)
        self.send(404, {"error": "unknown path"})

    def page(self, path, q):
        text = "CommPortal stand-in page %s %s" % (path, " ".join("%s=%s" % i for i in q.items()))
        self.send(200, "<html><body>%s</body></html>" % html.escape(text), "text/html")

    # ---- login: 302 to redirectTo?session=..&latestVersion=.. or errorRedirectTo?error=.. ----
    def login(self, prefix, query, f):
        if ARGS.redirect_login:
            return self.redirect("%s/login?%s" % (ARGS.redirect_login.rstrip("/"), query))
        base = "http://%s%s" % (self.headers.get("Host", "127.0.0.1:%d" % ARGS.port), prefix)
        dn, error = None, "authenticationFailed"
        with LOCK:
            token = f.get("AccessToken") or f.get("Encrypted") or f.get("Token")
            if token:
                t = TOKENS.get(token)
                if t and (t["expires"] is None or t["expires"] > time.time()):
                    dn = t["dn"]
                else:
                    dn = next((d for d, s in SUBS.items() if s["accessToken"] and s["accessToken"] == token), None)
                if dn and f.get("DirectoryNumber") not in (None, dn):
                    dn = None
            else:
                s = SUBS.get(f.get("DirectoryNumber"))
                if s and s["password"] == f.get("Password"):
                    dn = f.get("DirectoryNumber")
            if dn and SUBS[dn]["blocked"]:
                dn, error = None, "accountBlocked"
            if dn:
                sid = secrets.token_hex(10)
                SESSIONS[sid] = {"dn": dn, "seen": {}}
        if not dn:
            target = f.get("errorRedirectTo", "/login.html")
            return self.redirect("%s%s%s?error=%s" % (base, "" if target.startswith("/") else "/", target, error))
        target = f.get("redirectTo", "/")
        if target.startswith("/"):
            # A browser login: straight into the page inside the new session.
            return self.redirect("%s/session%s%s" % (base, sid, target))
        self.redirect("%s/%s?%s" % (base, target, urlencode({"session": sid, "latestVersion": ARGS.latest_version})))

    # ---- requests under <CPURL>/session<SID>/ ----
    def in_session(self, method, sid, rest, q, body, form):
        with LOCK:
            sess = SESSIONS.get(sid)
        if not sess:
            return self.send(403, {"data": [{"errors": [{"type": "sessionExpired"}]}]})
        dn = sess["dn"]
        sub = SUBS[dn]
        if rest in ("data", "data.js"):
            return self.data(method, dn, sub, q, body, form)
        if rest == "line/action.js":
            return self.action(method, dn, sub, q, body)
        m = re.match(r"^line([^/]*)(?:/(.+))?/events\.js$", rest)
        if m and method == "GET":
            return self.events(sid, sess, dn, sub, m.group(1), m.group(2), q)
        if rest == "token" and method == "GET":
            return self.token(dn, q)
        if method == "GET" and rest.startswith("line/"):
            return self.page("/line/" + rest[len("line/"):], {"line": dn})
        if method == "GET" and rest.startswith("gadgets/") and rest.endswith(".html"):
            # Gadget pages (the conference widget) take their parameters in the query.
            return self.page("/" + rest, dict(q, line=dn))
        if method == "POST":
            # Analytics (saslogging/...) and file uploads: recorded, answered with a bare object.
            with LOCK:
                sub["log"].append({"time": time.time(), "post": rest, "body": body[:4096]})
            return self.send(200, {})
        self.send(404, {"error": "unknown path"})

    def data(self, method, dn, sub, q, body, form):
        names = [n for n in (q.get("data") or form.get("data") or "").split(",") if n]
        if method == "GET":
            out = []
            with LOCK:
                for name in names:
                    if name.startswith(MEETING + "?"):
                        out.append(self.new_meeting(dn, sub, name))
                        continue
                    d = lookup(dn, sub, name, self.client_address[0])
                    out.append(element(dn, name, data=d) if d is not None
                               else element(dn, name, errors=[{"type": "noSuchObject"}]))
            return self.send(200, {"data": out})
        # Update: a JSON object keyed by SI name, the bare object of the one SI named in "data",
        # or a form with one JSON field per SI.
        try:
            if form:
                updates = {k: json.loads(v) for k, v in form.items() if k != "data"}
            else:
                doc = json.loads(body or "{}")
                keyed = isinstance(doc, dict) and bool(doc) and set(doc) <= set(names)
                updates = doc if keyed or len(names) != 1 else {names[0]: doc}
        except ValueError:
            return self.send(200, {"data": [{"errors": [{"type": "badRequest"}]}]})
        out = []
        with LOCK:
            for name, new in updates.items():
                error = self.change_secret(sub, new) if name == MSG_SECURITY else None
                if error:
                    out.append(element(dn, name, updateErrors=[error]))
                    continue
                if name != MSG_SECURITY:
                    give_uids(new)
                    cur = sub["data"].get(name)
                    if isinstance(cur, dict) and isinstance(new, dict) and "_Action" in new:
                        # A list update: "apply" adds the entries of each list field, "delete"
                        # removes them (e.g. Msph_Subscriber_CollaborationAssistant).
                        action = new.pop("_Action")
                        for field, entries in new.items():
                            kept = [e for e in cur.get(field, []) if e not in entries]
                            cur[field] = kept + entries if action == "apply" else kept
                    elif isinstance(cur, dict) and isinstance(new, dict):
                        cur.update(new)
                    else:
                        sub["data"][name] = new
                    bump(sub, name)
                sub["log"].append({"time": time.time(), "update": name})
                out.append(element(dn, name, data=sub["data"].get(name, {})))
        self.send(200, {"data": out})

    @staticmethod
    def new_meeting(dn, sub, name):
        """Reading Msph_Subscriber_CollaborationMeeting?topic=..&joinBeforeHost=..&noVideoHost=..
        creates a meeting for the subscriber, if the class of service has AccessionMeeting."""
        if "AccessionMeeting" not in mashup_options(sub):
            return element(dn, MEETING, errors=[{"type": "badRequest"}])
        options = dict(parse_qsl(name.split("?", 1)[1]))
        meetings = sub["data"].setdefault(MEETING + "s", {"Meetings": []})["Meetings"]
        meeting_id = str(secrets.randbelow(900000000) + 100000000)
        meeting = {"ID": meeting_id, "HostID": dn, "Topic": options.get("topic", ""),
                   "JoinBeforeHost": options.get("joinBeforeHost") == "true",
                   "NoVideoHost": options.get("noVideoHost") == "true",
                   "NoVideoParticipant": options.get("noVideoParticipant") == "true"}
        meetings.append(meeting)
        sub["log"].append({"time": time.time(), "meeting": meeting_id})
        return element(dn, MEETING, data=meeting)

    @staticmethod
    def change_secret(sub, new):
        """Password / PIN change: the old value must match the stored one."""
        for key in ("Password", "PIN"):
            if key in new:
                if val(new.get("Old" + key)) != sub[key.lower()]:
                    return {"type": "inconsistentValue", "field": "Old" + key}
                sub[key.lower()] = val(new[key])
        return None

    def action(self, method, dn, sub, q, body):
        try:
            req = json.loads(q["request"] if method == "GET" else body or "{}")
        except (KeyError, ValueError):
            return self.send(200, error_value("badRequest"))
        kind = req.get("objectType")
        with LOCK:
            sub["log"].append({"time": time.time(), "action": kind, "request": req})
            if kind == "MakeCall":
                src, dst = str(req.get("callingDevice", "")), str(req.get("calledDirectoryNumber", ""))
                if not NUMBER.match(src):
                    out = error_value("invalidCallingNumber")
                elif not NUMBER.match(dst):
                    out = error_value("invalidCalledNumber")
                else:
                    cid = secrets.token_hex(6)
                    set_call(sub, cid, "CallingPhoneRinging", {"callingDevice": src, "calledDirectoryNumber": dst,
                                                               "autoOriginate": req.get("autoOriginate")})
                    out = {"objectType": "MakeCallResponse", "callingDevice": {"callID": cid, "deviceID": src}}
            elif kind == "EndCall":
                cid = (req.get("connectionToBeCleared") or {}).get("callID")
                if cid in sub["conn"] and sub["conn"][cid]["eventType"] not in ("CallEnded", "CallFailed"):
                    set_call(sub, cid, "CallEnded", {"cause": "normal"})
                    out = {"objectType": "EndCallResponse"}
                else:
                    out = error_value("noSuchCall")
            elif kind == "SingleStepTransferCall":
                cid = (req.get("activeCall") or {}).get("callID")
                calls = sub["data"].get("CurrentCalls", {}).get("calls", [])
                if "CJ" not in mashup_options(sub):
                    out = error_value("serviceNotSupported")
                elif not any(c.get("callID") == cid and c.get("callState") == "connected" for c in calls):
                    out = error_value("noSuchCall")
                elif str(req.get("transferredTo")) != dn:
                    out = error_value("invalidCalledNumber")
                else:
                    out = {"objectType": "SingleStepTransferCallResponse"}
            else:
                out = error_value("serviceNotSupported")
        self.send(200, out)

    def events(self, sid, sess, dn, sub, line, spec, q):
        """Long poll: answers as soon as a subscribed SI changed since this session last saw it."""
        if line and line != dn:
            return self.send(200, {"data": [{"errors": [{"type": "noSuchObject"}]}]})
        names = [n for n in q.get("events", "").split(",") if n]
        call = spec[len("call"):] if spec and spec.startswith("call") else None
        deadline = time.time() + max(0.0, int(q.get("timeout") or 120000) / 1000.0 - 1)
        out = []
        with LOCK:
            while sid in SESSIONS:
                for name in names:
                    if name == "Connection":
                        keys = ["Connection/" + c for c in ([call] if call else list(sub["conn"]))]
                    else:
                        keys = [ALIASES.get(name, name)]
                    for key in keys:
                        seen_key = "%s|%s|%s" % (q.get("events"), spec, key)
                        version = sub["ver"].get(key, 0)
                        if version > sess["seen"].get(seen_key, 0):
                            sess["seen"][seen_key] = version
                            out.append(self.event(dn, sub, name, key))
                if out or time.time() >= deadline:
                    break
                LOCK.wait(deadline - time.time())
            expired = sid not in SESSIONS
        if expired:
            return self.send(403, {"data": [{"errors": [{"type": "sessionExpired"}]}]})
        self.send(200, {"data": out})

    @staticmethod
    def event(dn, sub, name, key):
        if name == "Connection":
            conn = sub["conn"][key[len("Connection/"):]]
            return {"subscription": name, "eventType": conn["eventType"],
                    "objectIdentity": {"line": dn}, "data": dict(conn["data"])}
        return {"subscription": name, "eventType": "Update", "objectIdentity": {"line": dn},
                "data": sub["data"].get(key, {})}

    def token(self, dn, q):
        token = secrets.token_urlsafe(24)
        plain = {"DirectoryNumber": dn}
        plain.update({k: q[k] for k in ("ValidFor", "Capabilities", "AllowCapTokenGeneration") if q.get(k)})
        # ValidFor is in minutes; a token asked for without it does not expire.
        minutes = int(q["ValidFor"]) if q.get("ValidFor", "").isdigit() else None
        with LOCK:
            TOKENS[token] = {"dn": dn, "expires": time.time() + minutes * 60 if minutes else None}
        self.send(200, {"token": {"Encrypted": token, "PlainText": plain}})

    # ---- admin: change data, move calls, drop sessions, look at the state ----
    def admin(self, what, q, body):
        with LOCK:
            sub = SUBS.get(q.get("dn"))
            if what == "drop":
                dropped = [s for s, v in SESSIONS.items()
                           if q.get("session") in (None, s) and q.get("dn") in (None, v["dn"])]
                for s in dropped:
                    del SESSIONS[s]
                LOCK.notify_all()
                return self.send(200, {"dropped": dropped})
            if sub is None:
                return self.send(404, {"error": "no such subscriber"})
            if what == "data" and q.get("si"):
                sub["data"][q["si"]] = json.loads(body or "{}")
                bump(sub, q["si"])
                return self.send(200, {q["si"]: sub["data"][q["si"]]})
            if what == "call" and q.get("callID") and q.get("event"):
                set_call(sub, q["callID"], q["event"], json.loads(body or "{}"))
                return self.send(200, sub["conn"][q["callID"]])
            if what == "state":
                # The current password and blocked flag are what the provisioning stand-in checks.
                return self.send(200, {"data": sub["data"], "calls": sub["conn"], "log": sub["log"],
                                       "sessions": [s for s, v in SESSIONS.items() if v["dn"] == q["dn"]],
                                       "password": sub["password"], "blocked": sub["blocked"]})
        self.send(404, {"error": "unknown admin request"})


def main():
    global ARGS
    p = argparse.ArgumentParser(description="CommPortal stand-in server")
    p.add_argument("port", nargs="?", type=int, default=8081)
    p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "subscribers.json"))
    p.add_argument("--latest-version", default="9.8.10", help="latestVersion sent on login")
    p.add_argument("--redirect-login", metavar="URL",
                   help="answer every login with a redirect to URL/login (federated login)")
    ARGS = p.parse_args()
    load(ARGS.data)
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    server.daemon_threads = True
    print("CommPortal stand-in on http://127.0.0.1:%d (%d subscribers)" % (ARGS.port, len(SUBS)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
