#!/bin/sh
# Stand-in for the desktop's web browser: the command the desktop runs to open a URL (the
# desktop's "browse" action, which the program reaches through java.awt.Desktop.browse).
# It appends the URL to $STANDIN_BROWSER_LOG (default /tmp/standin-browser.log) and, like a
# browser, loads the page, following redirects; the status and final URL go in the log too.
LOG="${STANDIN_BROWSER_LOG:-/tmp/standin-browser.log}"
for url in "$@"; do
    echo "opened $url" >> "$LOG"
    result=$(curl -s -L -o /dev/null -w '%{http_code} %{url_effective}' "$url" 2>/dev/null)
    echo "loaded $result" >> "$LOG"
done
