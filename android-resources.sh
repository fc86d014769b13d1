#!/usr/bin/env bash
# Build step that Maven runs (pom.xml, generate-sources): puts the AARs' classes on the class
# paths and compiles the app's resources with the libraries' ones through Debian's aapt, so that
# Robolectric finds them (com/android/tools/test_config.properties).
set -euo pipefail
base=$1 target=$1/target out=$1/target/android
rm -rf "$out" && mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"
res=() packages=()
for aar in "$target"/aar/*/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -q "$aar" -d "$dir"
    # Runtime libraries go on every class path, test-only ones (androidx.test:monitor) on the tests'.
    classes=$target/classes && [[ $aar == */test/* ]] && classes=$target/test-classes
    unzip -q -o "$dir/classes.jar" -d "$classes"
    if [[ $aar != */test/* && -n $(find "$dir/res" -type f 2>/dev/null) ]]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
# Debian's aapt (API 29) knows neither <id name=…/> nor the API 31 attribute android:lStar.
find "$out" -path '*/res/values*/*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
# The libraries' R classes; the app's own R.java stays as it is.
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" \
    -J "$target/generated-sources/aapt" --custom-package "${packages[0]}" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=nl.briberio.webshell
PROPERTIES
