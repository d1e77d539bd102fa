#!/bin/sh
# Runs the SQL file given as $1 through the mysql client as the server's local administrator.
mysql -u root < "$1"
