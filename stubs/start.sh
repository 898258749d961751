#!/bin/bash
# Starts both stand-ins for a manual run (as root, after the build): the LAN DNS (dnsmasq on
# 10.53.0.53 in a network namespace) and the filtering server (HTTPS on 127.0.0.1:443), which
# stays in the foreground and logs each request.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
bash "$dir/landns/start.sh"
exec java -cp "$dir/../target/norderia.jar" filterserver.FilterServer "$dir/filterserver"
