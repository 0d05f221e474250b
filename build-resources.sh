#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar onto the class path,
# then builds the Android resources with Debian's aapt into the R classes of the libraries and the
# resource apk that Robolectric reads (named in com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r $t/assets $t/lstar
mkdir -p $t/aar-x $t/classes/com/android/tools $t/generated-sources/r $t/assets $t/lstar/res/values
res=()
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 takes ids only in their long form.
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    fi
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done

# Debian's framework-res.apk predates API 31: a tiny "android" package adds the attr lStar.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

cp -r src/main/assets/. $cap/assets/. $t/assets
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
  -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.apk 2> $t/aapt.log \
  || { cat $t/aapt.log; exit 1; }
# The committed R classes are the ones compiled.
rm $t/generated-sources/r/ng/ceoconnect/app/R.java $t/generated-sources/r/androidx/viewpager/R.java

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ng.ceoconnect.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
