#!/usr/bin/env bash
# Stand-in for the GPS receiver, a device these machines lack; not a rebuild of it. socat makes a
# pseudo-terminal pair, one end linked at PATH for the program to open; once it is open, the bytes
# of a capture (hex text, '#' starts a comment) are written into the other end once a second,
# until the program closes the port.
# Usage: stubs/receiver.sh PATH [CAPTURE.hex]
set -euo pipefail
port=${1:?usage: stubs/receiver.sh PATH [CAPTURE.hex]}
capture=${2:-$(dirname "$0")/capture.hex}
bytes=$(mktemp)
trap 'rm -f "$bytes"' EXIT
printf "$(sed 's/#.*//' "$capture" | tr -dc '0-9A-Fa-f' | sed 's/../\\x&/g')" > "$bytes"
socat pty,rawer,wait-slave,link="$port" SYSTEM:"while cat '$bytes' 2>/dev/null; do sleep 1; done"
