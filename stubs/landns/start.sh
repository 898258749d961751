#!/bin/bash
# Stand-in for the LAN's own DNS server: Debian's dnsmasq in a network namespace.
# Makes the namespace "nxlan" with a veth pair (10.53.0.1 on this side, 10.53.0.53 inside) and
# runs dnsmasq there, answering from hosts and dnsmasq.conf beside this script. Needs root; safe
# to run twice (dnsmasq is restarted).
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"

command -v dnsmasq >/dev/null || {
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq dnsmasq-base iproute2
}

if ! ip netns list | grep -qw nxlan; then
    ip netns add nxlan
fi
if ! ip link show nx0 >/dev/null 2>&1; then
    ip link add nx0 type veth peer name nx1
    ip link set nx1 netns nxlan
    ip addr add 10.53.0.1/24 dev nx0
    ip link set nx0 up
    ip netns exec nxlan ip addr add 10.53.0.53/24 dev nx1
    ip netns exec nxlan ip link set nx1 up
    ip netns exec nxlan ip link set lo up
fi

pidfile=/run/nxlan-dnsmasq.pid
if [ -f "$pidfile" ]; then
    kill "$(cat "$pidfile")" 2>/dev/null || true
    sleep 0.5
fi
ip netns exec nxlan dnsmasq --conf-file="$dir/dnsmasq.conf" --addn-hosts="$dir/hosts" --pid-file="$pidfile"
echo "LAN DNS stand-in answering on 10.53.0.53"
