#!/usr/bin/env bash
# Makes the Android parts that Maven cannot: unpacks each AAR of target/aar (copied there by
# maven-dependency-plugin), puts its classes on the class path, makes R for the app and the AARs
# with Debian's aapt, and writes the config that tells Robolectric where manifest and resources are.
set -euo pipefail
target=$1
project=$(dirname "$target")
cd "$target"
rm -rf aar-x gen && mkdir -p aar-x gen classes test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  # The AndroidX test libraries go on the test class path only.
  case "$name" in androidx.test.*|androidx.compose.ui.ui-test*) dest=test-classes ;; *) dest=classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m -J gen -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F imagestudio.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/imagestudio.ap_
android_custom_package=com.cybevel.imagestudio
PROPS
