#!/usr/bin/env bash
# Build step (generate-sources): unpacks the Android libraries that Maven copied to target/aar,
# runs aapt over the app's and the libraries' resources (R classes + resource apk for Robolectric),
# and compiles the project's JNI sources with gcc.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
app="$root/src/main"
t="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$t/classes" "$t/aar-x" "$t/generated-sources/aapt" "$t/generated-sources/apklib" \
  "$t/generated-test-resources/com/android/tools" "$t/native" "$t/generated-res"

res_args=(-S "$app/res")
packages=()
for lib in "$t"/aar/*.aar "$t"/aar/*.apklib; do
  [ -e "$lib" ] || continue
  name=$(basename "$lib")
  dir="$t/aar-x/${name%.*}"
  if [ ! -d "$dir" ] || [ "$lib" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$lib" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$t/classes"; rm -rf "$t/classes/META-INF"; fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# AARs that only the tests use (Robolectric's androidx.test): classes for the test class path.
mkdir -p "$t/test-classes"
for lib in "$t"/aar-test/*.aar; do
  [ -e "$lib" ] && [ ! -e "$t/aar/$(basename "$lib")" ] || continue
  dir="$t/aar-x/$(basename "${lib%.aar}")"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"; unzip -q -o "$lib" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$t/test-classes"; rm -rf "$t/test-classes/META-INF"
done

# viewpagerindicator ships as sources: TitlePageIndicator and what it needs.
vpi="$t/aar-x/com.viewpagerindicator.library-2.4.1/src/com/viewpagerindicator"
if [ -d "$vpi" ]; then
  mkdir -p "$t/generated-sources/apklib/com/viewpagerindicator"
  cp "$vpi/TitlePageIndicator.java" "$vpi/PageIndicator.java" "$t/generated-sources/apklib/com/viewpagerindicator/"
fi

# Raw resources made at build time (stubs/ scripts add them to target/generated-res/res).
for gen in "$root"/stubs/build/*.sh; do
  [ -e "$gen" ] && bash "$gen" "$t"
done
if [ -d "$t/generated-res/res" ]; then res_args=(-S "$t/generated-res/res" "${res_args[@]}"); fi

# Fonts named by array/font_family_paths: copies of Debian's DejaVu fonts (fonts-dejavu-core).
mkdir -p "$t/generated-assets/fonts"
for font in DejaVuSansMono DejaVuSansMono-Bold; do
  cp -u "/usr/share/fonts/truetype/dejavu/$font.ttf" "$t/generated-assets/fonts/"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -0 zip \
  -M "$app/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -A "$t/generated-assets" -J "$t/generated-sources/aapt" ${extra:+--extra-packages "$extra"} \
  -F "$t/resources.ap_"

cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=name.mivitec.android.cppdroid
PROPS

# JNI libraries of the project.
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for src in "$app"/jni/*.c; do
  [ -e "$src" ] || continue
  lib="$t/native/lib$(basename "${src%.c}").so"
  [ "$lib" -nt "$src" ] && continue
  flags=()
  case "$(basename "$src")" in
    clang_wrapper.c) llvm=$(ls -d /usr/lib/llvm-*/ | sort -V | tail -1)
                     flags=(-I"${llvm}include" -L"${llvm}lib" -Wl,-rpath,"${llvm}lib" -lclang) ;;
  esac
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$lib" "$src" "${flags[@]}"
done
