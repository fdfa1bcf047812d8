#!/usr/bin/env bash
# vCenter stand-in (stubs/vcsim: govmomi's vCenter simulator) on https://127.0.0.1:8989/sdk, user vcuser /
# password Vcsim#2026; a second one on https://127.0.0.2:8989/sdk whose cluster's first host is disconnected.
# Built offline from Debian's Go sources of govmomi.
set -euo pipefail
cd "$(dirname "$0")/../.."
for i in $(seq 1 10); do   # apt's lock may be busy, the package lists may be missing
  if dpkg -s golang-go golang-github-vmware-govmomi-dev >/dev/null 2>&1; then break; fi
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq golang-go golang-github-vmware-govmomi-dev >/dev/null && break
  DEBIAN_FRONTEND=noninteractive apt-get update -qq >/dev/null || true
  sleep 5
done
bin=/opt/sydanor-test/vcsim
mkdir -p /opt/sydanor-test
if [ ! -x "$bin" ] || [ stubs/vcsim/main.go -nt "$bin" ]; then
  (cd stubs/vcsim && GO111MODULE=off GOPATH=/usr/share/gocode GOCACHE=/tmp/sydanor-gocache go build -o "$bin" .)
  for pid in /run/sydanor-vcsim.pid /run/sydanor-vcsim2.pid; do   # an older build, started by this script
    if [ -f $pid ]; then kill "$(cat $pid)" 2>/dev/null || true; rm -f $pid; sleep 1; fi
  done
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/8989) 2>/dev/null; then
  setsid "$bin" -l 127.0.0.1:8989 -username vcuser -password 'Vcsim#2026' >/var/log/sydanor-vcsim.log 2>&1 < /dev/null &
  echo $! > /run/sydanor-vcsim.pid
fi
if ! (exec 3<>/dev/tcp/127.0.0.2/8989) 2>/dev/null; then
  setsid "$bin" -l 127.0.0.2:8989 -username vcuser -password 'Vcsim#2026' -disconnected 1 >/var/log/sydanor-vcsim2.log 2>&1 < /dev/null &
  echo $! > /run/sydanor-vcsim2.pid
fi
for i in $(seq 1 40); do (exec 3<>/dev/tcp/127.0.0.1/8989 && exec 4<>/dev/tcp/127.0.0.2/8989) 2>/dev/null && exit 0; sleep 0.5; done
echo "vcsim did not start" >&2; exit 1
