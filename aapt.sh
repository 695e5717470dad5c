#!/bin/bash
# Run by mvn: links the app's resources with its libraries' (Debian's aapt) and puts each AAR's classes,
# the libraries' R classes and Robolectric's test_config.properties into target/classes.
set -e
cd target
rm -rf lib gen && mkdir -p lib gen classes/com/android/tools
res= pkgs=
for aar in aar/*.aar; do
  d=lib/$(basename $aar .aar)
  unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt2-only XML in the libraries, adapted for aapt1
sed -i -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' \
  -e 's/<id name=/<item type="id" name=/' lib/*/res/values/values.xml
sed -i 's|"@id/|"@+id/|g' lib/*/res/layout*/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages ${pkgs#:} -F app.ap_
rm -r gen/com/mellerio
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $PWD/app.ap_ $PWD/../src/main/AndroidManifest.xml \
  > classes/com/android/tools/test_config.properties
