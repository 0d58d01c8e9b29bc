#!/usr/bin/env bash
# Unpacks the AARs and the apklib that maven-dependency-plugin copied, and compiles the resources with aapt.
# Arguments: the build directory, Debian's framework-res.apk.
set -euo pipefail
target=$1; framework=$2
libs=$target/android-libs
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar"
res=(-S src/main/res)
packages=()
for aar in "$libs"/compile/*.aar "$libs"/test/*.aar; do
  name=$(basename "$aar" .aar); scope=$(basename "$(dirname "$aar")")
  out=$target/aar/$name
  if [ ! -d "$out" ]; then mkdir -p "$out"; unzip -qo "$aar" -d "$out"; fi
  classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
  [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$classes"
  if [ "$scope" = compile ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res+=(-S "$out/res")
    packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
apklib=$libs/apklib
for lib in "$libs"/compile/*.apklib; do
  [ -d "$apklib" ] || { mkdir -p "$apklib"; unzip -qo "$lib" -d "$apklib"; }
  res+=(-S "$apklib/res")
  packages+=("$(grep -o 'package="[^"]*"' "$apklib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
packages+=(cz.obrirel.auth cz.obrirel.killswitch)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
# The project holds its own copy of the Manifest class that aapt makes for the declared C2D permission.
rm -f "$target/generated-sources/r/cz/obrirel/lide/Manifest.java"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cz.obrirel.lide
PROPS
