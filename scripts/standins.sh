#!/usr/bin/env bash
# Compiles the stand-ins of stubs/ and prepares what the app's JVM needs to reach them: a hosts file
# that maps every stand-in host to 127.0.0.1, and a key and certificate naming those hosts (made
# here, never committed), with a trust store that holds the certificate.
# Usage: standins.sh <project dir> <stand-in dir> <java home> <store password>
set -euo pipefail
base=$1 dir=$2 java_home=$3 password=$4
mkdir -p "$dir/classes"
mapfile -t sources < <(find "$base/stubs" -name '*.java')
"$java_home/bin/javac" -nowarn -encoding UTF-8 -d "$dir/classes" -cp "$dir/lib/*" "${sources[@]}"
cp "$base/stubs/hosts" "$dir/hosts"
if [ ! -f "$dir/key.p12" ] || [ "$base/stubs/hosts" -nt "$dir/key.p12" ]; then
  rm -f "$dir/key.p12" "$dir/trust.p12"
  san=$(grep -v '^#' "$base/stubs/hosts" | awk '{ for (i = 2; i <= NF; i++) print "dns:" $i }' | paste -sd, -)
  keytool=$java_home/bin/keytool
  "$keytool" -genkeypair -keystore "$dir/key.p12" -storetype PKCS12 -storepass "$password" -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san,ip:127.0.0.1" 2>/dev/null
  "$keytool" -exportcert -keystore "$dir/key.p12" -storepass "$password" -alias standin -file "$dir/standin.crt" 2>/dev/null
  "$keytool" -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass "$password" \
    -alias standin -file "$dir/standin.crt" 2>/dev/null
fi
# The APK the update stand-in offers, signed with a key of its own made here.
bash "$base/scripts/update-apk.sh" "$base" "$dir" "$java_home" "$password"
