#!/usr/bin/env bash
# Builds everything and runs all tests. Installs the stand-ins from stubs/ first, and a JACK
# server (Debian's jackd2, dummy back end) that runs for the tests and is stopped afterwards.
set -e
cd "$(dirname "$0")"
if ! command -v jackd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends jackd2
fi
mvn -B -q -f stubs/jasiohost/pom.xml install
mvn -B -q -f stubs/midi/pom.xml install
mkdir -p target
jackd --no-realtime -d dummy -r 44100 -p 256 > target/jackd.log 2>&1 &
JACKD=$!
trap 'kill $JACKD 2>/dev/null' EXIT
for i in $(seq 50); do jack_lsp > /dev/null 2>&1 && break; sleep 0.2; done
jack_lsp > /dev/null
mvn -B test
