#!/bin/sh
# Build step run by Maven (generate-sources): puts the support libraries' classes on the class path,
# makes R with aapt, and writes Robolectric's test_config.properties. AARs that only the tests use
# (target/aar-test less target/aar) go to the test classes.
# Usage: android-prepare.sh <basedir> <build dir>
set -e
base=$1
out=$2
aar=$out/aar
res=$out/aar-res
gen=$out/generated-sources/r
mkdir -p "$out/classes" "$res" "$gen" "$out/test-classes/com/android/tools"
extra=""
resdirs=""
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  dir=$res/$name
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$f" classes.jar AndroidManifest.xml && (jar xf "$f" res 2>/dev/null || true))
  (cd "$out/classes" && jar xf "$dir/classes.jar")
  rm -rf "$out/classes/META-INF"
  if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    extra="$extra:$pkg"
    resdirs="$resdirs -S $dir/res"
  fi
done
for f in "$out/aar-test"/*.aar; do
  [ -f "$f" ] && [ ! -f "$aar/$(basename "$f")" ] || continue
  (cd "$out/test-classes" && jar xf "$f" classes.jar && jar xf classes.jar && rm -rf classes.jar META-INF)
done
assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $resdirs \
  $assets -0 wav -0 mp3 \
  --extra-packages "${extra#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
