#!/bin/bash
# Runs in Maven's generate-sources phase (see pom.xml). Puts each unpacked AAR's classes on the
# class path (target/classes), builds the packaged SQLite database from src/main/db/schema.sql,
# links res/ with Debian's aapt into R.java (app and libraries) and a resource APK, and writes
# the test_config.properties through which Robolectric finds that APK.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/assets/databases $T/test-classes/com/android/tools

for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done

res_args=()
packages=()
for aar in $T/aar/*/; do
  name=$(basename "$aar")
  if [ -f "$aar/classes.jar" ] && [ ! -f "$T/aar/.$name.done" ]; then
    unzip -qo "$aar/classes.jar" -d $T/classes -x 'META-INF/*'
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d $T/classes -x 'META-INF/*'; done
    touch "$T/aar/.$name.done"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt v1 rejects <id name="x"/>; it takes the older <item type="id" name="x"/>.
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

rm -rf $T/assets && mkdir -p $T/assets/databases
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
rm -f $T/assets/databases/poweredbydatabase.db
sqlite3 $T/assets/databases/poweredbydatabase.db < src/main/db/schema.sql

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J $T/generated-sources/r --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -F $T/resources.ap_ -A $T/assets

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=pelvara.com.apppoweredby_android
PROPS
