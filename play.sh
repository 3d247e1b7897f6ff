#!/usr/bin/env bash
# Builds the stand-ins and the mod, installs the mod jar in a fresh game folder (target/play/mods) as a
# player does, and plays the stand-in game's short session (standin.Session).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -f stubs/pom.xml install dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mvn -q package -DskipTests
game=target/play
rm -rf "$game" && mkdir -p "$game/mods"
cp target/garrera-mod-*.jar "$game/mods/"
XDG_RUNTIME_DIR="$PWD/$game/discord" java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" standin.Session "$game"
