#!/bin/sh
# Starts the app: builds it, starts the server stand-in (stubs/server) on this machine, then
# Robolectric launches MainActivity and the driver (host/Tuan) plays the page and the system from
# standard input. See README.md for the commands.
#   PTSP_SESSIONS  sessions for the server stand-in, "SID=JID,JID ..." (default below)
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
port=$(sed -n 's#.*name="ptsp_server_url"[^>]*>http://localhost:\([0-9]*\)<.*#\1#p' src/main/res/values/strings.xml)
java stubs/server/PtspServer.java "$port" ${PTSP_SESSIONS:-sesi-1=warga-1,warga-2} &
server=$!
trap 'kill $server 2>/dev/null' EXIT INT TERM
java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" app.sydanor.nativeapp.host.Tuan
