#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes where an APK would hold them
# (target/classes; androidx.test's on the test side), and generates with Debian's aapt the R
# classes of every package whose R the code imports and the resource apk that Robolectric
# loads (named in com/android/tools/test_config.properties).
# Called by pom.xml: aapt.sh <framework-res.apk> <aar-dir> <target-dir>
set -euo pipefail
framework=$1 aars=$2 target=$3
root=$(cd "$(dirname "$0")/.." && pwd)
main=$root/src/main

res=(-S "$main/res")
packages=com.welrerel.omadm:com.welrerel.omadm.sony:com.android.quavarel
unpack() { # <aar> <classes-dir>
  local dir=${1%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$1")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF); fi
    # aapt2's <id name=".."/> is <item type="id" name=".."/> to this aapt
    if [ -d "$dir/res" ]; then find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +; fi
  fi
}
for aar in "$aars"/test/*.aar; do unpack "$aar" "$target/test-classes"; done
for aar in "$aars"/*.aar; do
  unpack "$aar" "$target/classes"
  dir=${aar%.aar}
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -n "$package" ]; then packages+=":$package"; fi
done

# Assets: the app's own, and the certificate the Sony silent install reads, which the build
# makes here as a self-signed placeholder (not the real one).
assets=$target/assets
mkdir -p "$assets"
if [ -d "$main/assets" ]; then cp -r "$main/assets/." "$assets/"; fi
cert=$assets/mdm_silent_install_welrerel.cer
if [ ! -f "$cert" ]; then
  rm -f "$target/placeholder.p12"
  keytool -genkeypair -alias placeholder -keyalg RSA -dname CN=placeholder -validity 3650 -storetype PKCS12 \
    -keystore "$target/placeholder.p12" -storepass placeholder >/dev/null 2>&1
  keytool -exportcert -alias placeholder -keystore "$target/placeholder.p12" -storepass placeholder -file "$cert" >/dev/null 2>&1
fi

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" "${res[@]}" -A "$assets" \
  -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.welrerel.mobileit
PROPS
