#!/usr/bin/env bash
# Installs (when missing) and starts what the program needs here: MariaDB (lower_case_table_names=1) with the
# databases linker/linker_test and user linker/linker, Redis, and the centre stand-in (stubs/centre).
# Safe to run twice; run as root on Debian 12 (no systemd).
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {  # wait_for <what> <command...>
    local what=$1; shift
    for _ in $(seq 1 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
    echo "services.sh: $what did not come up" >&2; return 1
}

# Settings first, so the data directory is created with them.
mkdir -p /etc/mysql/mariadb.conf.d
# default_time_zone matches serverTimezone in application.yml, so now() agrees with the dates the program writes.
CNF=/etc/mysql/mariadb.conf.d/90-linker.cnf
WANT=$'[mysqld]\nlower_case_table_names = 1\ndefault_time_zone = \'+08:00\'\ncharacter-set-server = utf8mb4\ncollation-server = utf8mb4_general_ci'
[ "$(cat "$CNF" 2>/dev/null)" = "$WANT" ] || echo "$WANT" > "$CNF"

MISSING=()
command -v mariadbd >/dev/null 2>&1 || MISSING+=(mariadb-server)
command -v redis-server >/dev/null 2>&1 || MISSING+=(redis-server)
if [ ${#MISSING[@]} -gt 0 ]; then
    apt-get update -q
    apt-get install -y -q "${MISSING[@]}"
fi

# MariaDB (may already be running, started by hand or by an earlier run)
if ! mysqladmin ping >/dev/null 2>&1 && ! answers 3306; then
    service mariadb start >/dev/null 2>&1 || (setsid mysqld_safe </dev/null >/tmp/linker-mysqld.out 2>&1 &)
fi
wait_for MariaDB mysqladmin ping
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS linker DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS linker_test DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'linker'@'localhost' IDENTIFIED BY 'linker';
CREATE USER IF NOT EXISTS 'linker'@'127.0.0.1' IDENTIFIED BY 'linker';
GRANT ALL PRIVILEGES ON linker.* TO 'linker'@'localhost', 'linker'@'127.0.0.1';
GRANT ALL PRIVILEGES ON linker_test.* TO 'linker'@'localhost', 'linker'@'127.0.0.1';
SQL
if [ "$(mysql -N -e 'select @@lower_case_table_names')" != 1 ]; then
    echo "services.sh: the running MariaDB lacks lower_case_table_names=1; restart it with $CNF" >&2
    exit 1
fi

# Redis
if ! redis-cli ping >/dev/null 2>&1; then
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --logfile /tmp/linker-redis.log --dir /tmp
fi
wait_for Redis redis-cli ping

# Centre stand-in
if ! answers 18088; then
    (setsid java stubs/centre/CentreStandIn.java </dev/null >/tmp/linker-centre.out 2>&1 &)
fi
wait_for "the centre stand-in" answers 18088
echo "services.sh: MariaDB, Redis and the centre stand-in are up"
