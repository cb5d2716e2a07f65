-- Configuration of the local XMPP server (Debian's prosody) the Jabber
-- provider is tried and tested against: loopback only, no TLS, plain
-- password sign-in, one test domain with multi-user chat and vCards.
-- Used by stubs/prosody/start.sh, which sets PROSODY_DATA and PROSODY_PORT.

local data = os.getenv("PROSODY_DATA")
local port = tonumber(os.getenv("PROSODY_PORT") or "5222")

-- Run as whoever starts it (root too, as on CI), never switching user.
prosody_user = os.getenv("PROSODY_USER")
prosody_group = os.getenv("PROSODY_GROUP")
run_as_root = true
certificates = data
data_path = data
plugin_paths = {}
daemonize = false
interfaces = { "127.0.0.1" }
c2s_ports = { port }
s2s_ports = {}
component_ports = {}
http_ports = {}
https_ports = {}

modules_enabled = {
    "roster"; "saslauth"; "disco"; "private"; "vcard_legacy";
    "carbons"; "pep"; "offline"; "ping"; "presence"; "message";
}
modules_disabled = { "s2s"; "tls"; "posix"; }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
log = { info = data .. "/prosody.log" }

VirtualHost "xmpp.test"

Component "conference.xmpp.test" "muc"
    muc_room_default_public_jids = true
