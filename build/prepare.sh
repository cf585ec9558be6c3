#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# runs Debian's aapt on the app's and the libraries' resources (R classes and target/resources.ap_)
# and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# The app's sources, less those not yet in the build (the arguments: globs under src/main/java).
rm -rf $T/app-src && mkdir -p $T/app-src && cp -r src/main/java/. $T/app-src/
for glob in "$@"; do (cd $T/app-src && rm -rf $glob); done

# Unpack each AAR once: its classes into the class folder of its scope, its res/ kept for aapt.
unpack() { # scope folder, class folder
  local aar
  mkdir -p "$2"
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    local dir=$T/aar/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
      for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$2"; done
      if [ -d "$dir/res" ]; then
        # What aapt v1 rejects in these libraries' res/
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name=#<item type="id" name=#g' \
          -e 's#(<attr name="android:[A-Za-z]+")[[:space:]]+format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      fi
      touch "$dir/.done"
    fi
  done
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes

# aapt: the app's resources with those of the main AARs; their R classes via --extra-packages.
args=(); pkgs=()
for aar in $T/aars/main/*/*.aar; do
  [ -e "$aar" ] || continue
  dir=$T/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
mkdir -p $T/generated-sources/aapt
res=(); [ -d src/main/res ] && res=(-S src/main/res)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  "${res[@]}" "${args[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/aapt -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=it.syreren.android.smychat
PROPS
