#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, phase initialize): unpacks the AARs that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path
# (target/classes; test-only AARs into target/test-classes) and runs aapt, which writes R for the
# app and for each library with resources, and the resource package that Robolectric loads.
set -euo pipefail
target=$(cd "$1" && pwd)
basedir=$(dirname "$target")
res_args=()
packages=()
for kind in main test; do
  out=$target/classes
  [ "$kind" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    # The test copy holds every AAR; only those the app itself lacks go to test-classes.
    [ "$kind" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      # aapt v1 rejects aapt2's <id name="x"/>.
      if [ -d "$dir/res" ]; then
        (grep -rl '<id name=' "$dir/res" || true) | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    [ "$kind" = main ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

mkdir -p "$target/generated-sources/aapt" "$target/android"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/aapt" --extra-packages "$extra" \
  -F "$target/android/resources.ap_"
