#!/usr/bin/env bash
# Debian's snmpd on udp 127.0.0.1:161 for the SNMP tests: v1/v2c community "sydcommunity" and the SNMP v3 user
# "sydv3user" (authPriv: SHA with "Sydv3Auth#2026", AES with "Sydv3Priv#2026"), read-only over the whole tree.
set -euo pipefail
if [ ! -x /usr/sbin/snmpd ]; then
  for i in 1 2 3 4 5 6; do
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq snmpd snmp >/dev/null && break
    sleep 5
  done
fi
conf=/etc/sydanor-test/snmpd.conf
mkdir -p /etc/sydanor-test /var/lib/sydanor-snmp
cat > "$conf" <<'CONF'
agentAddress udp:127.0.0.1:161
rocommunity sydcommunity 127.0.0.1
createUser sydv3user SHA "Sydv3Auth#2026" AES "Sydv3Priv#2026"
rouser sydv3user priv
sysName sydanor-snmp-test
sysLocation Sydanor test bench
sysContact sydtest@localhost
CONF
if ! pgrep -f "snmpd .*-c $conf" >/dev/null; then
  # Debian's own snmpd (started by its package) would hold the port: stop it through its init script
  if [ -x /etc/init.d/snmpd ]; then /etc/init.d/snmpd stop >/dev/null 2>&1 || true; fi
  /usr/sbin/snmpd -C -c "$conf" -p /run/sydanor-snmpd.pid -Lf /var/log/sydanor-snmpd.log \
    --persistentDir=/var/lib/sydanor-snmp
fi
for i in $(seq 1 20); do
  snmpget -v2c -c sydcommunity -t 1 -r 0 127.0.0.1 1.3.6.1.2.1.1.5.0 >/dev/null 2>&1 && exit 0
  sleep 0.5
done
echo "snmpd did not start" >&2; exit 1
