# Stand-in for the CDAP branding server that the communicator asks for its service providers and
# their branding (plugin.cdap.CDAPServiceImpl). Written from the program's requests. Python 3
# standard library only.
#
#   python3 cdap_standin.py [PORT] [--providers DIR] [--provisioning-url URL] [--passkey KEY]
#
# Each provider is a folder under DIR named by its ID, holding "branding.txt" (the provider's
# branding JSON: id, name, region, hidden, rev, eularev, urls, options) and the files that go in its
# branding zip (image/logo-default.png, text/eula-default.html, ...). "${provisioning}" in
# branding.txt is replaced by --provisioning-url. Requests carry version=1, app=accdesktop, the
# passkey and the client ID (cid); one without them is refused.
#
#   GET /list?...             the providers' branding JSON, as a JSON array
#   GET /branding?...&id=ID   a zip of the provider's folder (branding.txt and its files)
#   GET /poll?...&id=ID       the provider's branding JSON, whose "rev" tells if it changed
#   POST /admin/bump?id=ID    raises the provider's "rev" (a new branding revision)
#   GET /admin/requests       the requests served
import argparse
import io
import json
import os
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

ARGS = None
LOCK = threading.Lock()
BUMPS = {}        # provider ID -> revisions added by /admin/bump
REQUESTS = []     # (method, path, client ID) of each request served


def provider_dir(pid):
    path = os.path.join(ARGS.providers, pid)
    return path if pid and pid.isalnum() and os.path.isfile(os.path.join(path, "branding.txt")) else None


def branding(pid):
    """The provider's branding JSON, with the provisioning URL and revision filled in."""
    with open(os.path.join(provider_dir(pid), "branding.txt"), encoding="utf-8") as f:
        doc = json.loads(f.read().replace("${provisioning}", ARGS.provisioning_url))
    with LOCK:
        doc["rev"] = doc.get("rev", 0) + BUMPS.get(pid, 0)
    return doc


def branding_zip(pid):
    """The provider's folder as a zip, with the filled-in branding.txt."""
    root = provider_dir(pid)
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr("branding.txt", json.dumps(branding(pid)))
        for folder, dirs, files in os.walk(root):
            dirs.sort()
            for name in sorted(files):
                path = os.path.join(folder, name)
                rel = os.path.relpath(path, root).replace(os.sep, "/")
                if rel != "branding.txt":
                    z.write(path, rel)
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)

    def send(self, status, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlsplit(self.path)
        q = dict(parse_qsl(url.query))
        if url.path == "/admin/bump" and provider_dir(q.get("id")):
            with LOCK:
                BUMPS[q["id"]] = BUMPS.get(q["id"], 0) + 1
            return self.send(200, {"id": q["id"], "rev": branding(q["id"])["rev"]})
        self.send(404, {"error": "unknown request"})

    def do_GET(self):
        url = urlsplit(self.path)
        q = dict(parse_qsl(url.query))
        if url.path == "/admin/requests":
            with LOCK:
                return self.send(200, list(REQUESTS))
        endpoint = url.path.rstrip("/").rsplit("/", 1)[-1]
        with LOCK:
            REQUESTS.append({"method": "GET", "endpoint": endpoint, "id": q.get("id"), "cid": q.get("cid")})
        if q.get("version") != "1" or q.get("app") != "accdesktop" or not q.get("cid"):
            return self.send(400, {"error": "version, app and cid are required"})
        if q.get("passkey") != ARGS.passkey:
            return self.send(403, {"error": "bad passkey"})
        if endpoint == "list":
            ids = sorted(d for d in os.listdir(ARGS.providers) if provider_dir(d))
            return self.send(200, [branding(pid) for pid in ids])
        if endpoint in ("branding", "poll"):
            pid = q.get("id")
            if not provider_dir(pid):
                return self.send(404, {"error": "no such provider"})
            if endpoint == "poll":
                return self.send(200, branding(pid))
            return self.send(200, branding_zip(pid), "application/zip")
        self.send(404, {"error": "unknown path"})


def main():
    global ARGS
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="CDAP branding server stand-in")
    p.add_argument("port", nargs="?", type=int, default=8084)
    p.add_argument("--providers", default=os.path.join(here, "providers"))
    p.add_argument("--provisioning-url", default="https://localhost:8083",
                   help="the provisioning server the providers' branding points at")
    p.add_argument("--passkey", default="PASSKEY_PLACEHOLDER",
                   help="the passkey requests must carry (default: the one the program sends)")
    ARGS = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    server.daemon_threads = True
    print("CDAP stand-in on http://127.0.0.1:%d, providers in %s" % (ARGS.port, ARGS.providers), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
