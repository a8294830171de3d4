#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class path through target/classes, res for aapt),
# links the app's resources with Debian's aapt into R.java and an .ap_, and writes the file by which
# Robolectric finds the manifest and the resources.
set -e
base="$1"; target="$2"
aars="$target/aar"; gen="$target/generated-sources/r"; classes="$target/classes"
mkdir -p "$gen" "$classes" "$target/robolectric/com/android/tools"
resargs=(); pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$aars/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && unzip -q -o "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*')
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$classes" && unzip -q -o "$jar" -x 'META-INF/*'); done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resargs[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$extra" -F "$target/app.ap_"
cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.dravavik.freelogbook
PROPS
