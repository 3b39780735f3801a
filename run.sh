#!/usr/bin/env bash
# Starts the score server stand-in (stubs/ScoreServer.java) and the game in MicroEmulator's phone
# window on the built jar (mvn package first; a display is needed). The JAD written here points the
# game's Upload-Proxy at the stand-in on this machine.
set -e
cd "$(dirname "$0")"
port=${UPLOAD_PORT:-8765}
classpath=$(mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=/dev/stdout)
java stubs/ScoreServer.java "$port" &
server=$!
trap 'kill $server' EXIT
{
  unzip -p target/warm.jar META-INF/MANIFEST.MF | tr -d '\r' | grep -E '^(MIDlet|MicroEdition)'
  echo "MIDlet-Jar-URL: warm.jar"
  echo "Upload-Proxy: http://127.0.0.1:$port"
} > target/warm.jad
java -cp "$classpath" org.microemu.app.Main target/warm.jad
