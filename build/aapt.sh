#!/usr/bin/env bash
# Links the app's resources with every unpacked AAR's (Debian's aapt, framework API 29), generates R for the
# app and each library package, puts the AARs' classes on the class path (target/classes) and tells
# Robolectric where the resources package, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
mkdir -p $T/aars
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aar-files/*.aar; do
  dir=$T/aars/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  unzip -qo "$aar" -d "$dir"
  # aapt 1 reads ids declared as items only
  [ -d "$dir/res" ] && find "$dir/res" -name "*.xml" -path "*values*" -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
done
for jar in $T/aars/*/classes.jar $T/aars/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
done
res=(); pkgs=()
for dir in $T/aars/*/; do
  case "$dir" in *material*) continue ;; esac
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
# R is compiled here, so that Kotlin reads it as classes beside the libraries' own
find $T/generated-sources/r -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 -d $T/classes
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.wellenor.office.docs
PROPS
