#!/bin/bash
# Starts the local XMPP server (Debian's prosody, "apt-get install prosody")
# as the current user on 127.0.0.1:$PROSODY_PORT (default 5222), with its
# data in a temporary folder (or PROSODY_DATA, made if it does not exist), and
# makes the three test accounts alice@xmpp.test, bob@xmpp.test and
# carol@xmpp.test (password "secret"). Prints the data folder; stop the server
# with: kill $(cat <folder>/prosody.pid). Fails if its server can't take the
# port (e.g. another prosody has it).
set -e
here=$(cd "$(dirname "$0")" && pwd)
export PROSODY_DATA="${PROSODY_DATA:-$(mktemp -d /tmp/prosody.XXXXXX)}"
export PROSODY_PORT="${PROSODY_PORT:-5222}"
export PROSODY_USER="$(id -un)" PROSODY_GROUP="$(id -gn)"
cfg="$here/prosody.cfg.lua"
mkdir -p "$PROSODY_DATA"
PROSODY_DATA=$(cd "$PROSODY_DATA" && pwd)
for user in alice bob carol; do
    prosodyctl --config "$cfg" register "$user" xmpp.test secret
done
log="$PROSODY_DATA/prosody.log"
rm -f "$log"
prosody --config "$cfg" >/dev/null 2>&1 &
pid=$!
echo $pid > "$PROSODY_DATA/prosody.pid"
for i in $(seq 1 50); do
    if grep -q "Activated service 'c2s' on \[127.0.0.1\]:$PROSODY_PORT" "$log" 2>/dev/null \
        && (exec 3<>/dev/tcp/127.0.0.1/"$PROSODY_PORT") 2>/dev/null; then
        echo "$PROSODY_DATA"
        exit 0
    fi
    if grep -q "Failed to open server port" "$log" 2>/dev/null || ! kill -0 $pid 2>/dev/null; then
        break
    fi
    sleep 0.2
done
kill $pid 2>/dev/null || true
echo "prosody did not start; see $log" >&2
exit 1
