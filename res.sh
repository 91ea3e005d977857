#!/usr/bin/env bash
# Build step called by Maven (pom.xml): puts each unpacked AAR's classes where javac and Surefire
# see them, compiles all resources with Debian's aapt into target/app.ap_, and tells Robolectric
# where they are.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/r $t/assets $t/classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for f in $t/aar/*.aar; do
  a=${f%.aar}/
  unzip -qo "$f" -d "$a"
  for j in "$a"classes.jar "$a"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'; done
  [ -d "$a"assets ] && cp -r "$a"assets/. $t/assets/
  if [ -d "$a"res ]; then
    # aapt v1 reads ids only as <item type="id">, and knows no android:lStar (API 31).
    find "$a"res -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$a"res)
    pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$a"AndroidManifest.xml | head -1)
  fi
done
cp -r $cap/assets/. $t/assets/
cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/app.ap_ -J $t/r \
  --extra-packages "$pkgs"
rm $t/r/com/priterel/app/R.java
sed -i -E 's/(public static( final)? int )ColorStateListItem_lStar( ?= ?[0-9]+;)/&\n\1ColorStateListItem_android_lStar\3/' \
  $(grep -rl ColorStateListItem_lStar $t/r)
cat > $t/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.priterel.app
P
