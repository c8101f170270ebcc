#!/usr/bin/env bash
# Does the Android steps that Maven has no plugin for:
#  1. unpacks each support-library AAR that copy-dependencies put in target/aars (test-aars for
#     the test scope) and puts its classes.jar contents on the class path;
#  2. runs Debian's aapt over the app's resources and every AAR's resources, which writes R for
#     ru.cn.tv and each library package and the resource package (app.ap_) Robolectric reads;
#  3. copies src/main/java to target/src-main without the first-commit files that are not in the
#     build yet (the exclude list in pom.xml), for kotlinc and javac.
# Usage: prepare-android.sh <basedir> <build dir> "<excluded paths under src/main/java>"
set -euo pipefail
base=$1
out=$2
excludes=${3:-}

unpack() { # <aar dir> <classes dir>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
      unzip -qqo "$dir/classes.jar" -d "$2"
    fi
  done
}
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
unpack "$out/aars" "$out/classes"
unpack "$out/test-aars" "$out/test-classes"

res_args=()
packages=(ru.dorvolio.bytefog.service ru.dorvolio.time)
for dir in "$out"/aars/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/app.ap_" --extra-packages "$extra"

rm -rf "$out/src-main"
cp -r "$base/src/main/java" "$out/src-main"
for f in $excludes; do
  rm "$out/src-main/$f"
done
