#!/usr/bin/env bash
# Unpacks the .aar dependencies and runs aapt once (R.java, resource apk) for kotlinc and Robolectric.
set -euo pipefail
cd "${1:?usage: aar-prep.sh <basedir>}"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(tr '\n' ' ' < src/main/AndroidManifest.xml | grep -o '[[:space:]]package="[^"]*"' | head -1 | cut -d'"' -f2)
W=target/aar
R_OUT=target/generated-sources/r
APK=target/app.ap_
rm -rf "$W/x" "$W/res" "$W/assets" "$R_OUT" "$APK"
mkdir -p "$W/x" "$W/res" "$W/assets" "$R_OUT" target/classes target/test-classes/com/android/tools

aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$W/fw-attrs.txt"

main=$(tr ':' '\n' < "$W/main.txt" | sed '/^$/d')
all=$(tr ':' '\n' < "$W/test.txt" | sed '/^$/d')
pkgs=(torneren.android.feature_common com.torneren.android.app.feature_settings); res=(); manifests=(); n=0
while read -r aar; do
  [ -n "$aar" ] || continue
  n=$((n+1)); name=$(printf '%03d-%s' "$n" "$(basename "$aar" .aar)"); d="$W/x/$name"
  unzip -q -o "$aar" -d "$d"
  if grep -qxF "$aar" <<< "$main"; then out=target/classes; else out=target/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out" || [ $? -eq 1 ]; fi
  done
  rm -f "$out/META-INF/MANIFEST.MF" "$out/module-info.class"
  [ -f "$d/AndroidManifest.xml" ] && manifests+=("$d/AndroidManifest.xml")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$W/assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r="$W/res/$name"; cp -r "$d/res" "$r"
    find "$r" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    res+=(-S "$r")
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | grep -o '[[:space:]]package="[^"]*"' | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
  fi
done <<< "$all"

for f in $(grep -rl --include='*.xml' 'name="android:' "$W/res" || true); do
  for a in $(grep -o '<attr name="android:[A-Za-z0-9_]*"' "$f" | cut -d: -f2 | tr -d '"' | sort -u); do
    grep -qxF "$a" "$W/fw-attrs.txt" || sed -i "s|<attr name=\"android:$a\"[[:space:]]*/>|<attr name=\"android_$a\" format=\"float\"/>|g" "$f"
  done
done

grep -rl --include='*.xml' '<id ' "$W/res" | xargs -r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
grep -rlE --include='*.xml' '<dimen name="[^"]*">-?[0-9.]+</dimen>' "$W/res" | xargs -r sed -i -E 's|<dimen name="([^"]*)">(-?[0-9.]+)</dimen>|<item name="\1" type="dimen" format="float">\2</item>|g'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(-A "$W/assets"); [ -d src/main/assets ] && cp -r src/main/assets/. "$W/assets/"
MANIFEST=$W/AndroidManifest.xml
java "$(dirname "$0")/MergeManifests.java" "$MANIFEST" src/main/AndroidManifest.xml "${manifests[@]}"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$R_OUT" -F "$APK" ${extra:+--extra-packages "$extra"}
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$APK
android_custom_package=$APP_PKG
PROPS
