#!/bin/sh
# Build glue: puts the AARs that Maven copied to target/aar on the classpath
# (their classes.jar into target/classes) and runs aapt over the app's res plus
# theirs, giving R sources in target/gen and the resources in target/resources.ap_.
set -e
cd target
mkdir -p classes gen
res="-S ../src/main/res" pkgs=""
for a in aar/*.aar; do
  d=aar/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|'
    res="$res -S $d/res"
  fi
  [ ! -s "$d/R.txt" ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
