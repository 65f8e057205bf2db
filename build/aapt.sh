#!/usr/bin/env bash
# Unpacks each AAR in target/aar: classes.jar into target/classes, res beside ours; one aapt run makes
# R for the app and every library package, and target/resources.ap_, which Robolectric reads.
set -e
cd target
rm -rf aar-x && mkdir -p aar-x classes generated-sources/r
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$aar")
  [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res "${res[@]}" -J generated-sources/r -F resources.ap_
