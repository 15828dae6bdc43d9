#!/usr/bin/env bash
# Start: der Server-Stand-in aus stubs/server, dann die App in ihrem Host Robolectric (StartApp).
set -u
cd "$(dirname "$0")"
python3 stubs/server/rpserver.py & server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 50); do
  python3 -c "import urllib.request; urllib.request.urlopen('http://localhost:18765/appinfo.txt')" 2>/dev/null && break
  sleep 0.2
done
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
