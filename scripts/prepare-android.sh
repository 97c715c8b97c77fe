#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, res for aapt), makes R with Debian's
# aapt, and writes the test_config.properties that tells Robolectric where the resources are.
set -euo pipefail
base=$(cd "$1" && pwd)
target="$base/target"
aars="$target/aars"
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/r"
classes="$target/classes"
testconf="$target/test-classes/com/android/tools"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$unpacked" "$gen" "$classes" "$testconf"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 does not read the short <id name="x"/> form
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*/values*' -exec \
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            # GoBackend needs Android's native libwg-go; stubs/ holds its stand-in
            unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 'com/wireguard/android/backend/GoBackend*'
        done
        touch "$dir"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$gen" \
    -M "$base/AndroidManifest.xml" \
    -S "$base/res" "${res_args[@]}" \
    -I "$framework" \
    -F "$target/app.ap_" \
    --extra-packages "$extra"

cat > "$testconf/test_config.properties" <<CONF
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/AndroidManifest.xml
android_custom_package=com.prisalio.app
CONF
