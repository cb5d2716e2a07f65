#!/bin/bash
# Starts the local XMPP server (Debian's prosody, "apt-get install prosody")
# as the current user on 127.0.0.1:$PROSODY_PORT (default 5222), with its
# data in a temporary folder, and makes the two test accounts
# alice@xmpp.test, bob@xmpp.test and carol@xmpp.test (password "secret").
# Prints the data folder; stop the server with: kill $(cat <folder>/prosody.pid)
set -e
here=$(cd "$(dirname "$0")" && pwd)
export PROSODY_DATA="${PROSODY_DATA:-$(mktemp -d /tmp/prosody.XXXXXX)}"
export PROSODY_PORT="${PROSODY_PORT:-5222}"
export PROSODY_USER="$(id -un)" PROSODY_GROUP="$(id -gn)"
cfg="$here/prosody.cfg.lua"
for user in alice bob carol; do
    prosodyctl --config "$cfg" register "$user" xmpp.test secret
done
prosody --config "$cfg" >/dev/null 2>&1 &
echo $! > "$PROSODY_DATA/prosody.pid"
for i in $(seq 1 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/"$PROSODY_PORT") 2>/dev/null; then
        echo "$PROSODY_DATA"
        exit 0
    fi
    sleep 0.2
done
echo "prosody did not start; see $PROSODY_DATA/prosody.log" >&2
exit 1
