#!/usr/bin/env bash
# Runs the library's example program (example/Example.java) with the stand-ins from stubs/.
set -e
cd "$(dirname "$0")"
mvn -B -q -f stubs/jasiohost/pom.xml install
mvn -B -q -f stubs/midi/pom.xml install
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/alsa-null.conf
java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java target/example
