#!/bin/sh
# Runs the stand-ins of the app's servers by hand (HTTP backend on 127.0.0.1:18081-18083, IM on 18090):
# compiles stubs/server/**/*.java and src/main/java/com/limit/sak/**/*.java into target/stubs, then starts
# stubserver.StubServers. Options go to java, e.g. stubs/run.sh -Dstub.version=2
set -e
cd "$(dirname "$0")/.."
out=target/stubs
rm -rf "$out"
mkdir -p "$out"
javac -encoding UTF-8 -nowarn -d "$out" $(find stubs/server src/main/java/com/limit/sak -name '*.java' 2>/dev/null)
exec java "$@" -cp "$out" stubserver.StubServers
