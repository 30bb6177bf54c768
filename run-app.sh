#!/usr/bin/env bash
# Starts the app: the stand-in server up, and the launcher activity run in Robolectric, the host
# (src/test/java/com/velvefen/courier/LaunchApp.java), which saves target/screenshot.png.
set -e
cd "$(dirname "$0")"
python3 stubs/server/server.py --port 8080 &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
