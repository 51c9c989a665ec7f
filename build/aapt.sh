#!/bin/sh
# Makes R.java for the app and for every library that has resources, and the resource
# package (resources.ap_) that Robolectric loads. Called by the pom in generate-sources.
# Arguments: <src/main> <unpacked AARs dir> <R output dir> <resource package> <framework-res.apk>
set -e
main=$1; aars=$2; out=$3; apk=$4; framework=$5
mkdir -p "$out"
set -- -S "$main/res"
packages=""
for lib in "$aars"/*; do
  [ -d "$lib/res" ] || continue
  set -- "$@" -S "$lib/res"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
  packages="$packages${packages:+:}$package"
done
[ -d "$main/assets" ] && set -- "$@" -A "$main/assets"
exec aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "$@" \
  -I "$framework" -J "$out" --extra-packages "$packages" -F "$apk"
