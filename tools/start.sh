#!/usr/bin/env bash
# The start: runs the backend stand-in and the app under Robolectric, as a device would (src/test/.../Launcher.kt).
# Usage: tools/start.sh [seconds]   (no seconds, or 0: until stopped with Ctrl-C or a "stop" line in target/launcher.cmd)
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-3002}
seconds=${1:-0}
(cd stubs/backend && [ -d node_modules ] || npm ci --no-audit --no-fund >/dev/null)
mkdir -p target
PORT=$port node stubs/backend/server.js > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
: > target/launcher.cmd
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.seconds="$seconds" -Dbackend.port="$port"
