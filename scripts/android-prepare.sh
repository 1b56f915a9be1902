#!/usr/bin/env bash
# Puts the AARs that Maven copied into <build>/aars on the class path and links the Android
# resources: classes.jar (and libs/*.jar) of each AAR go into <build>/classes (test-only AARs into
# <build>/test-classes); aapt links the app's and the AARs' res into R classes
# (<build>/generated-sources/r) and <build>/resources.ap_, which Robolectric loads.
set -euo pipefail
base=$1
build=$2
marker="$build/aars/.prepared"
[ "$marker" -nt "$base/pom.xml" ] && [ "$marker" -nt "$base/src/main/AndroidManifest.xml" ] && exit 0

unpack() { # $1 = aar folder, $2 = classes dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$build/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$build/aars/main" "$build/classes"
unpack "$build/aars/test" "$build/test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$build"/aar/*/; do
  [ -d "$dir/res" ] || continue
  # aapt1 does not know <id name="x"/> in values, nor attributes newer than the framework it links against.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar">/d' {} +
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$build/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$build/generated-sources/r" -F "$build/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
touch "$marker"
