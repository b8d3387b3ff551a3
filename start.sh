#!/usr/bin/env bash
# Starts the program on the $DISPLAY it is given, from the build output of `mvn -B verify`:
# writes config.ini naming every bundle the build put into com.ibm.ts.citi.view/target/plugins
# (and the stand-in bundles of stubs/), then starts Equinox with the e4 application.
# The program's own files go to ~/.citi of the user who starts it. The engine stand-in
# (stubs/engine) is started first when nothing listens on $ENGINE_PORT (default 5012).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
plugins="$here/com.ibm.ts.citi.view/target/plugins"
osgi=$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar 2>/dev/null | head -1 || true)
if [ -z "$osgi" ]; then
  echo "No build output in $plugins: run 'mvn -B verify' first." >&2
  exit 1
fi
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
mkdir -p "$runtime/configuration"

bundles=()
for b in "$plugins"/*.jar "$plugins"/*/ "$here"/stubs/*/META-INF/MANIFEST.MF; do
  case "$b" in
    "$osgi") continue ;;
    */META-INF/MANIFEST.MF) b="${b%META-INF/MANIFEST.MF}" ;;
  esac
  name="$(basename "$b")"
  case "$name" in
    org.apache.felix.scr-[0-9]*|org.eclipse.equinox.common-[0-9]*|org.eclipse.equinox.event-[0-9]*) start="@2:start" ;;
    org.eclipse.core.runtime-[0-9]*|com.ibm.ts.citi.view|com.ibm.ts.citi.hamlet) start="@start" ;;
    *) start="" ;;
  esac
  bundles+=("reference:file:$b$start")
done

{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.ignoreApp=false"
} > "$runtime/configuration/config.ini"

exec java -Duser.home="$HOME" -Declipse.e4.inject.javax.warning=false -jar "$osgi" -configuration "$runtime/configuration" -data "$runtime/workspace" \
  -application org.eclipse.e4.ui.workbench.swt.E4Application \
  -applicationXMI com.ibm.ts.citi.view/Application.e4xmi \
  -clearPersistedState -clean -consoleLog "$@"
