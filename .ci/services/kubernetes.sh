#!/usr/bin/env bash
# The Kubernetes probe runs curl (DCT_HOME/tools/curl/curl.exe hands on to it) with a client key and certificates;
# the API server stand-in (stubs.kubernetes.KubernetesApiServer) runs inside the tests, its keys made with keytool.
set -euo pipefail
for i in $(seq 1 10); do   # apt's lock may be busy, the package lists may be missing
  if command -v curl >/dev/null 2>&1; then exit 0; fi
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq curl >/dev/null && exit 0
  DEBIAN_FRONTEND=noninteractive apt-get update -qq >/dev/null || true
  sleep 5
done
echo "curl could not be installed" >&2; exit 1
