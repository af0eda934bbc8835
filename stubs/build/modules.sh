#!/usr/bin/env bash
# Stand-ins made at build time ($1 = the target folder):
# - the 12 bundled toolchain modules R.raw.* (ids of android/cppdroid_raw/R.java) as zips in
#   $1/generated-res/res/raw/. InstallService unpacks each into sdk/<name#version#intVersion>/.
#   A "<link>.create_symlink" entry holds two lines, the link target and the link name (relative
#   to the entry's folder); ZipHelper turns it into that symbolic link. The links point at this
#   machine's tools: gcc/g++ as bin/gcc-4.8 and bin/g++-4.8 (gcc module), bin/as and bin/ld
#   (binutils), bin/cppcheck (cppcheck), and libclang.so, libgnustl_shared.so (the C++ runtime)
#   and the project's libclang_wrapper.so (libclang). The other modules hold one placeholder file.
# - the module download server's folder $1/module-server/ (stubs/module-server/build.py).
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
t="$1"
raw="$t/generated-res/res/raw"
work="$t/raw-modules"
rm -rf "$work"; mkdir -p "$raw" "$work"

# tool <name>: where this machine has it (/usr/bin/<name> if it is not on the PATH)
tool() { command -v "$1" || echo "/usr/bin/$1"; }
# link <module> <folder in module> <link name> <target>
link() { mkdir -p "$work/$1/$2"; printf '%s\n%s\n' "$4" "$3" > "$work/$1/$2/$3.create_symlink"; }
placeholder() {
  mkdir -p "$work/$1"
  echo "Stand-in module: on this machine the tools of the other modules need nothing from it." > "$work/$1/placeholder.txt"
}

link binutils_compact_2_23_1 bin as "$(tool as)"
link binutils_compact_2_23_1 bin ld "$(tool ld)"
link gcc_4_8_2 bin gcc-4.8 "$(tool gcc)"
link gcc_4_8_2 bin g++-4.8 "$(tool g++)"
link cppcheck_1_64_1 bin cppcheck "$(tool cppcheck)"
llvm=$(ls -d /usr/lib/llvm-*/ 2>/dev/null | sort -V | tail -1 || true)
link libclang_3_4_3 . libclang.so "${llvm}lib/libclang.so"
link libclang_3_4_3 . libgnustl_shared.so "$(readlink -f "$(gcc -print-file-name=libstdc++.so.6)")"
if [ -e "$root/src/main/jni/clang_wrapper.c" ] || [ -e "$t/native/libclang_wrapper.so" ]; then
  link libclang_3_4_3 . libclang_wrapper.so "$t/native/libclang_wrapper.so"
fi
for m in libcloog_0_18_0_1 libgcc_compact_dev_4_8_1 libgmp_5_0_5_1 libisl_0_11_1_1 libmpc_1_0_1_1 \
         libmpfr_3_1_1_1 libstdcpp_compact_dev_4_8_1 ndk_sysroot_16_r9c_1; do
  placeholder "$m"
done

for dir in "$work"/*/; do
  name=$(basename "$dir")
  rm -f "$raw/$name.zip"
  (cd "$dir" && zip -q -r -X "$raw/$name.zip" .)
done

python3 "$root/stubs/module-server/build.py" "$t/module-server"
