#!/usr/bin/env bash
# openssh-server on localhost:22 with the test users: sydtest (password) and sydkey (key only; its key, with
# passphrase "sydkey-pass", in /etc/sydanor-test/sydkey_rsa, readable by the tests).
set -euo pipefail
if ! command -v sshd >/dev/null 2>&1 && [ ! -x /usr/sbin/sshd ]; then
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server >/dev/null
fi
id sydtest >/dev/null 2>&1 || useradd -m -s /bin/bash sydtest
echo 'sydtest:Sydtest#2026' | chpasswd
id sydkey >/dev/null 2>&1 || useradd -m -s /bin/bash sydkey
passwd -l sydkey >/dev/null 2>&1 || true
usermod -p '*' sydkey
mkdir -p /etc/sydanor-test
if [ ! -f /etc/sydanor-test/sydkey_rsa ]; then
  ssh-keygen -q -t rsa -b 3072 -m PEM -N sydkey-pass -f /etc/sydanor-test/sydkey_rsa
fi
chmod 644 /etc/sydanor-test/sydkey_rsa
install -d -o sydkey -g sydkey -m 700 /home/sydkey/.ssh
install -o sydkey -g sydkey -m 600 /etc/sydanor-test/sydkey_rsa.pub /home/sydkey/.ssh/authorized_keys
mkdir -p /run/sshd
grep -q '^PasswordAuthentication yes' /etc/ssh/sshd_config || echo 'PasswordAuthentication yes' >> /etc/ssh/sshd_config
if ! pgrep -x sshd >/dev/null; then /usr/sbin/sshd; fi
for i in $(seq 1 20); do (exec 3<>/dev/tcp/127.0.0.1/22) 2>/dev/null && exit 0; sleep 0.5; done
echo "sshd did not start" >&2; exit 1
