#!/usr/bin/env bash
# Builds the app, starts the server stand-in on loopback, then runs the MIDlet in MicroEmulator's
# window (under Xvfb when there is no display) with the JAD. Everything the phone keeps (RMS, the
# file system with root1/) lives under run/ (or $VISTO_HOME).
set -e
cd "$(dirname "$0")"
HOME_DIR=${VISTO_HOME:-$PWD/run}
mvn -q -DskipTests package
CP=target/classes:$(cat target/classpath.txt)
mkdir -p "$HOME_DIR/.microemulator/filesystem/root1"
cat > "$HOME_DIR/.microemulator/config2.xml" <<XML
<config>
  <extensions>
    <extension>
      <className>org.microemu.cldc.file.FileSystem</className>
      <properties><property name="fsRoot" value="$HOME_DIR/.microemulator/filesystem/"/></properties>
    </extension>
  </extensions>
  <system-properties>
    <system-property name="microedition.platform" value="SUN-MicroEmulator"/>
    <system-property name="microedition.pim.version" value="1.0"/>
  </system-properties>
</config>
XML
if [ -f target/classes/standin/ServerStandIn.class ]; then
  java -cp "$CP" standin.ServerStandIn stubs/data 18080 17000 &
  SERVER=$!
  trap 'kill $SERVER 2>/dev/null' EXIT
fi
RUN=(java -Duser.home="$HOME_DIR" -Dmicroedition.platform=SUN-MicroEmulator -Dmicroedition.pim.version=1.0
     -cp "$CP" org.microemu.app.Main --appclassloader system --rms file
     --impl org.microemu.cldc.file.FileSystem --propertiesjad src/main/jad/Visto.jad com.zenratix.client.Visto)
if [ -z "$DISPLAY" ]; then xvfb-run -a -s "-screen 0 800x600x24" "${RUN[@]}"; else "${RUN[@]}"; fi
