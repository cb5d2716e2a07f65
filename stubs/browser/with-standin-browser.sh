#!/bin/sh
# Runs a command (e.g. the program under xvfb-run) on a desktop whose web browser is
# standin-browser.sh: http/https URLs handed to the desktop's browse action go to that script,
# and so do msteams: links (the script also stands in for the Teams app the meetings code opens);
# mailto: links handed to the desktop's mail action go to standin-mail-client.py, which logs each
# new e-mail (to, subject, body) in $STANDIN_MAIL_LOG (default /tmp/standin-mail.log).
# The JDK's browse and mail actions on Linux go through GTK/GIO, which needs a D-Bus session bus
# and Debian's gvfs and gvfs-backends installed (without them the JDK reports the actions
# unsupported), and finds the programs through XDG mime associations; those are set up here.
#   stubs/browser/with-standin-browser.sh xvfb-run -a java ...
HERE=$(cd "$(dirname "$0")" && pwd)
XDG=$(mktemp -d)
mkdir -p "$XDG/data/applications" "$XDG/config"
cat > "$XDG/data/applications/standin-browser.desktop" <<DESKTOP
[Desktop Entry]
Type=Application
Name=Stand-in browser
Exec=$HERE/standin-browser.sh %u
MimeType=x-scheme-handler/http;x-scheme-handler/https;x-scheme-handler/msteams;
NoDisplay=true
DESKTOP
cat > "$XDG/data/applications/standin-mail.desktop" <<DESKTOP
[Desktop Entry]
Type=Application
Name=Stand-in mail client
Exec=$HERE/standin-mail-client.py %u
MimeType=x-scheme-handler/mailto;
NoDisplay=true
DESKTOP
printf '[Default Applications]\nx-scheme-handler/http=standin-browser.desktop\nx-scheme-handler/https=standin-browser.desktop\nx-scheme-handler/msteams=standin-browser.desktop\nx-scheme-handler/mailto=standin-mail.desktop\n' \
    > "$XDG/config/mimeapps.list"
export XDG_DATA_HOME="$XDG/data" XDG_CONFIG_HOME="$XDG/config"
exec dbus-run-session -- "$@"
