#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the classes of every unpacked AAR on the
# class path, links the resources with Debian's aapt (R sources and a resource APK) and tells
# Robolectric where that APK, the manifest and the assets are.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
# The bridge scripts ship as assets/jsb.zip, which the app unpacks on its first handshake.
rm -rf "$target/assets" && mkdir -p "$target/assets"
(cd "$base/src/main/jsb" && zip -qrX "$target/assets/jsb.zip" jsb)
res=(-S "$base/src/main/res")
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    for jar in "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$target/assets" --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$target/app.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.talvetix.android.im
PROPS
