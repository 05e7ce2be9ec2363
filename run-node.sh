#!/bin/bash
# Builds the node and starts it in Jetty 12 (ee10): ./run-node.sh <port> [home folder]
# The home folder defaults to $LANVAREN_HOME, else ./home of this checkout.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${1:-8080}
HOME_DIR=$(realpath "${2:-${LANVAREN_HOME:-home}}")
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
export PATH="$JAVA_HOME/bin:$PATH"
JETTY_VERSION=12.1.5
mvn -B -q -DskipTests install
if [ ! -f 001_lanvaren/target/jetty/jetty-home-$JETTY_VERSION/start.jar ]; then
	mvn -B -q -f 001_lanvaren/pom.xml dependency:unpack -Dmdep.overWriteReleases=true -Dartifact=org.eclipse.jetty:jetty-home:$JETTY_VERSION:tar.gz \
		-DoutputDirectory="$PWD/001_lanvaren/target/jetty"
fi
JETTY_HOME=$(realpath 001_lanvaren/target/jetty/jetty-home-$JETTY_VERSION)
BASE=001_lanvaren/target/jetty-base
rm -rf "$BASE" && mkdir -p "$BASE/webapps"
(cd "$BASE" && java -jar "$JETTY_HOME/start.jar" --add-modules=http,ee10-deploy >/dev/null)
cp 001_lanvaren/target/lanvaren.war "$BASE/webapps/ROOT.war"
cd "$BASE"
exec java -Dlanvaren.home="$HOME_DIR" -jar "$JETTY_HOME/start.jar" jetty.http.port="$PORT"
