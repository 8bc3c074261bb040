#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Maven puts no AAR on a class path: this unpacks each
# copied AAR's classes.jar into the output folders (test-scope AARs into test-classes), and runs
# Debian's aapt over the app's res and each AAR's res to make R for the app and for each library
# package, and the resources .ap_ that Robolectric reads.
set -eu
aapt=${1:-aapt}
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf $t/aar/unpacked $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=(); pkgs=()
for kind in main test; do
  for a in $t/aar/$kind/*.aar; do
    [ -f "$a" ] || continue
    d=$t/aar/unpacked/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
    if [ $kind = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
"$aapt" package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$framework" -J $t/generated-sources/r \
  -F $t/resources.ap_ "${assets[@]}"
