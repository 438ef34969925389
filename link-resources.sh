#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR that target/aar holds into its own folder,
# puts its classes into target/classes, and links the app's res and assets with the AARs' res
# through Debian's aapt, which writes R.java and target/christmassongs.ap_ for Robolectric.
set -e
framework=$1
mkdir -p target/classes target/generated-sources/r
res=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  if [ -f "$dir/classes.jar" ]; then (cd target/classes && jar xf "../../$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.appcompat \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$framework" -J target/generated-sources/r -F target/christmassongs.ap_
