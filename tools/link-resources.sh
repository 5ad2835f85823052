#!/bin/bash
# Build step (run by the pom in generate-sources): unpacks each AAR that Maven copied to
# <build dir>/aars, puts its classes on the class path (main AARs into classes, test AARs into
# test-classes), links the app's and the AARs' resources with Debian's aapt into R and a
# resource APK, and tells Robolectric where they are.
set -e
T=${1:-target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=''; pkgs=''
for a in $T/aars/main/*.aar $T/aars/test/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in $T/aars/test/*) out=$T/test-classes;; *) out=$T/classes;; esac
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*' || [ $? = 11 ]   # 11: an empty jar
  fi
  case $a in $T/aars/main/*)
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
      res="$res -S $d/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${pkgs#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.mirimex.geoflyer3dmaps\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > $T/test-classes/com/android/tools/test_config.properties
