#!/usr/bin/env bash
# GNU inetutils telnetd, started by inetutils-inetd, on tcp 127.0.0.1:23 for the telnet tests. It logs in
# through /bin/login, so the ssh test user sydtest (password "Sydtest#2026", made by ssh.sh) logs in here too.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
if [ ! -x /usr/sbin/telnetd ] || [ ! -x /usr/sbin/inetutils-inetd ]; then
  for i in 1 2 3 4 5 6; do
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq inetutils-telnetd inetutils-inetd >/dev/null && break
    sleep 5
  done
fi
id sydtest >/dev/null 2>&1 || bash "$here/ssh.sh"
# no message of the day after login: its kernel line ("... #1 SMP ...") would pass for a "#" shell prompt
[ -e /home/sydtest/.hushlogin ] || install -o sydtest -g sydtest -m 644 /dev/null /home/sydtest/.hushlogin
# no bracketed-paste escapes from bash's readline around each command's output
grep -qs 'enable-bracketed-paste off' /home/sydtest/.inputrc || echo 'set enable-bracketed-paste off' >> /home/sydtest/.inputrc
chown sydtest:sydtest /home/sydtest/.inputrc
conf=/etc/sydanor-test/inetd.conf
mkdir -p /etc/sydanor-test
echo '127.0.0.1:telnet stream tcp nowait root /usr/sbin/telnetd telnetd' > "$conf"
if ! pgrep -f "inetutils-inetd .*$conf" >/dev/null; then
  /usr/sbin/inetutils-inetd -p /run/sydanor-inetd.pid "$conf"
fi
for i in $(seq 1 20); do (exec 3<>/dev/tcp/127.0.0.1/23) 2>/dev/null && exit 0; sleep 0.5; done
echo "telnetd did not start" >&2; exit 1
