#!/usr/bin/env bash
# Run from target/ after copy-dependencies: unzips the AARs, puts their classes on the class path,
# and makes R (app and libraries) and the resource apk that Robolectric reads, with Debian's aapt.
set -e
res=(); pkgs=()
for f in aar/*.aar; do
  d=${f%.aar}
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p r
aapt package -f -m --auto-add-overlay -I "$1" -M ../src/main/AndroidManifest.xml -A ../src/main/assets \
  -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F resources.ap_
