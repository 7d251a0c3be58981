#!/usr/bin/env bash
# The part of Android's build that Maven has no plug-in for: puts the unpacked AARs' classes on the
# classpath, makes R for the app and for every library package with Debian's aapt, and writes the
# resource APK and the test_config.properties through which Robolectric finds it.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
res=$target/aar-res
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$res"

# Each AAR unpacked once into a folder of its own; those built on the old support library jetified first.
for file in "$aars"/*.aar; do
    dir=${file%.aar}
    [ -d "$dir" ] && continue
    case $(basename "$file") in
        com.code-troopers.betterpickers.*)
            java -cp "$target/jetifier/*" "$root/tools/Jetify.java" "$file" "$file.jetified"
            mv "$file.jetified" "$file" ;;
    esac
    unzip -qo "$file" -d "$dir"
done

# Library classes: every AAR's classes.jar and libs/*.jar.
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
done
rm -f "$target/classes/module-info.class" "$target"/classes/META-INF/*.SF "$target"/classes/META-INF/*.RSA

# Library resources, with what aapt (API 29) can't read rewritten.
packages=()
sources=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$dir/res" ] || continue
    rm -rf "${res:?}/$name"; cp -r "$dir/res" "$res/$name"
    find "$res/$name" -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e '/android:lStar/d' {} +
    sources+=(-S "$res/$name")
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${sources[@]}" "${assets[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.pelrano
PROPS
