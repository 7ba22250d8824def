#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, puts the classes of every unpacked AAR into the class output
# folder, links the app's and the AARs' resources with Debian's aapt (R.java and resources.ap_), and writes the
# test_config.properties through which Robolectric finds them.
# Usage: bash build/prepare.sh <build dir>
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."
aars=$out/aar; mkdir -p "$aars"
for f in "$out"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "$aars/$n" ] && continue
  unzip -qo "$f" -d "$aars/$n"
  # aapt 10 knows no <id name=".."/> tag: write it in the older <item type="id"> form
  find "$aars/$n" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
done
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools" "$out/assets"
res_args=()
pkgs=()
for d in "$aars"/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath "$out/assets")
android_custom_package=com.pridebex.foods
PROPS
