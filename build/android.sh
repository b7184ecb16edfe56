#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks every AAR that target/aars.txt lists into
# target/classes, then makes R.java and the resource apk with aapt, and tells Robolectric
# where the manifest and the resource apk are.
set -euo pipefail
framework_res="$1"
out=target
rm -rf "$out/aars"
mkdir -p "$out/aars" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_dirs=()
packages=()
n=0
for aar in $(tr ':' '\n' < "$out/aars.txt"); do
    n=$((n + 1))
    dir="$out/aars/$n"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*' > /dev/null
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# The served android-crop's own Crop gives way to the stand-in of that name in stubs/.
rm -f "$out/classes/com/soundcloud/android/crop/Crop.class" "$out/classes/com/soundcloud/android/crop/Crop\$"*.class

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$framework_res" -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.valvidex.onehandedmode
PROPS
