#!/usr/bin/env bash
# Called by the pom (generate-sources) after maven-dependency-plugin copied every AAR
# (transitive, all scopes) to TARGET/aar. It
#  1. unzips classes.jar (+ libs/*.jar) of each AAR into TARGET/classes, so kotlinc, javac
#     and surefire see them (Maven puts no AAR on a class path);
#  2. runs aapt (v1) once over src/main/res + the res/ of every AAR -> TARGET/resources.ap_,
#     R.java for R_PACKAGE and, with the same ids, for every AAR package (--extra-packages);
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# Usage: android-prep.sh BASEDIR TARGET R_PACKAGE
set -euo pipefail
shopt -s nullglob
base=$1 target=$2 rpkg=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
work=$target/aar-unpacked gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes"
res=(-S "$base/src/main/res") pkgs=()
for aar in "$target"/aar/*.aar; do
  d=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  pkg=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q;}' "$d/AndroidManifest.xml")
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
rm -f "$target/classes/META-INF/MANIFEST.MF"
# aapt v1 does not know aapt2's <id name="x"/> shorthand
find "$work" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# styleable entries naming android: attributes newer than the framework we link against
# (e.g. android:lStar, API 31) become a private attr; the R field keeps its name (X_android_lStar)
known=$(aapt dump resources "$fw" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u)
for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"[[:space:]]*/>' "$work" --include='*.xml' | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u); do
  grep -qx "$a" <<<"$known" || find "$work" -path '*/res/values*/*.xml' -exec sed -i -E \
    "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" {} +
done
assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$fw" --custom-package "$rpkg" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
