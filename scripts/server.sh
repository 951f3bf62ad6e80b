#!/usr/bin/env bash
# Builds and runs the stand-in server (stubs/server) on 127.0.0.1.
# Port: SERVER_PORT (default 18080). Usage: bash scripts/server.sh
set -euo pipefail
cd "$(dirname "$0")/.."
gson=${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar}
[ -f "$gson" ] || mvn -B -q dependency:get -Dartifact=com.google.code.gson:gson:2.10.1 >/dev/null
mkdir -p target/server
javac -nowarn -encoding UTF-8 -d target/server -cp "$gson" $(find stubs/server/src -name '*.java')
exec java -cp "target/server:$gson" -Dserver.port="${SERVER_PORT:-18080}" \
  -Dserver.data=stubs/server/data ${SERVER_SMS:+-Dserver.sms="$SERVER_SMS"} server.StandInServer
