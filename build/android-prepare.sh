#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (arguments: project folder, build folder). Run by maven-antrun-plugin in generate-sources, right after
# maven-dependency-plugin:copy-dependencies has copied every AAR dependency into
# target/aars/{main,test}/<groupId path>/<artifactId>/<version>/<artifactId>-<version>.aar   (main = compile+runtime scope,
# test = test-only AARs such as androidx.test:monitor).
#  1. unzips each AAR (cached in target/aars-x) and its classes.jar (+ libs/*.jar) into target/aar-classes (main) or
#     target/aar-test-classes (test). NOT into target/classes: kotlinc cannot resolve nested classes that sit in its
#     own output directory. META-INF/*.kotlin_module files are kept under unique names (kotlinc needs them to see
#     top-level / extension functions, e.g. core-ktx).
#  2. patches the aapt2-only constructs found in AAR resources so that aapt (v1) accepts them;
#  3. runs aapt against the API 29 framework over app res + all AAR res -> R.java for the app and every library package
#     (target/generated-sources/r) and a resource apk (target/android/resources.ap_);
#  4. writes com/android/tools/test_config.properties (target/generated-test-resources/android) for Robolectric.
set -euo pipefail
B=$(cd "${1:-.}" && pwd)
T=$(mkdir -p "${2:-$B/target}" && cd "${2:-$B/target}" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
OUT=$T/android
TCP=$T/generated-test-resources/android
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$GEN" "$OUT" "$TCP" "$T/aar-classes" "$T/aar-test-classes"
mkdir -p "$GEN" "$OUT" "$TCP/com/android/tools" "$T/aar-classes" "$T/aar-test-classes"

# 1. unzip the AARs of this build (the list comes from target/aars, which is removed at the end so that a changed
#    version never leaves a stale AAR behind)
declare -A DIRS=([main]="" [test]="")
for scope in main test; do
  [ -d "$T/aars/$scope" ] || continue
  for a in $(cd "$T/aars/$scope" && find . -name '*.aar' | sed 's#^\./##' | sort); do
    x="$T/aars-x/$scope/$(dirname "$a")"
    if [ ! -f "$x/.unpacked" ] || [ "$T/aars/$scope/$a" -nt "$x/.unpacked" ]; then
      rm -rf "$x"; mkdir -p "$x"; unzip -qo "$T/aars/$scope/$a" -d "$x"; touch "$x/.unpacked"
      # 2. aapt (v1) rejects three things that AGP/aapt2-built AARs contain:
      #   <id name="x"/>                               -> <item type="id" name="x"/>
      #   <attr format="float" name="android:alpha"/>  -> <attr name="android:alpha"/>   (re-declared framework attr)
      #   "@id/x" forward reference to an id declared later in the same file -> "@+id/x"
      if [ -d "$x/res" ]; then
        find "$x/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
          s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
          s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
          s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
          s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
        find "$x/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
      fi
    fi
    DIRS[$scope]+="$x "
  done
done

extract_classes() { # $1 = unpacked aar dir, $2 = destination class dir
  local d=$1 dest=$2 key j tmp m
  key=$(echo "${d#$T/aars-x/*/}" | tr '/' '_')
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$dest" -x 'META-INF/*'
    tmp=$(mktemp -d)
    if unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$tmp" 2>/dev/null; then
      mkdir -p "$dest/META-INF"
      for m in "$tmp"/META-INF/*.kotlin_module; do cp "$m" "$dest/META-INF/${key}_$(basename "$m")"; done
    fi
    rm -rf "$tmp"
  done
}
for d in ${DIRS[main]}; do extract_classes "$d" "$T/aar-classes"; done
for d in ${DIRS[test]}; do extract_classes "$d" "$T/aar-test-classes"; done

# 3. aapt
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(pkg_of "$B/src/main/AndroidManifest.xml")
RES_ARGS=(-S "$B/src/main/res")   # first -S wins on conflicts: app, then libraries
PKGS=()
for d in ${DIRS[main]}; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res"); PKGS+=("$(pkg_of "$d/AndroidManifest.xml")")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" -J "$GEN" -F "$OUT/resources.ap_"

# 4. Robolectric build-system API (what AGP writes for unit tests; read by org.robolectric.internal.DefaultManifestFactory)
cat > "$TCP/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
rm -rf "$T/aars"
echo "android-prepare: $(echo ${DIRS[main]} | wc -w) main AARs ($(echo "$EXTRA" | tr : '\n' | wc -l) with res), $(echo ${DIRS[test]} | wc -w) test AARs, $(find "$GEN" -name R.java | wc -l) R.java, apk $(stat -c %s "$OUT/resources.ap_") bytes"
