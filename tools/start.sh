#!/bin/sh
# Starts the app: builds it, then Robolectric launches MainActivity and the driver (host/Tuan)
# plays the page and the system from standard input. See README.md for the commands.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" app.sydanor.nativeapp.host.Tuan
