#!/usr/bin/env python3
"""Stand-in for the prepaid-credit service of the SIP provider (the host named
by the impl.protocol.sip.CREDIT_CHECK_LINK setting).

Written from the program's requests (impl.protocol.sip.OperationSetCreditInfoImpl):
the setting is a java.text.MessageFormat pattern; {0} is the account's full SIP
user ID (user@domain, e.g. alice@127.0.0.1) and
{1} the lower-case hex MD5 of the account's password followed by today's date
(yyyyMMdd). The program GETs the filled-in URL and reads the body as a number.

  GET /credit?user=<user>&hash=<md5>   the user's balance, e.g. "12.50";
                                       403 for an unknown user or a wrong hash
  POST /charge?user=<user>&amount=<n>  adds n (may be negative) to the balance
                                       and answers with the new balance

Accounts come from --account user:password:balance (repeatable); balances live
in memory for the run.

  python3 credit_standin.py --port 8095 --account alice@127.0.0.1:alicepass:12.50
Then CREDIT_CHECK_LINK=http://127.0.0.1:8095/credit?user={0}&hash={1}
"""
import argparse
import datetime
import hashlib
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ACCOUNTS = {}
LOCK = threading.Lock()


def expected_hash(password):
    today = datetime.date.today().strftime("%Y%m%d")
    return hashlib.md5((password + today).encode("utf-8")).hexdigest()


class Handler(BaseHTTPRequestHandler):
    def _answer(self, code, text):
        body = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path != "/credit":
            return self._answer(404, "not found")
        user = query.get("user", [""])[0]
        given = query.get("hash", [""])[0]
        with LOCK:
            account = ACCOUNTS.get(user)
            if account is None or given != expected_hash(account["password"]):
                return self._answer(403, "refused")
            return self._answer(200, "%.2f" % account["balance"])

    def do_POST(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path != "/charge":
            return self._answer(404, "not found")
        user = query.get("user", [""])[0]
        try:
            amount = float(query.get("amount", [""])[0])
        except ValueError:
            return self._answer(400, "bad amount")
        with LOCK:
            account = ACCOUNTS.get(user)
            if account is None:
                return self._answer(404, "no such user")
            account["balance"] += amount
            return self._answer(200, "%.2f" % account["balance"])

    def log_message(self, fmt, *args):
        print("credit: " + fmt % args, flush=True)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8095)
    parser.add_argument("--account", action="append", default=[],
                        help="user:password:balance")
    args = parser.parse_args()
    for spec in args.account:
        user, password, balance = spec.rsplit(":", 2)
        ACCOUNTS[user] = {"password": password, "balance": float(balance)}
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("credit stand-in on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
