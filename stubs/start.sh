#!/bin/bash
# Starts the stand-in game server and the MIDlet app.MM in MicroEmulator, both on this machine.
#   bash stubs/start.sh              window (needs DISPLAY, e.g. Xvfb :99 & export DISPLAY=:99)
#   bash stubs/start.sh --headless   no window
#   bash stubs/start.sh --version N  the stand-in offers client version N as an update
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
MAIN=org.microemu.app.Main; JOPT=; VERSION=0
while [ $# -gt 0 ]; do
  case "$1" in
    --headless) MAIN=org.microemu.app.Headless; JOPT=-Djava.awt.headless=true;;
    --version) VERSION="$2"; shift;;
  esac
  shift
done
java -cp "$CP" server.GameServer --version "$VERSION" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 2
java $JOPT -cp "$CP" $MAIN --resizableDevice 240 320 --propertiesjad stubs/client.jad --appclassloader system app.MM
