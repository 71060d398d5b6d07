#!/bin/bash
# Unpacks the AARs that Maven resolved (target/aars/{main,test}) and builds the Android resources.
#  - classes.jar (+ libs/*.jar) of main AARs -> target/classes (so javac and the tests see them)
#  - classes.jar of test-only AARs           -> target/aar-test-classes (surefire additionalClasspathElements)
#  - res/ of every main AAR + src/main/res   -> aapt2 compile + link -> target/resources.ap_ and R.java
#    for the app package and for every AAR package (--extra-packages) in target/generated-sources/r;
#    com.facebook gets an R too, as the code names com.facebook.R.id.*
set -euo pipefail
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}
FRAMEWORK=${ANDROID_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar-x $T/aar-test-classes $T/res-compiled $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/aar-test-classes $T/res-compiled $T/generated-sources/r
unpack_classes() { # aar dest
  local aar=$1 dest=$2 d=$T/aar-x/$(basename "$1" .aar)
  mkdir -p "$d"; (cd "$d" && jar xf "$OLDPWD/$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$dest" && jar xf "$OLDPWD/$j"); done
  rm -rf "$dest/META-INF/MANIFEST.MF"
}
pkgs=(com.facebook); overlays=()
for aar in $T/aars/main/*.aar; do
  unpack_classes "$aar" $T/classes
  d=$T/aar-x/$(basename "$aar" .aar)
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o $T/res-compiled/$(basename "$aar" .aar).zip
    overlays+=(-R $T/res-compiled/$(basename "$aar" .aar).zip)
  fi
done
for aar in $T/aars/test/*.aar; do [ -f "$aar" ] && [ ! -f $T/aars/main/$(basename "$aar") ] && unpack_classes "$aar" $T/aar-test-classes; done
appres=()
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip; appres=(-R $T/res-compiled/app.zip); fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o $T/resources.ap_ -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --java $T/generated-sources/r --auto-add-overlay --no-version-vectors \
  --min-sdk-version 16 --target-sdk-version 28 -A src/main/assets \
  ${extra:+--extra-packages "$extra"} "${overlays[@]}" "${appres[@]}"
echo "android-build: ${#pkgs[@]} R packages, R.java files: $(find $T/generated-sources/r -name R.java | wc -l)"
