#!/usr/bin/env bash
# Starts the app: MainActivity inside Robolectric (the Android host here). Remote keys are read from
# standard input (see README); extra arguments are JVM options, e.g. -Dstb.update.baseUrl=URL.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.createActivityContexts=true "$@" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" online.brivetor.stb.StbLauncher
