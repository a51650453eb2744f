#!/usr/bin/env bash
# Installs (apt) and starts what gpp-agent and gpp-user talk to on this machine:
#  - CUPS with a raw queue GPP_Label on the stand-in backend stubs/gppfile-backend, which appends
#    each job's raw data to $GPP_PRINTER_OUT (default /tmp/gpp-label-printer.out);
#  - Mosquitto on 127.0.0.1:1883;
#  - the stand-in sign-in and WMS server (standin.StandInServer) on 127.0.0.1:5001.
# Run it as root from the project folder, after `mvn -B package`; it is safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
out="${GPP_PRINTER_OUT:-/tmp/gpp-label-printer.out}"
jar=$(ls target/gti-printer-proxy-*.jar 2>/dev/null | head -n 1 || true)
[ -n "$jar" ] || { echo "hosts.sh: build first (mvn -B package)"; exit 1; }

need=()
command -v cupsd >/dev/null || need+=(cups)
command -v lp >/dev/null || need+=(cups-client cups-bsd)
command -v mosquitto >/dev/null || need+=(mosquitto)
command -v mosquitto_pub >/dev/null || need+=(mosquitto-clients)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

install -o root -m 0700 stubs/gppfile-backend /usr/lib/cups/backend/gppfile
pgrep -x cupsd >/dev/null || cupsd
for _ in $(seq 1 30); do lpstat -r >/dev/null 2>&1 && break; sleep 1; done
touch "$out"
lpadmin -p GPP_Label -E -v "gppfile:$out" -m raw 2>/dev/null
cupsenable GPP_Label
cupsaccept GPP_Label
echo "CUPS queue GPP_Label -> $out"

if ! pgrep -x mosquitto >/dev/null; then
  printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > /tmp/gpp-mosquitto.conf
  mosquitto -c /tmp/gpp-mosquitto.conf -d
fi
echo "Mosquitto on 127.0.0.1:1883"

if ! (exec 3<>/dev/tcp/127.0.0.1/5001) 2>/dev/null; then
  nohup java -cp "$jar" standin.StandInServer 5001 stubs/users.properties > target/standin.log 2>&1 &
  for _ in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/5001) 2>/dev/null && break; sleep 1; done
fi
echo "Stand-in sign-in and WMS server on 127.0.0.1:5001 (log: target/standin.log)"
