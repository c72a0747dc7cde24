#!/usr/bin/env bash
# Bouwstap (Maven, generate-sources): haalt classes.jar en res/ uit de AAR's in target/aars, linkt res/
# van de app en de AAR's met Debian's aapt tot target/resources.ap_, maakt R voor elk pakket en
# schrijft de configuratie waarmee Robolectric de app leest.
set -euo pipefail
cd "$(dirname "$0")"
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $fw ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # aapt v1 kent <id name=.../> niet, en android:lStar ontbreekt in Debian's framework-res
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $fw \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.ap_
# androidx.core leest ColorStateListItem_android_lStar: geef het de plek van ColorStateListItem_lStar
find $t/r -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int )ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1ColorStateListItem_android_lStar=\3;/' {} +
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=nl.talrolor.screenmate
EOF
