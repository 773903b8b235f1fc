#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path (their classes unpacked into
# target/classes) and links the app's, Capacitor's and the AARs' resources with Debian's aapt:
# target/resources.ap_ for Robolectric, and the R classes under target/generated-sources/r.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p target/classes target/generated-sources/r target/assets
for aar in target/aars/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d target/classes; fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt (v1) reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    resources+=(-S "$dir/res")
    packages+=":$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
cp "$capacitor"/assets/* target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J target/generated-sources/r -F target/resources.ap_
# The app's own R is committed; aapt's copy of it is not compiled.
rm -f target/generated-sources/r/com/jalnorex/teleyou/R.java target/generated-sources/r/androidx/viewpager/R.java
