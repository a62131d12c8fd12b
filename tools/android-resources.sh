#!/usr/bin/env bash
# Packages src/main/res with the AARs' resources through Debian's aapt (no Android Gradle plugin here):
# unpacks each AAR, puts its classes where kotlinc, javac and surefire look, writes the libraries' R
# classes and the resource apk, and tells Robolectric where the app's resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar/x" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res_dirs=()
for scope in main provided test; do
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aar/x/$name"
    [ -d "$dir" ] && continue          # the test scope lists the compile scope again
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # Classes: the app's on the compile path; test-only ones beside the tests.
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    # aapt 1 doesn't know aapt2's <id name=".."/> shorthand.
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    fi
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_dirs+=(-S "$dir/res")
    fi
  done
done

# Library packages whose classes read their own R.
extra=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.core:androidx.fragment
extra=$extra:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate
extra=$extra:com.google.zxing.client.android
for p in ${extra//:/ } za.co.minevel.cas; do mkdir -p "$T/generated-sources/aapt/${p//.//}"; done

# Pins every resource of res/ to its number in the checked-in R.java (target/generated-res).
python3 tools/pin-resources.py

aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res -S "$T/generated-res" "${res_dirs[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# The checked-in R.java is the app's R: aapt's must give every symbol the code reads the same number.
gen="$T/generated-sources/aapt/za/co/minevel/cas/R.java"
mine=src/main/java/za/co/minevel/cas/R.java
drift=$(awk '
  function num(v,   i, n) {
    if (v !~ /^0x/) return v + 0
    n = 0; v = tolower(substr(v, 3))
    for (i = 1; i <= length(v); i++) n = n * 16 + index("0123456789abcdef", substr(v, i, 1)) - 1
    return n
  }
  FNR == 1 { file++ }
  /static final class|static class/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  /int [A-Za-z0-9_]+ *=/ && !/\[\]/ {
    line = $0; sub(/.*int /, "", line); split(line, kv, /[ =;]+/)
    value = num(kv[2])
    if (file == 1) want[type "." kv[1]] = value; else if ((type "." kv[1]) in want && want[type "." kv[1]] != value) print type "." kv[1]
  }' "$mine" "$gen")
rm -f "$gen"
used=$(grep -rhoE 'R\.[a-z]+\.[A-Za-z0-9_]+' src/main/java --include=*.kt | sed 's/^R\.//' | sort -u)
drift=$(comm -12 <(echo "$drift" | sort -u) <(echo "$used"))
if [ -n "$drift" ]; then
  echo "resource ids differ from R.java (tools/pin-resources.py pins them): $drift" >&2
  exit 1
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=za.co.minevel.cas
PROPS
