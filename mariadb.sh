#!/bin/sh
# Installs and starts MariaDB where needed, and creates the user that the XTCms model names, with
# all rights on XTCms. Safe to run again.
set -e
[ -x /usr/sbin/mariadbd ] && command -v mysql >/dev/null || {
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server mariadb-client
}
mysqladmin ping >/dev/null 2>&1 || service mariadb start
model=src/main/resources/XTCms.eomodeld/index.eomodeld
user=$(sed -n 's/^ *username = "*\([^";]*\)"*;/\1/p' $model)
password=$(sed -n 's/^ *password = "*\([^";]*\)"*;/\1/p' $model)
mysql -u root -e "CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
	GRANT ALL ON XTCms.* TO '$user'@'localhost';"
