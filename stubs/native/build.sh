#!/bin/sh
# Builds the stand-ins for the light-ID SDK's native libraries (stubs/native/*.c) into
# target/native/lib<name>.so for the host (x86_64 or Arm), where the tests load them
# (surefire sets java.library.path). Libraries that only carry other libraries' code are empty.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
out="$1/native"
java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$out"
for src in "$here"/*.c; do
    name="$(basename "$src" .c)"
    cc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$out/lib$name.so" "$src"
done
