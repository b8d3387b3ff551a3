#!/usr/bin/env bash
# Starts the program on the $DISPLAY it is given, from the build output of `mvn -B verify`:
# writes config.ini (see bundles.sh), then starts Equinox with the e4 application.
# The program's own files go to ~/.citi of the user who starts it. The engine stand-in
# (stubs/engine) is started first when nothing listens on $ENGINE_PORT (default 5012).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
. "$here/bundles.sh"
# The engine stand-in (stubs/engine) is started when nothing listens on its port yet.
engine_port="${ENGINE_PORT:-5012}"
if ! (exec 3<>"/dev/tcp/127.0.0.1/$engine_port") 2>/dev/null; then
  engine_jar="$here/stubs/engine/target/citi-engine-stub.jar"
  mkdir -p "$here/target"
  java -Dengine.port="$engine_port" -Duser.home="$HOME" -jar "$engine_jar" >"$here/target/engine.log" 2>&1 &
  for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$engine_port") 2>/dev/null && break
    sleep 0.1
  done
fi

runtime="$here/target/runtime"
write_config "$runtime/configuration"

exec java -Duser.home="$HOME" -Declipse.e4.inject.javax.warning=false -jar "$osgi" -configuration "$runtime/configuration" -data "$runtime/workspace" \
  -application org.eclipse.e4.ui.workbench.swt.E4Application \
  -applicationXMI com.ibm.ts.citi.view/Application.e4xmi \
  -clearPersistedState -clean -consoleLog "$@"
