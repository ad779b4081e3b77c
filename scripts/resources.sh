#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes in target/classes where javac and surefire see them, and links the app's res/,
# every AAR's res/ and Capacitor's res/ with Debian's aapt into target/resources.ap_ (with the
# assets) and the R.java files in target/generated-sources/r.
# Usage: scripts/resources.sh <capacitor's src/main>
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=$1
out=target
framework=/usr/share/android-framework-res/framework-res.apk

res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qq -o "$jar" -d "$out/classes"
        fi
    done
    if [ -d "$dir/res" ]; then
        # aapt2's short form of an id; aapt 10 knows only the item form.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The project's own androidx/fragment/R$id stands in for the fragment library's R.
    if [ "$package" != androidx.fragment ]; then
        packages+=("$package")
    fi
done

rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -S "$capacitor/res" \
    -A src/main/assets -A "$capacitor/assets" \
    -I "$framework" \
    -F "$out/resources.ap_" \
    -J "$out/generated-sources/r" \
    --custom-package com.getcapacitor.android \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
