#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes where kotlinc and surefire read them
# (test-only ones into test-classes), then links the app's and the libraries' resources with Debian's
# aapt, against Android 14's, into the resource APK that Robolectric loads, and compiles the
# libraries' R classes.
set -euo pipefail
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/gen
sargs=() pkgs=()
for a in $T/aar-all/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar/$(basename "$a" .aar)
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  out=$T/test-classes; [ -f "$T/aar-main/$n.aar" ] && out=$T/classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  # aapt takes no <id name="x"/> tags in values files.
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    sargs+=(-S "$d/res")
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
rm -rf $T/gen/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $T/android-all-14.jar -S src/main/res "${sargs[@]}" \
  -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/app.apk -J $T/gen
# The app's own R.java is hand-written and compiled with the sources.
rm -f $T/gen/com/example/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.example
P
