#!/usr/bin/env bash
# Installs PostgreSQL where it is missing, starts it, creates role and database commonn and loads the schema and the
# seed into an empty database. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if ! pg_lsclusters -h | grep -q .; then
	pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
pg_lsclusters -h | while read -r lVersion lCluster lRest; do
	pg_ctlcluster "$lVersion" "$lCluster" start 2>/dev/null || true
done
for i in $(seq 1 30); do su postgres -c "psql -qAtc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qAt $*"; }
[ "$(psql_admin "-c \"select 1 from pg_roles where rolname='commonn'\"")" = 1 ] || psql_admin "-c \"create role commonn login createdb password 'commonn'\""
[ "$(psql_admin "-c \"select 1 from pg_database where datname='commonn'\"")" = 1 ] || psql_admin "-c \"create database commonn owner commonn\""
export PGPASSWORD=commonn
if [ "$(psql -h localhost -U commonn -d commonn -qAtc "select count(*) from information_schema.tables where table_schema='public'")" = 0 ]; then
	psql -h localhost -U commonn -d commonn -v ON_ERROR_STOP=1 -q -f schema.sql -f seed.sql
fi
echo "database commonn ready"
