#!/usr/bin/env bash
# openssl, which the certificate scan test runs on the SSH host (localhost) to read a certificate file.
set -euo pipefail
if ! command -v openssl >/dev/null 2>&1; then
  for i in 1 2 3 4 5; do
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssl >/dev/null && break
    sleep 5
  done
fi
command -v openssl >/dev/null
