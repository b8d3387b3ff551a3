# Sourced by start.sh and examples/ecc-view.sh, with $here the repository root: finds the build
# output of `mvn -B verify` (sets $osgi, the framework jar) and defines write_config DIR, which
# writes DIR/config.ini naming every bundle the build put into com.ibm.ts.citi.view/target/plugins
# and every folder bundle of stubs/.
plugins="$here/com.ibm.ts.citi.view/target/plugins"
osgi=$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar 2>/dev/null | head -1 || true)
if [ -z "$osgi" ]; then
  echo "No build output in $plugins: run 'mvn -B verify' first." >&2
  exit 1
fi

write_config() {
  local bundles=() b start
  mkdir -p "$1"
  for b in "$plugins"/*.jar "$plugins"/*/ "$here"/stubs/*/META-INF/MANIFEST.MF; do
    case "$b" in
      "$osgi") continue ;;
      */META-INF/MANIFEST.MF) b="${b%META-INF/MANIFEST.MF}" ;;
    esac
    case "$(basename "$b")" in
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
  } > "$1/config.ini"
}
