#!/bin/bash
# Runs a command while the stand-in for the app's servers (stubs/server.py, not the real
# services) listens on 127.0.0.1; stops it by its process id afterwards.
# Usage: bash stubs/with-stand-in.sh COMMAND...
cd "$(dirname "$0")/.."
log=$(mktemp)
python3 stubs/server.py > "$log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; rm -f "$log"' EXIT
for i in $(seq 100); do
	grep -q "listening" "$log" && break
	kill -0 $pid 2>/dev/null || { cat "$log"; exit 1; }
	sleep 0.1
done
"$@"
