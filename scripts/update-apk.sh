#!/usr/bin/env bash
# Builds the APK that the update stand-in (stubs/standin/Updates.java) offers: the app's own manifest,
# resources, packed assets and compiled classes at the next versionCode and versionName, stored uncompressed,
# signed with a key made here on the first build (never committed). The tests give the host's
# installed package the certificate written beside it (signing.crt).
# Usage: update-apk.sh <project dir> <stand-in dir> <java home> <store password>
set -euo pipefail
base=$1 dir=$2 java_home=$3 password=$4
target=$(dirname "$dir") work=$dir/update-build out=$dir/updates
manifest=$base/src/main/AndroidManifest.xml
code=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$manifest")
name=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$manifest")
code=$((code + 1)) name=${name%.*}.$((${name##*.} + 1))
if [ ! -f "$dir/signing.p12" ]; then
  "$java_home/bin/keytool" -genkeypair -keystore "$dir/signing.p12" -storetype PKCS12 -storepass "$password" \
    -alias release -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Beaver Films" 2>/dev/null
  "$java_home/bin/keytool" -exportcert -keystore "$dir/signing.p12" -storepass "$password" -alias release \
    -file "$dir/signing.crt" 2>/dev/null
fi
rm -rf "$work" "$out"; mkdir -p "$work/raw" "$out"
cp -r "$target/classes/ru" "$work/raw/"
resources=()
for aar in "$target"/aar/main/*.aar; do
  res=$target/aar/x/$(basename "$aar" .aar)/res; [ -d "$res" ] && resources+=(-S "$res")
done
aapt package -f --auto-add-overlay --no-version-vectors -0 '' --version-code "$code" --version-name "$name" \
  --replace-version -M "$manifest" -S "$base/src/main/res" "${resources[@]}" -A "$target/android/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$work/unsigned.apk" "$work/raw" >/dev/null
# apksigner (v1 and v2 schemes: Android 11+ parses a targetSdk 30+ package only with v2) also aligns
# the stored entries.
apksigner sign --ks "$dir/signing.p12" --ks-type PKCS12 --ks-pass "pass:$password" --v4-signing-enabled false \
  --out "$out/Beaver-Films-$name.apk" "$work/unsigned.apk"
rm -rf "$work"
