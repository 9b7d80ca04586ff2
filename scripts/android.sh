#!/usr/bin/env bash
# Does for the Maven build what the Android plugin would: unpacks the classes of the AARs that
# maven-dependency-plugin copied to target/aars, runs aapt for R and the resource APK, and writes
# the test_config.properties through which Robolectric finds the app's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
resdirs=()
packages=()
for aar in $T/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
    fi
    # Test-only AARs (Robolectric's androidx.test) go on the test class path alone.
    out=$T/test-classes
    if [ -f "$T/aars/main/$name.aar" ]; then
        out=$T/classes
        if [ -d "$dir/res" ]; then
            resdirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    --extra-packages "$extra" -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_

base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.brabevik.thomasarya
PROPS
