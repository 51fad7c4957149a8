#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that copy-dependencies left in target/aar, puts their
# classes into target/classes, and has Debian's aapt link the app's, Capacitor's and the AARs' resources
# into target/resources.apk for Robolectric, writing Capacitor's and the AARs' R classes to target/r.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=()
mkdir -p target/classes target/r target/lstar/res/values target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt v1 refuses <id name=".."/>; <item type="id" name=".."/> says the same.
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
# androidx.core's styleables name android:lStar (API 31), which Debian's framework-res (API 29) lacks.
echo '<manifest package="android"/>' > target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > target/lstar/res/values/attrs.xml
aapt package -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -F target/lstar.apk
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -I target/lstar.apk \
  -m -J target/r --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F target/resources.apk 2> target/aapt.log || { cat target/aapt.log; exit 1; }
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dorvanor.employeehub\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.apk" > target/test-classes/com/android/tools/test_config.properties
