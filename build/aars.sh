#!/usr/bin/env bash
# Build step run by maven-antrun-plugin in generate-sources.
# Unpacks the AARs that maven-dependency-plugin copied into target/aars/main (app) and
# target/aars/test (test-only): their classes.jar and libs/*.jar go into target/classes
# (test-only ones into target/test-aar-classes), then Debian's aapt makes R for the app and
# for every library package, and the resource apk that Robolectric loads, with the assets of
# target/assets (src/main/assets and the bundled guide database that build/guidedb.py makes).
set -euo pipefail
root=$(pwd)
t=$root/target
mkdir -p "$t/aar" "$t/classes" "$t/test-aar-classes" "$t/generated-sources/aapt" "$t/aapt"
res=()
pkgs=()
unpack() { # $1 the aar, $2 where its classes go
  local d=$t/aar/$(basename "$1" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$1")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    local p
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -n "$p" ] && [[ " ${pkgs[*]-} " != *" $p "* ]]; then pkgs+=("$p"); fi
  fi
}
for a in "$t"/aars/main/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$a")" ] || unpack "$a" "$t/test-aar-classes"
done
rm -rf "$t/classes/META-INF"
# The bundled guide: src/main/sql made into the zipped database asset, beside src/main/assets.
python3 build/guidedb.py "$root"
assets=(-A "$t/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/aapt" --extra-packages "$extra" \
  -F "$t/aapt/resources.ap_"
