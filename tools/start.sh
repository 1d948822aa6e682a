#!/usr/bin/env bash
# The start: runs the stand-ins (backend, outside services, crash-report mail) and the app under Robolectric, as a device would (src/test/.../Launcher.kt).
# Usage: tools/start.sh [seconds]   (no seconds, or 0: until stopped with Ctrl-C or a "stop" line in target/launcher.cmd)
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-3002}
seconds=${1:-0}
(cd stubs/backend && [ -d node_modules ] || npm ci --no-audit --no-fund >/dev/null)
(cd stubs/smtp && [ -d node_modules ] || npm ci --no-audit --no-fund >/dev/null)
mkdir -p target
PORT=$port node stubs/backend/server.js > target/backend.log 2>&1 &
backend=$!
# The outside services' stand-in (HTTPS on 443) and the mail stand-in (587, 465; mails in target/mail), both needing
# root, once the build has made this run's TLS material.
rm -f target/tls/hosts
after_tls() { while [ ! -f target/tls/hosts ]; do sleep 1; done; exec "$@"; }
(after_tls env PORT=443 TLS_KEY=target/tls/leaf.key TLS_CERT=target/tls/leaf.pem node stubs/outside/server.js) > target/outside.log 2>&1 &
outside=$!
(after_tls env TLS_DIR=target/tls MAIL_DIR=target/mail node stubs/smtp/server.js) > target/smtp.log 2>&1 &
smtp=$!
trap 'kill $backend $outside $smtp 2>/dev/null' EXIT
: > target/launcher.cmd
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.seconds="$seconds" -Dbackend.port="$port"
