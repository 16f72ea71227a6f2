#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the classes of every AAR that the build copied into
# target/aar on the class path (target/classes), and links the app's resources with those of the
# libraries with Debian's aapt: R for every package into target/generated-sources/r, and the
# linked resources that Robolectric reads into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt knows the framework up to API 29: drop the one attribute it can't resolve,
        # and write <id name=".."/> in the older form it reads.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Put back android:lStar (0x0101063d, API 31) in the R classes' ColorStateListItem, where core's
# ColorStateListInflaterCompat looks for it; Robolectric's framework knows it.
find "$target/generated-sources/r" -name R.java -exec sed -i \
    -e '/int\[\] ColorStateListItem = {/{n;s/0x0101031f, /0x0101031f, 0x0101063d, /}' \
    -e 's/int ColorStateListItem_alpha = 2;/int ColorStateListItem_alpha = 3;/' \
    -e 's/int ColorStateListItem_lStar = 3;/int ColorStateListItem_lStar = 4;\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +
