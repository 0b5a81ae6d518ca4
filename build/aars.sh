#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (main) and target/aars-test (Robolectric's), puts their
# classes on the class path, and runs Debian's aapt over this project's resources and theirs: the R classes
# of every package, and the resource apk with the file that tells Robolectric where it is.
set -euo pipefail
out=target
res=()
packages=""
for aar in "$out"/aars/*.aar "$out"/aars-test/*.aar; do
    dir="${aar%.aar}"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in */aars-test/*) classes="$out/test-classes" ;; *) classes="$out/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ "$classes" = "$out/classes" ]; then
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "${packages#:}" -J "$out/generated-sources/r" -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
    "$PWD/$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.ixlemex.flutter.imageeditorplugin \
    > "$out/test-classes/com/android/tools/test_config.properties"
