#!/usr/bin/env python3
"""Stand-in for the program's update server (the host behind the
net.java.dalvinix.communicator.UPDATE_LINK config value).

Written from the program's requests (plugin.updatewindows.UpdateServiceImpl):
  GET <UPDATE_LINK>          a properties file: last_version, download_link and,
                             when --minimum is given, minimum_version
  GET /download/<file>       the installer named by download_link

The releases are the files in --dir named <name>-<version>.<ext> (for example
Setup-2.1.0.exe). Each version-file request looks at the folder again and names
the newest release; the download serves that file's bytes, in chunks of
--chunk bytes every --delay seconds so that a client can show its progress.

  python3 update_standin.py --port 8091 --dir releases [--minimum 2.0]
Then set UPDATE_LINK to http://127.0.0.1:8091/ucdVersion.txt.
"""
import argparse
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

RELEASE = re.compile(r"^.+-(\d+(?:\.\d+)*)\.[A-Za-z0-9]+$")


def version_key(version):
    return [int(n) for n in version.split(".")]


def newest_release(folder):
    """(version, file name) of the newest release in the folder, or None."""
    best = None
    for name in os.listdir(folder):
        match = RELEASE.match(name)
        if match and os.path.isfile(os.path.join(folder, name)):
            version = match.group(1)
            if best is None or version_key(version) > version_key(best[0]):
                best = (version, name)
    return best


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = unquote(urlparse(self.path).path)
        if path.startswith("/download/"):
            self.send_download(os.path.basename(path[len("/download/"):]))
        elif path.endswith(".txt"):
            self.send_version_file()
        else:
            self.send_error(404)

    def send_version_file(self):
        release = newest_release(self.server.folder)
        if release is None:
            self.send_error(404, "no release in " + self.server.folder)
            return
        version, name = release
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        lines = ["last_version=" + version,
                 "download_link=http://%s/download/%s" % (host, name)]
        if self.server.minimum:
            lines.append("minimum_version=" + self.server.minimum)
        body = ("\n".join(lines) + "\n").encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_download(self, name):
        path = os.path.join(self.server.folder, name)
        if not name or not os.path.isfile(path):
            self.send_error(404)
            return
        size = os.path.getsize(path)
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(size))
        self.end_headers()
        try:
            with open(path, "rb") as f:
                while True:
                    chunk = f.read(self.server.chunk)
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    self.wfile.flush()
                    time.sleep(self.server.delay)
        except (BrokenPipeError, ConnectionResetError):
            self.log_message("download of %s stopped by the client", name)

    def log_message(self, fmt, *args):
        sys.stderr.write("update-standin: " + (fmt % args) + "\n")


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8091)
    parser.add_argument("--dir", required=True, help="folder of releases")
    parser.add_argument("--minimum", help="versions below this must update")
    parser.add_argument("--chunk", type=int, default=65536)
    parser.add_argument("--delay", type=float, default=0.01)
    args = parser.parse_args()

    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.folder = args.dir
    server.minimum = args.minimum
    server.chunk = args.chunk
    server.delay = args.delay
    print("update-standin: serving %s on %s:%d" % (args.dir, args.host, server.server_address[1]),
          flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
