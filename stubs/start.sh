#!/usr/bin/env bash
# Startet den API-Stand-in und das Programm mit dem Karten-Stand-in (siehe README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
java -cp "target/classes:target/test-classes:target/lib/*" stubs.api.ApiServer &
trap 'kill $!' EXIT
java -Djava.security.properties=stubs/card.security \
    -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn \
    -cp target/test-classes -p target/classes:target/lib \
    -m OVDS/it.nrw.de.ovds.controller.WindowController
