#!/usr/bin/env bash
# README command 2: starts the stand-in for the file cloud's server (stubs/CloudServer.java) on
# 127.0.0.1:443. Its key, its trust store and the hosts file that points files.example here are
# made in .stub/ on first start; none is committed.
set -e
cd "$(dirname "$0")/.."
mkdir -p .stub
[ -f .stub/json.jar ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.json:json:20250517 -DoutputDirectory=.stub -Dmdep.stripVersion=true
if [ ! -f .stub/trust.p12 ]; then
    rm -f .stub/server.p12
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias server -dname CN=files.example \
        -ext SAN=dns:files.example -storetype PKCS12 -keystore .stub/server.p12 -storepass changeit
    keytool -exportcert -alias server -keystore .stub/server.p12 -storepass changeit -file .stub/server.cer
    keytool -importcert -noprompt -alias server -file .stub/server.cer -storetype PKCS12 \
        -keystore .stub/trust.p12 -storepass changeit
fi
echo "127.0.0.1 files.example" > .stub/hosts
exec java -cp .stub/json.jar stubs/CloudServer.java .stub/server.p12 changeit .stub/mail.log
