#!/usr/bin/env python3
"""Stand-in for the PBX fax gateway and its mail server, which the fax plugin
(plugin.mailbox) sends faxes through (SMTP) and receives faxes from (POP3).

Written from the program's requests (plugin.mailbox.MailSmtp, MailPop3):
  SMTP  HELO (EHLO to log in), AUTH PLAIN (checked when --user is given), MAIL FROM, RCPT TO,
        DATA (a MIME mail whose Subject is "<fax number> <extension>[ <cover
        letter template>]" and whose attachment is the document), QUIT.
        Each mail is kept as <spool>/sent/<n>.eml. A mail to the gateway
        (--fax-address) is a fax to send: when its number is one of
        --local-number, the gateway receives it there and puts it in the
        mailbox as a received fax from the sender's extension.
  POP3  USER/PASS (checked when --user is given), STAT, LIST, UIDL, RETR,
        DELE, RSET, NOOP, QUIT over the mails in <spool>/inbox (UIDs are the
        file names). A received fax is a mail from the gateway's mailer
        ("X-Mailer: O24-ATCL-MAILER App ...", the header the program looks for)
        with the document attached as "<caller number>-<n>.<ext>".

  python3 fax_mail_standin.py serve --spool DIR --smtp-port 2525 --pop3-port 2110 \\
      --fax-address fax@pbx.test --local-number 0312345678 [--user u --password p]
  python3 fax_mail_standin.py receive --spool DIR --from 0398765432 doc.pdf
      (a fax coming in from outside: put in the mailbox as the gateway does)
"""
import argparse
import base64
import email
import email.policy
import itertools
import os
import socketserver
import sys
import threading
import time
from email.mime.application import MIMEApplication
from email.mime.multipart import MIMEMultipart
from email.mime.text import MIMEText
from email.utils import formatdate

MAILER = "O24-ATCL-MAILER App (stand-in)"
LOCK = threading.Lock()
COUNTER = itertools.count(1)


def spool_dir(spool, name):
    path = os.path.join(spool, name)
    os.makedirs(path, exist_ok=True)
    return path


def put_received_fax(spool, caller, filename, data):
    """Puts a received fax in the mailbox, as the gateway mails it."""
    msg = MIMEMultipart()
    msg["From"] = "fax-gateway@pbx.test"
    msg["To"] = "fax@pbx.test"
    msg["Subject"] = "FAX from " + caller
    msg["Date"] = formatdate(localtime=True)
    msg["X-Mailer"] = MAILER
    msg.attach(MIMEText("Fax received from " + caller + "\n"))
    ext = os.path.splitext(filename)[1] or ".pdf"
    with LOCK:
        n = next(COUNTER)
        part = MIMEApplication(data, Name="%s-%d%s" % (caller, n, ext))
        part["Content-Disposition"] = 'attachment; filename="%s-%d%s"' % (caller, n, ext)
        msg.attach(part)
        name = "%d-%d.eml" % (int(time.time() * 1000), n)
        with open(os.path.join(spool_dir(spool, "inbox"), name), "wb") as f:
            f.write(msg.as_bytes(policy=email.policy.SMTP))
    print("fax: received from %s into the mailbox (%s)" % (caller, name), flush=True)


class SmtpHandler(socketserver.StreamRequestHandler):
    def reply(self, text):
        self.wfile.write((text + "\r\n").encode("ascii"))
        self.wfile.flush()

    def handle(self):
        cfg = self.server.cfg
        self.reply("220 fax gateway ready")
        sender, recipients, authed = None, [], cfg.user is None
        while True:
            line = self.rfile.readline()
            if not line:
                return
            cmd = line.decode("latin-1").rstrip("\r\n")
            verb = cmd.split(" ", 1)[0].upper()
            if verb in ("HELO", "EHLO"):
                self.reply("250 fax gateway")
            elif verb == "AUTH":
                parts = cmd.split()
                ok = False
                if len(parts) == 3 and parts[1].upper() == "PLAIN":
                    try:
                        fields = base64.b64decode(parts[2]).split(b"\0")
                        ok = (len(fields) == 3 and fields[1].decode() == cfg.user
                              and fields[2].decode() == cfg.password)
                    except ValueError:
                        ok = False
                authed = ok
                self.reply("235 authenticated" if ok else "535 authentication failed")
            elif verb == "MAIL":
                if not authed:
                    self.reply("530 authentication required")
                    continue
                sender, recipients = cmd[10:].strip(" <>"), []
                self.reply("250 sender ok")
            elif verb == "RCPT":
                if sender is None:
                    self.reply("503 need MAIL first")
                    continue
                recipients.append(cmd[8:].strip(" <>"))
                self.reply("250 recipient ok")
            elif verb == "DATA":
                if not recipients:
                    self.reply("503 need RCPT first")
                    continue
                self.reply("354 end with <CRLF>.<CRLF>")
                data = bytearray()
                while True:
                    chunk = self.rfile.readline()
                    if not chunk or chunk.rstrip(b"\r\n") == b".":
                        break
                    if chunk.startswith(b".."):
                        chunk = chunk[1:]
                    data += chunk
                self.deliver(sender, recipients, bytes(data))
                self.reply("250 queued")
                sender, recipients = None, []
            elif verb == "RSET":
                sender, recipients = None, []
                self.reply("250 ok")
            elif verb == "NOOP":
                self.reply("250 ok")
            elif verb == "QUIT":
                self.reply("221 bye")
                return
            elif verb == "":
                # the blank line before the program's end-of-data "."
                continue
            else:
                self.reply("502 not implemented")

    def deliver(self, sender, recipients, data):
        cfg = self.server.cfg
        with LOCK:
            name = "%d.eml" % next(COUNTER)
            with open(os.path.join(spool_dir(cfg.spool, "sent"), name), "wb") as f:
                f.write(data)
        msg = email.message_from_bytes(data)
        subject = (msg.get("Subject") or "").split()
        print("smtp: mail from %s to %s, subject %s (%s)"
              % (sender, ",".join(recipients), " ".join(subject), name), flush=True)
        if cfg.fax_address not in recipients or not subject:
            return
        number, extension = subject[0], (subject[1] if len(subject) > 1 else "")
        documents = [p for p in msg.walk() if p.get_filename()
                     and not p.get_filename().startswith("cl-")]
        print("fax: sending %d document(s) to %s from extension %s"
              % (len(documents), number, extension), flush=True)
        if number in cfg.local_number:
            for part in documents:
                put_received_fax(cfg.spool, extension or "0", part.get_filename(),
                                 part.get_payload(decode=True))


class Pop3Handler(socketserver.StreamRequestHandler):
    def reply(self, text):
        self.wfile.write((text + "\r\n").encode("latin-1"))
        self.wfile.flush()

    def handle(self):
        cfg = self.server.cfg
        inbox = spool_dir(cfg.spool, "inbox")
        self.reply("+OK POP3 fax mailbox ready")
        user, mails, deleted = None, None, set()
        while True:
            line = self.rfile.readline()
            if not line:
                return
            cmd = line.decode("latin-1").rstrip("\r\n")
            parts = cmd.split()
            verb = parts[0].upper() if parts else ""
            if verb == "USER" and len(parts) == 2:
                user = parts[1]
                self.reply("+OK")
            elif verb == "PASS" and user is not None:
                if cfg.user is not None and (user != cfg.user or cmd[5:] != cfg.password):
                    self.reply("-ERR invalid user or password")
                    user = None
                    continue
                mails = sorted(n for n in os.listdir(inbox) if n.endswith(".eml"))
                self.reply("+OK %d messages" % len(mails))
            elif mails is None:
                if verb == "QUIT":
                    self.reply("+OK bye")
                    return
                self.reply("-ERR sign in first")
            elif verb == "STAT":
                live = [m for i, m in enumerate(mails, 1) if i not in deleted]
                size = sum(os.path.getsize(os.path.join(inbox, m)) for m in live)
                self.reply("+OK %d %d" % (len(live), size))
            elif verb in ("LIST", "UIDL"):
                self.reply("+OK")
                for i, m in enumerate(mails, 1):
                    if i not in deleted:
                        value = os.path.getsize(os.path.join(inbox, m)) if verb == "LIST" else m
                        self.reply("%d %s" % (i, value))
                self.reply(".")
            elif verb in ("RETR", "DELE") and len(parts) == 2 and parts[1].isdigit():
                i = int(parts[1])
                if not 1 <= i <= len(mails) or i in deleted:
                    self.reply("-ERR no such message")
                elif verb == "DELE":
                    deleted.add(i)
                    self.reply("+OK deleted")
                else:
                    with open(os.path.join(inbox, mails[i - 1]), "rb") as f:
                        data = f.read()
                    self.reply("+OK")
                    for raw in data.replace(b"\r\n", b"\n").split(b"\n"):
                        text = raw.decode("latin-1")
                        self.reply("." + text if text.startswith(".") else text)
                    self.reply(".")
            elif verb == "RSET":
                deleted.clear()
                self.reply("+OK")
            elif verb == "NOOP":
                self.reply("+OK")
            elif verb == "QUIT":
                for i in deleted:
                    os.remove(os.path.join(inbox, mails[i - 1]))
                self.reply("+OK bye")
                return
            else:
                self.reply("-ERR unknown command")


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True

    def __init__(self, port, handler, cfg):
        super().__init__(("127.0.0.1", port), handler)
        self.cfg = cfg


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    sub = parser.add_subparsers(dest="command", required=True)
    serve = sub.add_parser("serve")
    serve.add_argument("--spool", required=True)
    serve.add_argument("--smtp-port", type=int, default=2525)
    serve.add_argument("--pop3-port", type=int, default=2110)
    serve.add_argument("--fax-address", default="fax@pbx.test")
    serve.add_argument("--local-number", action="append", default=[])
    serve.add_argument("--user")
    serve.add_argument("--password", default="")
    receive = sub.add_parser("receive")
    receive.add_argument("--spool", required=True)
    receive.add_argument("--from", dest="caller", required=True)
    receive.add_argument("document")
    args = parser.parse_args()

    if args.command == "receive":
        with open(args.document, "rb") as f:
            put_received_fax(args.spool, args.caller, os.path.basename(args.document), f.read())
        return
    smtp = Server(args.smtp_port, SmtpHandler, args)
    pop3 = Server(args.pop3_port, Pop3Handler, args)
    threading.Thread(target=pop3.serve_forever, daemon=True).start()
    print("fax mail stand-in: SMTP 127.0.0.1:%d, POP3 127.0.0.1:%d"
          % (smtp.server_address[1], pop3.server_address[1]), flush=True)
    smtp.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
