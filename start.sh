#!/bin/bash
# Starts the program: builds it, starts the replacement server of stubs/ on localhost:8080, then MicroEmulator's
# window with TheGRID and the JAD that ships with the main code (src/main/resources/TheGRID.jad).
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" gridserver.GridServer 8080 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
java -cp "$CP" org.microemu.app.Main --appclassloader system cnb.main.TheGRID --propertiesjad src/main/resources/TheGRID.jad
