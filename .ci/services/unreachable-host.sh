#!/usr/bin/env bash
# An address that nobody answers, for the host type tests' host that is down: 127.0.0.254 gets an "unreachable"
# route in the local table, so pings and connections to it fail at once (nothing leaves the machine).
set -euo pipefail
if ! command -v ip >/dev/null 2>&1; then
  for i in 1 2 3 4 5 6; do
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq iproute2 >/dev/null && break
    sleep 5
  done
fi
routes=$(ip route show table local)
grep -q '^unreachable 127.0.0.254' <<<"$routes" || ip route add unreachable 127.0.0.254/32 table local
