#!/usr/bin/env bash
# Example host of EccView: ./examples/ecc-view.sh DEVICES.xml
# Shows EccView in a CTabFolder with the device rows of the bean file DEVICES.xml (SERIAL_NO,
# MODEL_NAME, CHANGER_NAME, MICROCODE, LOAD ID, SELECTED), in the same Equinox/e4 host as
# start.sh (same config.ini, own runtime folder), against the ECC stand-in's catalog
# (ECC_CATALOG, default stubs/com.ibm.ecc/catalog). Needs the build output of `mvn -B verify`.
set -euo pipefail
here="$(cd "$(dirname "$0")/.." && pwd)"
devices="$(cd "$(dirname "${1:?usage: $0 DEVICES.xml}")" && pwd)/$(basename "$1")"
catalog="${ECC_CATALOG:-$here/stubs/com.ibm.ecc/catalog}"
plugins="$here/com.ibm.ts.citi.view/target/plugins"
osgi=$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar 2>/dev/null | head -1 || true)
[ -n "$osgi" ] || { echo "No build output in $plugins: run 'mvn -B verify' first." >&2; exit 1; }
runtime="$here/target/ecc-view"
mkdir -p "$runtime/configuration"

bundles=()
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
} > "$runtime/configuration/config.ini"

exec java -Duser.home="$HOME" -Declipse.e4.inject.javax.warning=false -DECC_DEVICES="$devices" \
  -DECC_CATALOG="$catalog" -DECC_LICENSE_URL="file://localhost$catalog/licenses/" \
  -jar "$osgi" -configuration "$runtime/configuration" -data "$runtime/workspace" \
  -application org.eclipse.e4.ui.workbench.swt.E4Application \
  -applicationXMI com.ibm.ts.citi.view/EccViewExample.e4xmi -clearPersistedState -clean -consoleLog
