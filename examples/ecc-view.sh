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
. "$here/bundles.sh"
runtime="$here/target/ecc-view"
write_config "$runtime/configuration"

exec java -Duser.home="$HOME" -Declipse.e4.inject.javax.warning=false -DECC_DEVICES="$devices" \
  -DECC_CATALOG="$catalog" -DECC_LICENSE_URL="file://localhost$catalog/licenses/" \
  -jar "$osgi" -configuration "$runtime/configuration" -data "$runtime/workspace" \
  -application org.eclipse.e4.ui.workbench.swt.E4Application \
  -applicationXMI com.ibm.ts.citi.view/EccViewExample.e4xmi -clearPersistedState -clean -consoleLog
