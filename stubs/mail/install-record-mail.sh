#!/bin/sh
# Makes stubs/mail/record-mail the desktop's mail program for $HOME, so that
# the program's mail action (java.awt.Desktop.mail, through GTK and GIO) hands
# it the mailto: link. The program must then run under a D-Bus session and a
# display, e.g. `dbus-run-session -- xvfb-run -a ...`, with Debian's
# libgtk-3-0, gvfs, gvfs-backends and dbus-x11 installed (without gvfs's http
# scheme the JDK offers no mail action).
set -e
dir=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$HOME/.local/share/applications" "$HOME/.config"
cat > "$HOME/.local/share/applications/record-mail.desktop" <<DESKTOP
[Desktop Entry]
Type=Application
Name=Record mail
Exec=$dir/record-mail %u
MimeType=x-scheme-handler/mailto;
NoDisplay=true
DESKTOP
cat > "$HOME/.config/mimeapps.list" <<LIST
[Default Applications]
x-scheme-handler/mailto=record-mail.desktop
LIST
