#!/usr/bin/env bash
# Unpacks the library AARs that Maven copied to target/aar: their classes go to
# target/classes (androidx.test's monitor, which Robolectric brings, to target/test-classes), and
# their resources join the app's in one aapt run that writes R and target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-x
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    dest=target/classes
    case "$name" in androidx.test*) dest=target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/app.ap_
