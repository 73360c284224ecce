#!/usr/bin/env bash
# Builds the plug-in, assembles the Eclipse IDE workbench from Maven Central (run/workbench.xml) and starts it
# with the plug-in on $DISPLAY.
#   run/eclipse.sh [WORKSPACE]            workspace defaults to run/target/workspace
#   ECLIPSE_VMARGS="-Dfoo=bar ..."        extra JVM arguments
#   ECLIPSE_CONSOLE=PORT                  adds the OSGi console on 127.0.0.1:PORT (telnet 127.0.0.1 PORT; ss com.cyvovio)
#   PLUGIN_JAR=path.jar                   start this jar instead of building the plug-in
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
OUT=$ROOT/run/target
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1); export JAVA_HOME
WS=$(mkdir -p "${1:-$OUT/workspace}" && cd "${1:-$OUT/workspace}" && pwd)

# (b) the plug-in
if [ -z "${PLUGIN_JAR:-}" ]; then
	(cd "$ROOT" && mvn -q -DskipTests package)
	PLUGIN_JAR=$(ls "$ROOT"/target/com.cyvovio.eclipse.ai-*.jar | grep -v -e '-sources' -e '-tests' | head -1)
fi
PLUGIN_JAR=$(realpath "$PLUGIN_JAR")

# (c) the workbench bundles, once (again when workbench.xml changes)
if [ ! "$OUT/bundles.done" -nt "$ROOT/run/workbench.xml" ]; then
	rm -rf "$OUT/bundles" "$OUT"/org.apache.batik.css-*.jar
	mvn -q -f "$ROOT/run/workbench.xml" package
	touch "$OUT/bundles.done"
fi
B=$OUT/bundles

# (d) one org.apache.batik.css bundle from the batik jars and what they need (none of them is a bundle)
BATIK_JARS="batik-css batik-util batik-i18n batik-constants batik-shared-resources xmlgraphics-commons xml-apis-ext commons-io commons-logging"
BATIK=$OUT/org.apache.batik.css-1.19.0.jar
if [ ! -f "$BATIK" ]; then
	T=$(mktemp -d)
	for n in $BATIK_JARS; do (cd "$T" && unzip -qo "$(ls "$B"/$n-[0-9]*.jar)"); done
	rm -rf "$T"/META-INF/*.MF "$T"/META-INF/*.SF "$T"/META-INF/*.RSA "$T"/META-INF/*.DSA "$T"/META-INF/versions
	{
		printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19.0\nExport-Package: '
		(cd "$T" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g') |
			awk '{ v = ($0 ~ /^org\.w3c\.css\.sac/) ? "1.3.0" : "1.19.0"; printf "%s%s;version=\"%s\"", (NR > 1 ? ",\n " : ""), $0, v }'
		printf '\n'
	} > "$T.mf"
	"$JAVA_HOME/bin/jar" cfm "$BATIK" "$T.mf" -C "$T" .
	rm -rf "$T" "$T.mf"
fi

# (e) config.ini: every bundle jar (those with a Bundle-SymbolicName), the batik one and the plug-in;
#     commons-io and commons-logging are inside the batik bundle, org.eclipse.osgi is the framework
CONF=$OUT/configuration
mkdir -p "$CONF"
LIST=""
for j in "$B"/*.jar "$BATIK" "$PLUGIN_JAR"; do
	bsn=$(unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^; ]*\).*/\1/p')
	case "$bsn" in
	"" | org.eclipse.osgi | org.apache.commons.commons-io | org.apache.commons.commons-logging) continue ;;
	org.apache.felix.scr | org.eclipse.equinox.common | org.eclipse.equinox.event | org.apache.aries.spifly.dynamic.bundle) s=@2:start ;;
	org.eclipse.core.runtime) s=@start ;;
	org.eclipse.equinox.console | org.apache.felix.gogo.*) [ -n "${ECLIPSE_CONSOLE:-}" ] || continue; s=@start ;;
	*) s= ;;
	esac
	LIST="$LIST${LIST:+,}reference:file:$j$s"
done
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\nosgi.clean=true\n' "$LIST" > "$CONF/config.ini"

# (f) start
exec "$JAVA_HOME/bin/java" -Dosgi.configuration.area="$CONF" ${ECLIPSE_CONSOLE:+-Dgosh.args=--nointeractive} ${ECLIPSE_VMARGS:-} \
	-cp "$(ls "$B"/org.eclipse.osgi-*.jar)" "$ROOT/run/Start.java" \
	-consoleLog -application org.eclipse.ui.ide.workbench -data "$WS" ${ECLIPSE_CONSOLE:+-console 127.0.0.1:$ECLIPSE_CONSOLE}
