#!/usr/bin/env bash
# Run by maven-antrun-plugin at generate-sources: unpacks the AARs onto the class path, writes
# the R classes and the resource APK with Debian's aapt, and copies the sources that are built
# (all of src/main/java less the list of sources not yet built) to target/src-main.
# Arguments: the project folder, the excludes file.
set -euo pipefail
base="$1"
excludes="$2"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

# unpack DIR CLASSES: each AAR of DIR into DIR/NAME, its classes.jar into CLASSES.
unpack() {
    local dir="$1" classes="$2" aar name
    mkdir -p "$classes"
    for aar in "$dir"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        if [ ! -e "$dir/$name/.unpacked" ]; then
            rm -rf "${dir:?}/$name"
            mkdir -p "$dir/$name"
            unzip -q -o "$aar" -d "$dir/$name"
            if [ -d "$dir/$name/res/values" ]; then
                # aapt v1 is older than these AARs.
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g;
                           /<attr name="android:lStar"[[:space:]]*\/>/d' "$dir/$name"/res/values/*.xml
            fi
            touch "$dir/$name/.unpacked"
        fi
        if [ -f "$dir/$name/classes.jar" ]; then
            unzip -q -o "$dir/$name/classes.jar" -d "$classes"
        fi
    done
}

unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-classes"

res_args=()
packages=()
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -F "$target/resources.ap_"
# The app's own R.java is first-commit code with pinned ids: compile that one.
rm -f "$target/generated-sources/r/com/elvimex/tv/R.java"

# The sources that are built.
rm -rf "$target/src-main"
mkdir -p "$target/src-main"
(cd "$base/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) > "$target/all-sources.txt"
grep -v -e '^#' -e '^[[:space:]]*$' "$excludes" | sort > "$target/excluded-sources.txt" || true
comm -23 "$target/all-sources.txt" "$target/excluded-sources.txt" > "$target/built-sources.txt"
tar -C "$base/src/main/java" -cf - -T "$target/built-sources.txt" | tar -C "$target/src-main" -xf -

# Robolectric reads the resources through this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.elvimex.tv
EOF
