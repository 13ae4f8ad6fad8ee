#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes) and links all
# resources with Debian's aapt: R classes in target/gen, the resource apk in target/resources.ap_.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
mkdir -p classes gen aar-x
res=(-S $cap/res) pkgs=com.getcapacitor.android
for a in aar/*.aar; do
  d=aar-x/$(basename $a .aar)
  rm -rf $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  if ls $d/res/* >/dev/null 2>&1; then
    grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S $d/res) pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages $pkgs -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A ../src/main/assets -A $cap/assets -J gen -F resources.ap_
