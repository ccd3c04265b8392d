#!/bin/bash
# Puts every AAR's classes on the class path (target/classes), links the app's and the AARs'
# resources with Debian's aapt into R classes and a resource APK, and tells Robolectric where
# they are. Run by Maven in generate-sources, from the project's root.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
RES_ARGS=()
PACKAGES=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../aars/$name.aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd $T/classes && jar xf "../../$jar")
        done
        # aapt v1 does not know aapt2's <id name="x"/> shorthand.
        if [ -d "$dir/res/values" ]; then
            sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' "$dir"/res/values/*.xml
        fi
        rm -rf $T/classes/META-INF
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && PACKAGES+=("$package")
    # The support library's resources are the same as androidx's: androidx's alone are linked.
    case "$package" in android.support*|android.arch*) continue ;; esac
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
done
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=brivinex.belikebro
PROPS
