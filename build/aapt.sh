#!/bin/bash
# build/aapt.sh AAR_DIR APP_MAIN_DIR OUT_DIR: makes R.java (app and libraries) and the resource package that Robolectric reads.
set -euo pipefail
aar_dir=$1; main=$2; out=$3; args=(); pkgs=()
while IFS= read -r -d '' res; do
  d=$(dirname "$res"); [ -n "$(ls -A "$res")" ] || continue
  args+=(-S "$res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < <(find "$aar_dir" -mindepth 2 -type d -name res -prune -print0 | sort -z)
mkdir -p "$out/r"; extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$out/r" -F "$out/resources.ap_"
# the app declares its own permission class (src/main/java/com/renlelia/qixin/Manifest.java)
rm -f "$out/r/com/renlelia/qixin/Manifest.java"
mkdir -p "$out/test-config/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.renlelia.qixin\n' \
  "$main/AndroidManifest.xml" "$out/resources.ap_" > "$out/test-config/com/android/tools/test_config.properties"
