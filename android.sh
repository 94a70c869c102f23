#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android libraries that the
# dependency plugin copied to target/libs, links all resources with Debian's aapt into
# target/resources.ap_ and compiles the generated R classes, then points Robolectric at the apk.
set -euo pipefail
t=target; rm -rf $t/aar $t/r; mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=()
for f in $t/libs/*.jar; do unzip -qo "$f" -d $t/classes; done
for f in $t/libs/*.aar; do
  d=$t/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt 10 predates these forms: API 31's lStar, <id/> tags, format on re-declared android:
  # attrs, and @id forward references.
  find "$d/res" -name '*.xml' -exec perl -0pi -e '
    s/<item name="(android:)?lStar">[^<]*<\/item>//g; s/<attr[^<>]*lStar[^<>]*\/>//g;
    s/\s(android|app):lStar="[^"]*"//g; s/<id name=/<item type="id" name=/g;
    s/(<attr name="android:\w+") format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g;
    s/"\@id\//"\@+id\//g' {} +
done
rm -f $t/classes/module-info.class
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
  --custom-package com.ez.kotlin.cameraX --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ez.kotlin.cameraX\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
