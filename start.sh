#!/usr/bin/env bash
# Builds the app, starts the server stand-in on loopback, then runs the MIDlet in MicroEmulator's
# window (on an Xvfb display :99 when there is no display) with the JAD. Everything the phone keeps
# (RMS, and the file system of org.microemu.cldc.file.FileSystem with its root1/) lives under run/
# (or $VISTO_HOME), and so does the stand-in's copy of its data folder, server-data/.
set -e
cd "$(dirname "$0")"
HOME_DIR=${VISTO_HOME:-$PWD/run}
mvn -q -DskipTests package
CP=target/classes:src/main/jad:$(cat target/classpath.txt)
mkdir -p "$HOME_DIR/.microemulator/filesystem/root1"
if [ -f target/classes/standin/ServerStandIn.class ]; then
  # the stand-in keeps its state in a copy of stubs/data, made on the first start
  [ -d "$HOME_DIR/server-data" ] || cp -r stubs/data "$HOME_DIR/server-data"
  java -cp "$CP" standin.ServerStandIn "$HOME_DIR/server-data" 18080 17000 &
  SERVER=$!
  trap 'kill $SERVER 2>/dev/null' EXIT
fi
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
  XVFB=$!
  trap 'kill $SERVER $XVFB 2>/dev/null' EXIT
  export DISPLAY=:99
  sleep 1
fi
java -Duser.home="$HOME_DIR" -cp "$CP" org.microemu.app.Main \
  --device org/microemu/device/default/visto.xml --appclassloader system --rms file \
  --impl org.microemu.cldc.file.FileSystem --propertiesjad src/main/jad/Visto.jad com.zenratix.client.Visto
