#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that copy-dependencies left in aars/, puts their classes
# where javac and surefire see them, and makes R and the resources package with Debian's aapt.
set -euo pipefail
base=$(cd .. && pwd)
rm -rf aar generated-sources/r
mkdir -p aar generated-sources/r classes test-classes/com/android/tools
res=(-S "$base/src/main/res")
for a in $(find aars -name '*.aar' | sort); do
  d=aar/$(echo "${a%.aar}" | tr / _)
  unzip -qo "$a" -d "$d"
  # androidx.test comes with Robolectric and belongs to the tests alone.
  case "$a" in aars/androidx/test/*) out=test-classes ;; *) out=classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m -J generated-sources/r -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview \
  -I /usr/share/android-framework-res/framework-res.apk -F shopping.ap_
# Robolectric finds the app's manifest and resources through this file.
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/shopping.ap_
android_custom_package=com.evtavel.family.shopping
PROPS
