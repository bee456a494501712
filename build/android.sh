#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the classes of the aar libraries that
# maven-dependency-plugin copied to target/aars (into target/classes) and target/test-aars (the
# test-only ones, into target/test-aar-classes), and runs Debian's aapt over src/main/res and the
# libraries' res, making R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"

res_args=() extra=com.dralafen.recorder:com.cyvania.lib
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$T/aar/$name" ] && continue
    unzip -q -o "$aar" -d "$T/aar/$name"
    dest="$T/classes"
    case "$aar" in "$T"/test-aars/*) dest="$T/test-aar-classes" ;; esac
    for jar in "$T/aar/$name"/classes.jar "$T/aar/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    [ "$dest" = "$T/classes" ] || continue
    if [ -d "$T/aar/$name/res" ] && [ -n "$(ls -A "$T/aar/$name/res")" ]; then
        res_args+=(-S "$T/aar/$name/res")
    fi
    if [ -s "$T/aar/$name/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml" | head -1)
        extra="$extra:$pkg"
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    --custom-package com.dralafen.pth --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
