#!/bin/bash
# Starts the program: builds it, starts the replacement server of stubs/ on localhost:8080, then MicroEmulator's
# window with TheGRID and the JAD that ships with the main code (src/main/resources/TheGRID.jad).
# An optional argument names an address-book file (one contact a line, name;number) that the phone book reads.
set -e
PIM=()
if [ -n "$1" ]; then PIM=(-Dpim.contacts.file="$(realpath "$1")" -Dmicroedition.pim.version=1.0); fi
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" gridserver.GridServer 8080 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
java "${PIM[@]}" -cp "$CP" org.microemu.app.Main --appclassloader system cnb.main.TheGRID --propertiesjad src/main/resources/TheGRID.jad
