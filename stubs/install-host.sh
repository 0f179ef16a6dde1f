#!/bin/bash
# Sets this machine up as the host SG-KMS drives (run as root; safe to run again):
# the real packages (sudo, MariaDB standing in for MySQL, python3 for the srvg stand-in), the
# user and group sgadmin (a sudoer whose sudo asks its password, /usr/sbin on its PATH), the
# folders SG-KMS and srvg use, /etc/init.d/mysql for MariaDB, MariaDB started with an account
# for SG-KMS's connection dialog (user sgkms, password from SGKMS_DB_PASSWORD or "sgkms"), and
# the stand-ins stubs/srvg (/usr/sbin/srvg) and stubs/mount (/bin/mount, the distribution's
# moved to /bin/mount.distrib).
# Usage: stubs/install-host.sh [PASSWORD_FOR_SGADMIN]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export DEBIAN_FRONTEND=noninteractive

need=""
for pkg in sudo mariadb-server python3; do
    dpkg -s "$pkg" >/dev/null 2>&1 || need="$need $pkg"
done
if [ -n "$need" ]; then
    apt-get update -qq
    apt-get install -y -qq $need >/dev/null
fi

getent group sgadmin >/dev/null || groupadd sgadmin
id sgadmin >/dev/null 2>&1 || useradd -m -g sgadmin -s /bin/bash sgadmin
# sgadmin's login PATH holds /usr/sbin and /sbin, as an admin's does, so that SG-KMS's
# `which service` finds service.
path_line='PATH="$PATH:/usr/sbin:/sbin"'
profile=$(getent passwd sgadmin | cut -d: -f6)/.profile
grep -qxF "$path_line" "$profile" 2>/dev/null || echo "$path_line" >> "$profile"
chown sgadmin:sgadmin "$profile"
if [ "${1:-}" != "" ]; then
    echo "sgadmin:$1" | chpasswd
fi
# sudo asks sgadmin's password; the answer is then kept for all of sgadmin's processes, since
# SG-KMS runs each sudo command in a new shell and some of them pipe sudo's prompt away.
cat > /etc/sudoers.d/sgadmin <<'SUDOERS'
Defaults:sgadmin timestamp_type=global
sgadmin ALL=(ALL:ALL) ALL
SUDOERS
chmod 440 /etc/sudoers.d/sgadmin

install -d -o sgadmin -g sgadmin /etc/serverg /var/log/serverg
chown -R sgadmin:sgadmin /var/log/serverg
install -d /vault/serverg /var/lib/srvg-stand-in /var/log/mysql /var/lib/mysql-keyring
chown mysql:mysql /var/log/mysql /var/lib/mysql-keyring 2>/dev/null || true

[ -e /etc/init.d/mysql ] || ln -s /etc/init.d/mariadb /etc/init.d/mysql
if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start >/dev/null
fi
db_password=${SGKMS_DB_PASSWORD:-sgkms}
mysql -e "CREATE USER IF NOT EXISTS 'sgkms'@'localhost' IDENTIFIED BY '$db_password';
          ALTER USER 'sgkms'@'localhost' IDENTIFIED BY '$db_password';"

install -m 755 "$here/srvg" /usr/sbin/srvg
if ! dpkg-divert --list /bin/mount | grep -q mount.distrib; then
    dpkg-divert --quiet --local --rename --divert /bin/mount.distrib --add /bin/mount
fi
install -m 755 "$here/mount" /bin/mount
echo "install-host: done"
