#!/usr/bin/env bash
# Android steps of the Maven build (run by exec-maven-plugin in generate-sources):
# lays out the sources to compile (src/main/java less the list given, excluded-sources.txt by default), unpacks the AARs'
# classes, links the resources with Debian's aapt into R classes and target/resources.ap_, and
# writes the file through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: every file under src/main/java that excluded-sources.txt does not name.
rm -rf "$T/included-sources"
mkdir -p "$T/included-sources"
excluded=$(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "${2:-excluded-sources.txt}" 2>/dev/null || true)
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||') | sort |
  grep -vxF -f <(printf '%s\n' "$excluded" | sed 's|^src/main/java/||' | sed '/^$/d'; echo '//none//') |
  while read -r f; do
    mkdir -p "$T/included-sources/$(dirname "$f")"
    ln -s "$PWD/src/main/java/$f" "$T/included-sources/$f"
  done

# 2. AARs: classes into the class output (tests' AARs into the test output), resources to aapt.
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-unpacked"
res_args=()
packages=(io.vallavo.engine)
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  out="$T/classes"
  case "$aar" in "$T"/test-aars/*) out="$T/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  case "$aar" in "$T"/test-aars/*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 3. R for the app, the engine and every AAR package, and the linked resources.
mkdir -p "$T/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 4. Where Robolectric finds the manifest, resources and assets.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=io.vallavo.companion
EOF
