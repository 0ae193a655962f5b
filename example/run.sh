#!/usr/bin/env bash
# Builds the library, starts the stand-in servers of stubs/, runs the example against them, then
# stops them. Arguments go to the example (the first is the "plan" property, gold by default).
set -eu
cd "$(dirname "$0")/.."
port=${STAND_IN_PORT:-18443}
mvn -q -B -Dstyle.color=never -DskipTests package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/deps
java -cp target/classes stubs/StandInServer.java "$port" stubs/configurations target/stand-in-trust.p12 > target/stand-in.log 2>&1 &
stand_in=$!
trap 'kill $stand_in 2>/dev/null' EXIT
for _ in $(seq 60); do
    grep -q "stand-in proxy on" target/stand-in.log && break
    kill -0 $stand_in 2>/dev/null || { cat target/stand-in.log; exit 1; }
    sleep 0.5
done
java -cp "target/classes:target/deps/*" -Dhttps.proxyHost=localhost -Dhttps.proxyPort="$port" \
    -Djavax.net.ssl.trustStore=target/stand-in-trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in \
    example/Example.java "$@"
echo "--- stand-in log"
cat target/stand-in.log
