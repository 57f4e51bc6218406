#!/usr/bin/env bash
# Build steps Maven has no plug-in for (run by maven-antrun-plugin at generate-sources):
# unpack the support library AARs onto the class path, make R.java and resources.ap_ with
# Debian's aapt, and compile the JNI stand-in for the native library "codec" (stubs/codec.c).
# Argument 1: the JDK home, for the JNI headers.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"

res=() packages=()
# appcompat first: it has the most resources.
for aar in $(ls "$T"/aars/*/*appcompat*.aar; ls "$T"/aars/*/*.aar | grep -v appcompat); do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in */test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [ "$out" = "$T/classes" ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" stubs/codec.c -o "$T/native/libcodec.so"
