#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (after maven-dependency-plugin copied the AARs
# to target/aar and target/aar-test). Needs: unzip, aapt, android-framework-res (Debian).
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) goes into target/classes (test-only AARs:
#     target/test-classes), which javac, kotlinc and surefire all have on their class path;
#  2. runs aapt once over the app's res and every AAR's res: R.java for the app package and for
#     every AAR package that has resources (--extra-packages), plus target/resources.ap_;
#  3. writes com/android/tools/test_config.properties so Robolectric (binary resources) uses that apk.
# Source libraries from npm (node_modules, see package.json) take part too: Capacitor's res (R for
# com.getcapacitor.android), a generated com.getcapacitor.android.BuildConfig, and the web assets
# (native-bridge.js, cordova.js) merged with src/main/assets into target/assets.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)

# the plugin module's R (camera_error, file_permission_error) is made from the app's resources
RES=(-S src/main/res) PKGS=(com.weldania.plugins.cm.colormetercapacitorplugin)
# source libraries (manifest + res/ + java/): Capacitor, and cordova-android's framework (no res in 7.0.0)
for lib in node_modules/@capacitor/android/capacitor/src/main node_modules/cordova-android/framework; do
  [ -f "$lib/AndroidManifest.xml" ] || { echo "missing $lib: run npm ci" >&2; exit 1; }
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    RES+=(-S "$lib/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for kind in aar aar-test; do
  out=$T/classes; [ "$kind" = aar-test ] && out=$T/test-classes
  mkdir -p "$out"
  for a in "$T/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d=$T/$kind-x/$(basename "$a" .aar)
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
      # aapt2-only syntax that aapt v1 rejects: <id name=../> and a format on an android: attr
      find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e '
        s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
        s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;' {} + 2>/dev/null || true
      # aapt v1 has no forward references to ids declared later with @+id
      find "$d/res" -path '*/layout*/*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} + 2>/dev/null || true
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do   # keep META-INF/*.kotlin_module: kotlinc needs them
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$out"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done

# assets: the app's own + what `npx cap copy` would add to public/
rm -rf "$T/assets"; mkdir -p "$T/assets/public"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
cp node_modules/@capacitor/core/native-bridge.js node_modules/@capacitor/core/cordova.js "$T/assets/public/"
cat > "$T/assets/public/cordova_plugins.js" <<'JS'
cordova.define('cordova/plugin_list', function(require, exports, module) {
  module.exports = [];
  module.exports.metadata = {};
});
JS

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: - || true)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -I "$FW" -A "$T/assets" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

# BuildConfig of the Capacitor library module (Bridge reads BuildConfig.DEBUG), as AGP would write it
mkdir -p "$T/generated-sources/r/com/getcapacitor/android"
cat > "$T/generated-sources/r/com/getcapacitor/android/BuildConfig.java" <<'J'
package com.getcapacitor.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.getcapacitor.android";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
J

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
P
