#!/usr/bin/env bash
# Called by pom.xml in generate-sources: unpacks the AARs that Maven copied (classes onto the class path),
# then links the app's res with every AAR's res through aapt into R classes and target/resources.ap_.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1
framework=$2
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"
res=(-S "$base/src/main/res")
pkgs=()
unpack() { # aar, classes folder, whether its res is linked
    local d="$target/aar/$(basename "$1" .aar)"
    [ -d "$d" ] || unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$jar" ] && { unzip -qqo "$jar" -d "$2" -x "META-INF/*" || [ $? = 11 ]; }
    done
    if [ "$3" = yes ]; then
        [ -d "$d/res" ] && res+=(-S "$d/res")
        [ -d "$d/assets" ] && cp -r "$d/assets/." "$target/assets/"
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    return 0
}
for aar in "$target"/aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$target/classes" yes; done
for aar in "$target"/aars-test/*.aar; do
    [ -e "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" no
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
    -A "$target/assets" -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$target/resources.ap_"
