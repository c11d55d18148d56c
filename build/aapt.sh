#!/usr/bin/env bash
# Runs aapt (Debian's, framework API 29) in sdk/target: R classes for ly.warp.sdk and for every AAR package that has
# resources (r/), the resource apk (sdk.ap_) and the test_config.properties through which Robolectric finds both.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$root/sdk/target" && cd "$root/sdk/target"
rm -rf res r && mkdir -p res/ids/values r test-classes/com/android/tools
S=(-S "$root/src/main/res" -S res/ids) pk=()
for d in "$root"/libs/target/aar/compile/*/; do
  n=$(basename "$d")
  [[ -d $d/res ]] && cp -r "$d/res" "res/$n" && S+=(-S "res/$n")
  [[ -s $d/R.txt ]] && pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Resources made for aapt2, rewritten for aapt 10 (on these copies).
rm -rf res/*/*-v[3-9][0-9]
find res -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/; s/<attr format="[^"]*" name="android:/<attr name="android:/; s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item name="\1" type="dimen">\2<\/item>/' {} +
{ echo '<resources>'; grep -rhoE '@\+id/\w+' res "$root/src/main/res" | sort -u | sed -E 's|@\+id/(.*)|<item type="id" name="\1"/>|'; echo '</resources>'; } > res/ids/values/ids.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "$(IFS=:; echo "${pk[*]}")" -F sdk.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ly.warp.sdk\n' \
  "$root/src/main/AndroidManifest.xml" "$PWD/sdk.ap_" > test-classes/com/android/tools/test_config.properties
