#!/bin/bash
# Run by Maven (generate-sources). Puts each AAR's classes.jar (copied to target/aar by the
# dependency plugin) into target/classes, packages the app's res/ and manifest with every AAR's
# res/ through Debian's aapt into target/app.ap_, writes the library R classes, and tells
# Robolectric where the manifest and the resource table are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd); t=$base/target
mkdir -p "$t/classes" "$t/aar-x" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res); pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" >/dev/null 2>&1 || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  # aapt v1 knows neither android:lStar (androidx.core) nor <id name=""/> (lifecycle-runtime)
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/app.ap_"
# the app's own R.java is the one in src/
rm -f "$t/generated-sources/r/com/ixdetra/tvweb/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
