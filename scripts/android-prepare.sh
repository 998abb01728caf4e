#!/usr/bin/env bash
# Run by Maven in the initialize phase. Maven puts no AAR on a class path, so this unpacks the
# AARs that maven-dependency-plugin copied to target/aars: each classes.jar is exploded into
# target/classes (test-only AARs into target/test-classes). Then Debian's aapt compiles the app's
# res/ together with the AARs' res/ into target/resources.ap_ (the resources Robolectric loads)
# and writes the libraries' R classes; the committed com/cylanix/kandao/R.java stays the app's R.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
# Each build starts from scratch: Dagger skips a factory whose class it already finds.
rm -rf "$t/aar-x" "$t/r-tmp" "$t/generated-sources" "$t/classes" "$t/kotlin-classes" "$t/kaptStubs"
mkdir -p "$t/aar-x" "$t/r-tmp" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res_args=() packages=()
for kind in main test; do
  dest=$t/classes; [[ $kind == test ]] && dest=$t/test-classes
  for aar in "$t/aars/$kind"/*.aar; do
    [[ -e $aar ]] || continue
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$dest"
    [[ $kind == main && -d $dir/res ]] || continue
    # aapt 1 does not read aapt2's short form <id name="x"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I "$framework" -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J "$t/r-tmp" -F "$t/resources.ap_"
rm "$t/r-tmp/com/cylanix/kandao/R.java"
cp -r "$t/r-tmp/." "$t/generated-sources/r/"
