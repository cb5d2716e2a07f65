#!/usr/bin/env python3
# Stand-in for the analytics server: the HTTP(S) endpoint the program's
# analytics service (msw.impl.analytics.AnalyticsTask) posts its event
# batches to, at the URL set in
# net.java.dalvinix.communicator.impl.analytics.serverurl.
#
# It keeps every batch it is sent, writes each event of it (name and
# parameters) to its log, and gives the batches back as JSON on GET.
#
#   python3 stubs/analytics/receiver.py [--port 8090] [--log analytics.log]
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

batches = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    log_file = None

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        body = self.rfile.read(length)
        try:
            batch = json.loads(body)
        except ValueError:
            self.send_error(400, "not JSON")
            return
        if not isinstance(batch, dict) or not isinstance(batch.get("events"), list):
            self.send_error(400, "no events")
            return
        with lock:
            batches.append(batch)
            for event in batch["events"]:
                line = "event %s %s" % (event.get("name"),
                                        json.dumps(event.get("parameters", {}), sort_keys=True))
                print(line, flush=True)
                if self.log_file:
                    with open(self.log_file, "a") as f:
                        f.write(line + "\n")
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_GET(self):
        with lock:
            body = json.dumps(batches).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Analytics server stand-in")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--log", default=None, help="also append each event to this file")
    args = parser.parse_args()
    Handler.log_file = args.log
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("analytics stand-in on http://127.0.0.1:%d/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
