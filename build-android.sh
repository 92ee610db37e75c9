#!/bin/sh
# Unpacks the support aars into target/classes and runs aapt: R classes and the resource apk for Robolectric.
set -e
target="$1"; framework="$2"
cd "$(dirname "$0")"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=""
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$target/aars/$name"; mkdir -p "$target/aars/$name"
  unzip -qo "$aar" -d "$target/aars/$name"
  [ "$name" = monitor ] && continue
  unzip -qo "$target/aars/$name/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$target/aars/$name/res" ] && res="$res -S $target/aars/$name/res"
done
unzip -qo "$target/aars/collections.jar" -d "$target/classes" -x 'META-INF/*'
aapt package -f -m --auto-add-overlay -0 wav -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
  --extra-packages android.support.compat:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coreui:android.support.graphics.drawable \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
