#!/bin/sh
# Run by Maven: fetches Capacitor Android, unpacks the AARs, has aapt build target/app.apk and R classes.
set -e
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -q $aar -d $dir
  [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d target/classes
  [ -d $dir/res ] || continue
  res="$res -S $dir/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  # aapt (API 29) knows neither <id/> in values nor android:lStar.
  find $dir/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
    -e 's/"android:lStar"/"android_lStar" format="float"/' {} +
done
mkdir -p target/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk \
  -J target/gen --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
