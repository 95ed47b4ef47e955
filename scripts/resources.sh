#!/usr/bin/env bash
# Unpacks the AARs onto the class path, packs the resource APK with aapt (the app's res/ and assets,
# the libraries' res/) and writes the libraries' R classes. The app's own R.java is committed; aapt
# must give its ids the same values.
# Usage: resources.sh <project dir> <target dir> <java home>
set -euo pipefail
base=$1 target=$2 java_home=$3
aar=$target/aar out=$target/android
rm -rf "$aar/x" "$out" "$target/generated-sources/r"
mkdir -p "$aar/x" "$out/r" "$out/assets" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resources=() packages=()
for kind in main test; do
  classes=$target/classes; [ "$kind" = test ] && classes=$target/test-classes
  for file in "$aar/$kind"/*.aar; do
    [ -e "$file" ] || continue
    dir=$aar/x/$(basename "$file" .aar); mkdir -p "$dir"; unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits with 11 when a jar has no META-INF to leave out.
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    [ "$kind" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
      # aapt 1 rejects <id name="x"/> and does not know android:lStar (API 31).
      find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
        -e 's| android:lStar="[^"]*"||g' -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"/d' {} +
      resources+=(-S "$dir/res")
    fi
  done
done
# Assets: the committed ones, Debian's CA bundle (Net needs >= 100 roots) and, for the runs here, the
# engine launcher from stubs/ under the name EngineService opens on Robolectric's armeabi-v7a.
cp -r "$base/src/main/assets/." "$out/assets/"
cp /etc/ssl/certs/ca-certificates.crt "$out/assets/cacert.pem"
sed -e "s|@JAVA@|$java_home/bin/java|" -e "s|@CLASSPATH@|$target/standin/classes:$target/standin/lib/*|" \
  -e "s|@STUBS@|$base/stubs|" "$base/stubs/torrserver-launcher.sh" > "$out/assets/torrserver-arm7"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$out/r" -F "$out/resources.ap_"
app=$out/r/ru/jaltador/films/R.java
ids() { grep -o 'int [a-zA-Z_0-9]* *= *[0-9a-fx]*' "$1" | sed 's/int //; s/ //g' \
  | while IFS== read -r name value; do echo "$name=$((value))"; done | sort; }
# Every id of the committed R.java must come out of aapt with the same value.
missing=$(comm -13 <(ids "$app") <(ids "$base/src/main/java/ru/jaltador/films/R.java"))
if [ -n "$missing" ]; then
  echo "aapt gives other ids than the committed R.java (pin them in res/values/public.xml): $missing" >&2
  exit 1
fi
rm "$app"
cp -r "$out/r/." "$target/generated-sources/r/"
