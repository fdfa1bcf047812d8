#!/usr/bin/env bash
# Unix accounts the CyberArk stand-in's vault hands out (stubs/java/stubs/cyberark/accounts.json), on the sshd of
# ssh.sh: sydvault (password Sydvault#2026) and sydvaultkey (key only; its key, unencrypted as the vault keeps
# UnixSSHKeys accounts, in /etc/sydanor-test/sydvaultkey_rsa, readable by the tests). CyberArkUtils takes a vault
# account only when it is privileged, which SSHCredentialValidator checks with `sudo -n true`: both may run
# exactly that command (/usr/bin/true) through sudo, nothing else.
set -euo pipefail
if ! command -v sudo >/dev/null 2>&1; then
  for i in $(seq 1 30); do
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq sudo >/dev/null 2>&1 && break
    sleep 5
  done
fi
command -v sudo >/dev/null
id sydvault >/dev/null 2>&1 || useradd -m -s /bin/bash sydvault
echo 'sydvault:Sydvault#2026' | chpasswd
id sydvaultkey >/dev/null 2>&1 || useradd -m -s /bin/bash sydvaultkey
usermod -p '*' sydvaultkey
mkdir -p /etc/sydanor-test
if [ ! -f /etc/sydanor-test/sydvaultkey_rsa ]; then
  ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -f /etc/sydanor-test/sydvaultkey_rsa
fi
chmod 644 /etc/sydanor-test/sydvaultkey_rsa
install -d -o sydvaultkey -g sydvaultkey -m 700 /home/sydvaultkey/.ssh
install -o sydvaultkey -g sydvaultkey -m 600 /etc/sydanor-test/sydvaultkey_rsa.pub /home/sydvaultkey/.ssh/authorized_keys
printf 'sydvault, sydvaultkey ALL=(root) NOPASSWD: /usr/bin/true, /bin/true\n' > /etc/sudoers.d/sydanor-cyberark
chmod 440 /etc/sudoers.d/sydanor-cyberark
visudo -cf /etc/sudoers.d/sydanor-cyberark >/dev/null
