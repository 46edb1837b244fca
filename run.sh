#!/bin/bash
# Starts the plug-in as an Eclipse RCP application, the way a product's launcher does
# (org.eclipse.equinox.launcher.Main -> EclipseStarter.run), from the jars `mvn package`
# put in target/bundles plus the plug-in's own jar.  Extra arguments go to the launcher.
# It first starts the stand-in server (stubs/server) on 127.0.0.1:$PULSE_PORT, unless one already
# answers there.  PULSE_CLIENT_DIR (default target/client) holds this client's data, so a second
# program (another user) runs beside the first with another folder.
set -e
cd "$(dirname "$0")"
T="$PWD/target"
PORT="${PULSE_PORT:-18471}"
DATA="${PULSE_CLIENT_DIR:-$T/client}"
[ -f "$T"/com.privavik.pulse.client.common.collab.ui-1.0.0.jar ] || mvn -B -q package -DskipTests
if ! (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
  mkdir -p "$T/standin"
  java stubs/server/StandInServer.java "$PORT" "$T/standin" > "$T/standin.log" 2>&1 &
  for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break; sleep 0.2; done
fi
CFG="$DATA/launch"                   # configuration area; config.ini rewritten on each run
mkdir -p "$CFG"
bundles=""
for f in "$T"/bundles/*.jar "$T"/com.privavik.pulse.client.common.collab.ui-*[0-9].jar; do
  n=$(basename "$f")
  case "$n" in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;   # framework / launcher, not bundles
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) s="@2:start" ;;
    org.eclipse.core.runtime-*) s="@start" ;;   # its activator starts equinox.app, which runs the application
    *) s="" ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$f$s"
done
cat > "$CFG/config.ini" <<INI
osgi.framework=file:$(ls "$T"/bundles/org.eclipse.osgi-*.jar)
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=com.privavik.pulse.client.common.collab.ui.app
osgi.clean=true
INI
# p2.httpRule=allow: p2 reads http:// sites as they are (by default it rewrites them to https://)
exec java -Dcom.privavik.pulse.server.uri="http://127.0.0.1:$PORT/" -Dp2.httpRule=allow \
  -Dcom.privavik.pulse.client.base.dir="$DATA" ${JAVA_OPTS:-} \
  -jar "$(ls "$T"/bundles/org.eclipse.equinox.launcher-*.jar)" \
  -configuration "$CFG" -data "$DATA/workspace" -consoleLog -nosplash "$@"
