#!/usr/bin/env bash
# curl for the InfoBlox jobs: the install home's tools/curl/curl.exe hands its arguments on to the system curl.
# (The InfoBlox appliance stand-in, stubs.infoblox.InfoBloxAppliance, is started by the tests themselves.)
set -euo pipefail
if ! command -v curl >/dev/null 2>&1; then
  for i in 1 2 3 4 5 6; do
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq curl >/dev/null && break
    DEBIAN_FRONTEND=noninteractive apt-get update -qq >/dev/null || true
    sleep 5
  done
fi
command -v curl >/dev/null
