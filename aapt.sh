#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes beside ours, and links all resources with aapt into R.java
# (for the app's package, every other R package the code imports, and each AAR's package) and an .ap_ for Robolectric.
set -e
aars=target/aars classes=target/classes gen=target/generated-sources/r
APP_R="app.common.library.ui.res org.belrito.android.common org.belrito.app.common org.belrito.app.core org.belrito.app.res org.belrito.app.ui org.belrito.calling.library org.belrito.calls.res org.belrito.calls.ui org.belrito.common.ui"
S= P=$(echo $APP_R | tr ' ' ':')
for a in $aars/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $classes -x 'META-INF/*'
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $classes -x 'META-INF/*'; done
  [ -f $d/res/values/values.xml ] && sed -i -E 's#<id name=("[^"]*")/>#<item type="id" name=\1/>#g' $d/res/values/values.xml
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
mkdir -p $gen target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/resources.ap_ --extra-packages $P
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ca.bell.btcmobile\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
for a in $aars/test/*.aar; do d=${a%.aar}; mkdir -p $d; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d target/test-classes -x 'META-INF/*'; done
