#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) from the project base dir.
#  1. unpacks every AAR Maven resolved (lists written by dependency:build-classpath),
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (compile-scope AARs)
#     or target/test-classes (test-only AARs such as androidx.test:monitor),
#  3. runs aapt over src/main/res + every AAR's res/ -> target/android/resources.ap_ and R.java
#     for the app package and every library package (--extra-packages),
#  4. writes com/android/tools/test_config.properties for Robolectric onto the test class path.
set -euo pipefail
T=${1:-target}
APP_PACKAGE=${2:?app package}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "ERROR: aapt not found; apt-get install aapt android-framework-res unzip (see .ci/run)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "ERROR: $FRAMEWORK_RES missing; apt-get install android-framework-res (see .ci/run)" >&2; exit 1; }

OUT=$T/android
AARS=$OUT/aars
GEN=$T/generated-sources/android
rm -rf "$AARS" "$GEN" "$OUT/assets"
mkdir -p "$AARS" "$GEN" "$OUT/assets" "$T/classes" "$T/test-classes/com/android/tools" "$T/tmp"

# dependency:build-classpath writes ':'-separated paths (empty file if none)
read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t MAIN_AARS < <(read_list "$T/android-aars-compile.txt")
mapfile -t ALL_AARS < <(read_list "$T/android-aars-test.txt")

res_args=(-S src/main/res)
extra_pkgs=()
for aar in "${ALL_AARS[@]}"; do
  name=$(basename "$aar" .aar)
  dir=$AARS/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  dest=$T/test-classes
  for m in "${MAIN_AARS[@]}"; do [ "$m" = "$aar" ] && dest=$T/classes && break; done
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  [ "$dest" = "$T/classes" ] || continue          # test-only AARs: classes only
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$OUT/assets/"; fi
  # an R class is only needed for libraries whose code references resources (non-empty R.txt)
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && extra_pkgs+=("$pkg")
  fi
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$OUT/assets/"; fi

extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)
# No --non-constant-id: final ids let app code use switch (R.id.x); library classes.jar read R fields
# with getstatic, so final constants work for them too.
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" \
  -A "$OUT/assets" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  -F "$OUT/resources.ap_"

ABS=$(cd "$T" && pwd)
BASE=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$ABS/android/resources.ap_
android_merged_assets=$ABS/android/assets
android_custom_package=$APP_PACKAGE
PROPS
echo "android-resources: ${#ALL_AARS[@]} AARs, $(( ${#res_args[@]} / 2 - 1 )) with res/, R for $APP_PACKAGE${extra:+:$extra}"
