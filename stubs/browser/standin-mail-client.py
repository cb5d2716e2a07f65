#!/usr/bin/env python3
# Stand-in for the desktop's mail program: the command the desktop runs for a mailto: link (the
# desktop's "mail" action, which the program reaches through java.awt.Desktop.mail, e.g.
# desktoputil.EmailUtils for the meeting invite and error report e-mails). It appends the new
# message it is given, decoded from the mailto: URI (RFC 6068: to, cc, bcc, subject, body), to
# $STANDIN_MAIL_LOG (default /tmp/standin-mail.log). Python 3 standard library only.
import os
import sys
from urllib.parse import unquote


def message(uri):
    """The header fields and body of a mailto: URI, in order: (name, value) pairs."""
    rest = uri[len("mailto:"):] if uri.lower().startswith("mailto:") else uri
    to, _, query = rest.partition("?")
    fields = [("to", unquote(to))] if to else []
    for part in query.split("&") if query else []:
        name, _, value = part.partition("=")
        # "+" is a plain character in a mailto: URI, so only %XX escapes are decoded.
        fields.append((unquote(name).lower(), unquote(value)))
    return fields


def main():
    log = os.environ.get("STANDIN_MAIL_LOG", "/tmp/standin-mail.log")
    with open(log, "a", encoding="utf-8") as f:
        for uri in sys.argv[1:]:
            f.write("new mail %s\n" % uri)
            for name, value in message(uri):
                if name == "body":
                    f.write("body:\n%s\n" % "\n".join("  " + line for line in value.splitlines()))
                else:
                    f.write("%s: %s\n" % (name, value))
            f.write("end of mail\n")


if __name__ == "__main__":
    main()
