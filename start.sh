#!/bin/sh
# Starts the Eclipse IDE workbench (org.eclipse.ui.ide.workbench) with the Dravedor GDT fragment and the
# ERP stand-in, from the p2 repository that releng/dravedor.site builds, on a fresh copy of the sample
# ERP root (stubs/erp-root); the stand-in imports its projects LayerProject and DravedorERP at start-up.
# The app market stand-in serves the market's address over HTTPS, which stubs/hosts resolves to this machine, with the
# key of stubs/market.p12, which the workbench trusts; its account is set by stubs/plugin_customization.ini.
# DRAVEDOR_LAYERS="obj iny ent" has the ERP set-up create those pedestal layers (as source layers) on the fresh root.
# usage: ./start.sh [extra eclipse args]      (build first: mvn -B verify -DskipTests)
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
REPO=$HERE/releng/dravedor.site/target/repository
RUN=$HERE/target/ide
case "$(uname -m)" in aarch64|arm64) OTHER=x86_64 ;; *) OTHER=aarch64 ;; esac
rm -rf "$RUN"; mkdir -p "$RUN/configuration" "$RUN/workspace"
LAUNCHER=$(ls "$REPO"/plugins/org.eclipse.equinox.launcher_*.jar | head -1)
FRAMEWORK=$(ls "$REPO"/plugins/org.eclipse.osgi_*.jar | head -1)
BUNDLES=""
for j in "$REPO"/plugins/*.jar; do
  n=$(basename "$j")
  case "$n" in
    org.eclipse.osgi_*|org.eclipse.equinox.launcher_*|org.eclipse.swt.gtk.linux.${OTHER}_*) continue ;;
    org.apache.felix.scr_*) e="reference:file:$j@1:start" ;;
    org.eclipse.equinox.common_*|org.eclipse.equinox.event_*|org.apache.aries.spifly.dynamic.bundle_*) e="reference:file:$j@2:start" ;;
    org.eclipse.core.runtime_*) e="reference:file:$j@4:start" ;;
    *) e="reference:file:$j" ;;
  esac
  BUNDLES="${BUNDLES:+$BUNDLES,}$e"
done
cat > "$RUN/configuration/config.ini" <<INI
osgi.framework=file:$FRAMEWORK
osgi.bundles=$BUNDLES
osgi.bundles.defaultStartLevel=4
osgi.configuration.cascaded=false
eclipse.application=org.eclipse.ui.ide.workbench
INI
STORE="$HERE/stubs/market.p12"
"${JAVA:-java}" -Djavax.net.ssl.keyStore="$STORE" -Djavax.net.ssl.keyStorePassword=market \
  -cp "$REPO/plugins/*" dravedor.stubs.market.MarketServer 55008 dev secret \
  obj=dravedor.obj iny=dravedor.iny plg=demo.pkg/demo.shop.sale &
STANDINS=$!
"${JAVA:-java}" -cp "$REPO/plugins/*" dravedor.stubs.os.OSServer 55010 admin admin demo &
STANDINS="$STANDINS $!"
trap 'kill $STANDINS 2>/dev/null || true' EXIT
"${JAVA:-java}" -Xmx2g -Ddravedor.sample="$HERE/stubs/erp-root" -Ddravedor.dir="$RUN/erp-root" \
  -Djdk.net.hosts.file="$HERE/stubs/hosts" -Ddravedor.layers="${DRAVEDOR_LAYERS:-}" \
  -Djavax.net.ssl.trustStore="$STORE" -Djavax.net.ssl.trustStorePassword=market \
  -jar "$LAUNCHER" -install "$RUN" -configuration "$RUN/configuration" \
  -data "$RUN/workspace" -application org.eclipse.ui.ide.workbench -consoleLog -nosplash -clean \
  -pluginCustomization "$HERE/stubs/plugin_customization.ini" "$@"
