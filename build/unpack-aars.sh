#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars/main, target/aars/test) into the class folders, and links
# the app's and the libraries' resources with aapt v1 into R classes and target/res.ap_ (Robolectric reads it).
# Usage: unpack-aars.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1
FRAMEWORK=$2
BASE=$(cd "$T/.." && pwd)
rm -rf "$T/aar" "$T/libres" "$T/gen"
mkdir -p "$T/aar" "$T/libres" "$T/gen" "$T/classes" "$T/test-classes"

# classes.jar and libs/*.jar of each AAR go into the class folder of its scope
unpack() { # aar-file class-folder
    local d="$T/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
    return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do unpack "$a" "$T/test-classes"; done

# Library resources, with what aapt v1 (API 29 framework) can't read fixed: <id name> items and lStar.
packages=()
resdirs=()
for a in "$T"/aars/main/*.aar; do
    n=$(basename "$a" .aar)
    d="$T/aar/$n"
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    cp -r "$d/res" "$T/libres/$n"
    find "$T/libres/$n" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' \
        -e 's#android:lStar="[^"]*"##g' {} +
    resdirs+=(-S "$T/libres/$n")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    -F "$T/res.ap_" -J "$T/gen" -S "$BASE/src/main/res" "${resdirs[@]}" \
    --extra-packages "$extra"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name '*.java')
