#!/bin/bash
# Kutsutaan Mavenin generate-sources-vaiheessa: purkaa target/aar-hakemistoon kopioidut AndroidX-kirjastot
# luokkapoluille, linkittää resurssit Debianin aaptilla (R.java ja resurssipaketti) ja kertoo
# Robolectricille, mistä manifesti ja resurssit löytyvät.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target a=$PWD/target/aar
rm -rf "$a/x" "$t/generated-sources/r"
mkdir -p "$a/x/platform" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for f in "$a"/main/* "$a"/test/*; do
    out=$t/classes
    [[ $f == "$a"/test/* ]] && out=$t/test-classes
    if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$out"; continue; fi
    d=$a/x/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -d "$out"; done
    [[ $out == "$t/classes" ]] || continue
    if [[ -d $d/res ]]; then
        # aapt v1 ei tunne uudempien kirjastojen <id name="x"/> -muotoa.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    [[ -s $d/R.txt ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
unzip -qo "$a"/platform/android-all-*.jar resources.arsc AndroidManifest.xml -d "$a/x/platform"
(cd "$a/x/platform" && jar cfM ../android.apk resources.arsc AndroidManifest.xml)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$a/x/android.apk" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
END
