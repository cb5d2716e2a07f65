# Stand-in for the provisioning server the communicator fetches its configuration from at login,
# written from the program's request (plugin.provisioning.ProvisioningServiceImpl): a GET of the
# configured provisioning URL, e.g.
#   /accession/login?DirectoryNumber=..&Password=..&device=..&platform=..&deviceOS=..
#                    &computerID=..&ApplicationID=..
# It checks the number and password against the subscriber's current password, which the
# CommPortal stand-in at --commportal-url keeps (so a password changed there holds here too), or,
# when no CommPortal stand-in answers there, against the subscribers file (the CommPortal
# stand-in's by default), and answers with the subscriber's config (properties text, see
# config-template.properties), 403 for wrong credentials or a blocked subscriber. Python 3
# standard library only.
#
#   python3 provisioning_standin.py [PORT] [--subscribers FILE] [--template FILE]
#                                   [--commportal-url URL] [--sip-domain HOST] [--tls]
#
# GET /admin/requests lists the requests served so far (passwords masked), as JSON.
import argparse
import json
import os
import ssl
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.error import HTTPError
from urllib.parse import parse_qsl, quote, urlsplit
from urllib.request import urlopen

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
REQUESTS = []
ARGS = None


def subscribers():
    with open(ARGS.subscribers, encoding="utf-8") as f:
        return json.load(f)["subscribers"]


def subscriber(dn):
    """The subscriber's password and blocked flag as the CommPortal stand-in at --commportal-url
    has them now (its /admin/state), else as the subscribers file has them; None if unknown."""
    base = urlsplit(ARGS.commportal_url)
    try:
        with urlopen("%s://%s/admin/state?dn=%s" % (base.scheme, base.netloc, quote(dn)), timeout=5) as r:
            state = json.load(r)
        return {"password": state["password"], "blocked": state["blocked"]}
    except HTTPError as e:
        try:
            if json.load(e).get("error") == "no such subscriber":
                return None
        except (ValueError, AttributeError):
            pass
    except (OSError, ValueError, KeyError):
        pass
    return subscribers().get(dn)


def config_for(dn, sub):
    with open(ARGS.template, encoding="utf-8") as f:
        text = f.read()
    fields = {"dn": dn, "password": sub["password"], "commportal": ARGS.commportal_url,
              "sipdomain": ARGS.sip_domain}
    lines = [l for l in text.splitlines() if not l.startswith("#")]
    text = "\n".join(lines) + "\n"
    for name, value in fields.items():
        text = text.replace("${" + name + "}", value)
    return text


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype="text/plain; charset=utf-8"):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/admin/requests":
            with LOCK:
                return self.send(200, json.dumps(REQUESTS, indent=1), "application/json")
        query = {k.lower(): v for k, v in parse_qsl(url.query, keep_blank_values=True)}
        dn = query.get("directorynumber", "")
        record = {"path": url.path, "params": {k: ("****" if k == "password" else v)
                                               for k, v in query.items()}}
        sub = subscriber(dn)
        if sub is None or sub["password"] != query.get("password"):
            record["status"] = 403
            body = "Invalid credentials"
        elif sub.get("blocked"):
            record["status"] = 403
            body = "Subscriber blocked"
        else:
            record["status"] = 200
            body = config_for(dn, sub)
        with LOCK:
            REQUESTS.append(record)
        self.send(record["status"], body)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


def main():
    global ARGS
    p = argparse.ArgumentParser()
    p.add_argument("port", nargs="?", type=int, default=8083)
    p.add_argument("--subscribers", default=os.path.join(HERE, "..", "commportal", "subscribers.json"))
    p.add_argument("--template", default=os.path.join(HERE, "config-template.properties"))
    p.add_argument("--commportal-url", default="http://127.0.0.1:8081")
    p.add_argument("--sip-domain", default="127.0.0.1")
    p.add_argument("--tls", action="store_true", help="serve HTTPS with ../certs/localhost.pem")
    ARGS = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    if ARGS.tls:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        certs = os.path.join(HERE, "..", "certs")
        ctx.load_cert_chain(os.path.join(certs, "localhost.pem"), os.path.join(certs, "localhost.key"))
        server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("Provisioning stand-in on port %d" % ARGS.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
