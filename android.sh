#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project's root. Unpacks each AAR that Maven copied to
# target/aar, puts its classes where compile and test see them, makes R with Debian's aapt from the
# app's res and the AARs', and tells Robolectric where the manifest and the resources apk are.
set -euo pipefail
target=$PWD/target
rm -rf "$target/aar-unpacked"
res=()
for aar in $(find "$target/aar" -name '*.aar' | sort); do
    dir=$target/aar-unpacked/${aar#"$target/aar/"}
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $aar in
        */androidx/test/*) out=$target/test-classes ;;
        *) out=$target/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$out"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
