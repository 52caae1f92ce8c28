#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:copy put the AARs in
# target/aar/*.aar (and test-only ones in target/aar-test/*.aar). It
#  1. unzips each AAR to target/aar/NAME/ and extracts its classes.jar (+ libs/*.jar) into
#     target/classes, which is on every compile and test class path (Maven resolves a project's whole
#     dependency graph before its first mojo, so system-scope paths into target/ can't work);
#  2. compiles src/main/res plus every AAR's res/ with aapt (v1) against framework-res.apk, writes R.java
#     for the app package and for every library package (--extra-packages), packages resources.ap_;
#  3. writes com/android/tools/test_config.properties, Robolectric's build-system API file.
# Usage: aapt.sh <basedir> <build dir> <app package>
set -euo pipefail
BASEDIR=$1 BUILD=$2 APP_PACKAGE=$3
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
AAR_DIR=$BUILD/aar
GEN=$BUILD/generated-sources/aapt
OUT=$BUILD/aapt
CONFIG_DIR=$OUT/test-config/com/android/tools

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # <jar> <dest dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -x 'META-INF/MANIFEST.MF' -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}
for aar in "$AAR_DIR"/*.aar "$BUILD"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  rm -rf "${aar%.aar}"; extract "$aar" "${aar%.aar}"   # maven-dependency-plugin can't unpack type aar
done
for jar in "$AAR_DIR"/*/classes.jar "$AAR_DIR"/*/libs/*.jar "$BUILD"/aar-test/*/classes.jar "$BUILD"/aar-test/*/libs/*.jar; do
  [ -f "$jar" ] && extract "$jar" "$BUILD/classes"
done

rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT" "$CONFIG_DIR"

res_args=(-S "$BASEDIR/src/main/res")
# the stand-ins of outside libraries bring their own resources (QMUI's colours, ids and theme)
[ -d "$BASEDIR/stubs/res" ] && res_args+=(-S "$BASEDIR/stubs/res")
asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args+=(-A "$BASEDIR/src/main/assets")
# the common library and the stand-ins read R classes of their own packages
packages=(com.quavimex.common com.vise.xsnow com.qmuiteam.qmui)
for aar in "$AAR_DIR"/*/; do
  aar=${aar%/}
  [ -f "$aar/AndroidManifest.xml" ] || continue
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
  fi
  pkg=$(tr '\n' ' ' < "$aar/AndroidManifest.xml" | grep -o '[[:space:]]package="[^"]*"' | head -1 | sed 's/.*package="\([^"]*\)"/\1/')
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

cat > "$CONFIG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $(stat -c %s "$OUT/resources.ap_") bytes resources.ap_"
