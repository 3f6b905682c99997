#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts the unpacked AARs' classes on one folder each
# for the class paths, and compiles the app's and the AARs' resources with Debian's aapt into
# R.java for every package and the resource table that Robolectric loads.
# Usage: build/resources.sh <target dir>
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of .aar files: each is unpacked into a folder of its name
  for aar in "$1"/*.aar; do
    out="${aar%.aar}"
    [ -d "$out" ] && [ "$out" -nt "$aar" ] && continue
    rm -rf "$out"; mkdir -p "$out"; unzip -qo "$aar" -d "$out"
  done
}
unpack "$target/aar"
unpack "$target/aar-test"

merge_classes() { # $1: unpacked AARs, $2: output folder
  [ -f "$2/.done" ] && [ "$2/.done" -nt "$1" ] && return 0
  rm -rf "$2"; mkdir -p "$2"
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  touch "$2/.done"
}
merge_classes "$target/aar" "$target/aar-classes"
merge_classes "$target/aar-test" "$target/aar-test-classes"

# aapt (API 29 framework) can't read two things in the AARs' values: rewrite them in a copy.
res_args=() packages=()
rm -rf "$target/aar-res"
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    mkdir -p "$target/aar-res/$name"
    cp -r "$dir/res" "$target/aar-res/$name/"
    find "$target/aar-res/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$target/aar-res/$name/res")
  fi
done

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$gen" -F "$target/resources.apk" --extra-packages "$extra"
