#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources: the npm packages,
# the game server's zip and stamp, the aars' classes, aapt's resource apk and R sources,
# Robolectric's test config and the JNI libraries.
set -euo pipefail
java_home=$1
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
[ -d stubs/nodejs-project/node_modules ] || (cd stubs/nodejs-project && npm ci --no-audit --no-fund)

rm -rf $t/assets && mkdir -p $t/assets $t/classes $t/generated-sources/r $t/native
cp -r src/main/assets/. $cap/assets/. $t/assets/
(cd stubs/nodejs-project && zip -qr ../../$t/assets/nodejs-project.zip .)
sha256sum $t/assets/nodejs-project.zip | cut -d' ' -f1 > $t/assets/nodejs-project.stamp

res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $t/classes; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    # Debian's aapt rejects <id name="x"/>
    find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S $d/res)
  fi
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  # androidx.viewpager's R is committed
  [ "$p" = androidx.viewpager ] || pkgs+=:$p
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs \
  -J $t/generated-sources/r -F $t/resources.ap_
# the committed com.fenbevia.app.R stays: public.xml pins its ids
rm $t/generated-sources/r/com/fenbevia/app/R.java

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.fenbevia.app
CONF

g++ -shared -fPIC -O2 -Wl,-soname,libnode.so -o $t/native/libnode.so stubs/libnode/node.cpp
g++ -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o $t/native/libnative-lib.so \
  src/main/cpp/native-lib.cpp -L$t/native -lnode -Wl,-rpath,'$ORIGIN'
