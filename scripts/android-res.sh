#!/usr/bin/env bash
# Run by Maven in the initialize phase, after the AARs were copied to target/aar: unpacks each AAR's classes
# onto the class path (Robolectric's test-only ones onto the test class path), compiles src/main/res with the
# AARs' res into target/resources.ap_ and the libraries' R classes with Debian's aapt, and tells Robolectric
# where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/generated-sources/r $t/classes $t/test-classes
mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar-x/$n
  unzip -qo "$a" -d "$d"
  case $n in monitor-*|espresso-idling-resource-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=.../> nor the android:lStar attribute that API 29 lacks
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# API 29's framework has no android:dataExtractionRules (API 31): aapt links the manifest without it
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R is the hand-written src/main/java/com/personal/khata/R.java
rm $t/generated-sources/r/com/personal/khata/R.java
rm -rf $t/aar
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.personal.khata
PROPS
