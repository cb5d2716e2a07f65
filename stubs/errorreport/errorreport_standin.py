# Stand-in for the error report server the communicator uploads its problem reports to, written
# from the program's requests (plugin.errorreport.ErrorReportSender): for each report, a POST of
# the report's zip, then of its XML summary, each to <upload URL>/<file name>
# (report-<date>-<client id>-<report id>.zip / .xml). It stores every file it gets under the
# store folder, and once both files of a report are in, checks the zip against the XML
# (zipChecksum, the MD5 of the zip) and reads the report's fields. Python 3 standard library only.
#
#   python3 errorreport_standin.py [PORT] [--store DIR]
#
# GET /admin/reports lists the reports received (fields from the XML, checksum result), as JSON.
import argparse
import hashlib
import json
import os
import re
import threading
import xml.etree.ElementTree as ET
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

NAME = re.compile(r"^report-[A-Za-z0-9-]+\.(zip|xml)$")
LOCK = threading.Lock()
REPORTS = {}   # report base name -> what is known about it
ARGS = None


def check(base):
    """Reads the report's XML and checks its zip, once both are stored."""
    zip_path = os.path.join(ARGS.store, base + ".zip")
    xml_path = os.path.join(ARGS.store, base + ".xml")
    report = REPORTS.setdefault(base, {"name": base})
    if not (os.path.exists(zip_path) and os.path.exists(xml_path)):
        return
    fields = {el.tag: (el.text or "") for el in ET.parse(xml_path).getroot()}
    with open(zip_path, "rb") as f:
        md5 = hashlib.md5(f.read()).hexdigest()
    with zipfile.ZipFile(zip_path) as z:
        entries = z.namelist()
    report.update({"fields": fields, "entries": entries,
                   "checksumOk": fields.get("zipChecksum") == md5})


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype="text/plain; charset=utf-8"):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if urlsplit(self.path).path == "/admin/reports":
            with LOCK:
                return self.send(200, json.dumps(list(REPORTS.values()), indent=1),
                                 "application/json")
        self.send(404, "Not found")

    def do_POST(self):
        name = unquote(urlsplit(self.path).path.rsplit("/", 1)[-1])
        if not NAME.match(name):
            return self.send(400, "Not a report file: " + name)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if name.endswith(".zip") and not body.startswith(b"PK"):
            return self.send(400, "Not a zip")
        with LOCK:
            with open(os.path.join(ARGS.store, name), "wb") as f:
                f.write(body)
            try:
                check(name[:-4])
            except (ET.ParseError, zipfile.BadZipFile) as e:
                return self.send(400, "Bad report: %s" % e)
        self.send(200, "Stored " + name)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


def main():
    global ARGS
    p = argparse.ArgumentParser()
    p.add_argument("port", nargs="?", type=int, default=8084)
    p.add_argument("--store", default="received-reports")
    ARGS = p.parse_args()
    os.makedirs(ARGS.store, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("Error report stand-in on port %d, storing in %s" % (ARGS.port, ARGS.store), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
