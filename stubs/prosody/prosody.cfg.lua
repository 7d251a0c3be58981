-- Chat server for local runs and tests: loopback only, client connections only. start.sh copies this file
-- into its run folder, putting that folder for @RUN@ and this folder for @HERE@.
run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/data"
log = { info = "@RUN@/prosody.log"; error = "@RUN@/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = {}
component_ports = {}
http_ports = {}
https_ports = {}
admin_socket = "@RUN@/prosody.sock"
certificates = "@HERE@"

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "posix", "admin_shell" }
modules_disabled = { "s2s", "offline", "c2s_ws" }
c2s_require_encryption = true
s2s_require_encryption = true
allow_registration = false
authentication = "internal_hashed"
storage = "internal"

VirtualHost "localhost"
    ssl = { certificate = "@HERE@/localhost.crt"; key = "@HERE@/localhost.key" }

Component "conference.localhost" "muc"
    ssl = { certificate = "@HERE@/localhost.crt"; key = "@HERE@/localhost.key" }
    muc_room_locking = false
    muc_room_default_history_length = 50
