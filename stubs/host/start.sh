#!/usr/bin/env bash
# The start: builds the app and runs the host example (stubs/host/device/HostExample.java), which
# plays the Dart UI and the device for MainActivity under Robolectric. Reads calls from stdin.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/host.classpath -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/host.classpath)" device.HostExample "$@"
