#!/usr/bin/env bash
# README command 1: starts the stand-in server, builds and runs all tests, stops the server.
set -e
cd "$(dirname "$0")/.."
bash stubs/serve.sh & server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 1500); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    kill -0 $server 2>/dev/null || { echo "stand-in server did not start"; exit 1; }
    sleep 0.2
done
mvn -B test "$@"
