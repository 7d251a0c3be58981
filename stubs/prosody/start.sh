#!/usr/bin/env bash
# Starts the chat server (Debian's prosody) on 127.0.0.1:5222 from prosody.cfg.lua, unless it already runs, and
# registers the accounts of accounts.txt and those given as user:password arguments (host localhost).
# Its config, data, log and pid go to $PELRANO_PROSODY_DIR (default /tmp/pelrano-prosody).
# Stop it with: kill $(cat /tmp/pelrano-prosody/prosody.pid)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${PELRANO_PROSODY_DIR:-/tmp/pelrano-prosody}
cfg=$run/prosody.cfg.lua
mkdir -p "$run/data"
sed -e "s#@RUN@#$run#g" -e "s#@HERE@#$here#g" "$here/prosody.cfg.lua" > "$cfg"
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
ours() { [ -f "$run/prosody.pid" ] && kill -0 "$(cat "$run/prosody.pid")" 2>/dev/null; }
if ! ours; then
    if up; then echo "port 5222 is taken by another server" >&2; exit 1; fi
    nohup prosody -F --config "$cfg" > "$run/stdout.log" 2>&1 &
    for _ in $(seq 100); do up && break; sleep 0.1; done
    up || { echo "prosody did not start, see $run" >&2; exit 1; }
fi
register() { prosodyctl --config "$cfg" register "$1" localhost "$2" > /dev/null; }
while read -r user password; do
    case "$user" in ''|\#*) ;; *) register "$user" "$password" ;; esac
done < "$here/accounts.txt"
for a in "$@"; do register "${a%%:*}" "${a#*:}"; done
