#!/usr/bin/env bash
# Build step run by the pom (antrun, generate-sources): unpacks the AARs that the dependency plugin copied, packages
# src/main/res with every AAR's res/ through Debian's aapt into target/resources.ap_, generates the library R classes,
# and puts the AARs' classes on the class path (target/classes; the test-only AARs in target/test-classes).
set -euo pipefail
cd "$1"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/aar-res $t/generated-sources/r
mkdir -p $t/aar $t/aar-res $t/generated-sources/r $t/classes $t/test-classes
unpack() { # $1: folder of .aar files, $2: class output
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$t/aar/$n
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
  done
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes
res=(); pkgs=()
for f in $t/aars/*.aar; do
  n=$(basename "$f" .aar); d=$t/aar/$n
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  # Debian's aapt reads neither the aapt2-only <id name="x"/> tag nor the API 31 attribute android:lStar.
  cp -r "$d/res" "$t/aar-res/$n"
  find "$t/aar-res/$n" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"[^>]*\/>/d' {} +
  res+=(-S "$t/aar-res/$n")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $fw -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
# The committed R.java keeps its fixed ids.
rm -f $t/generated-sources/r/com/evrodex/disploy/R.java
