#!/bin/sh
# Run by Maven (generate-sources): Debian's aapt makes R for the app and every AAR, and the resource
# apk with the assets; the AARs' classes go onto Maven's class paths; Robolectric gets its config.
set -e
T=target
rm -rf $T/aar-x $T/assets
mkdir -p $T/aar-x $T/assets $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=""
pkgs=""
for a in $T/aar/*.aar; do
    d=$T/aar-x/$(basename $a .aar)
    unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
    if [ -d $d/res ]; then
        # aapt v1 rejects <id name="x"/> in values
        find $d/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
        res="$res -S $d/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
for a in $T/aar-test/*.aar; do
    unzip -qo $a classes.jar -d $T/aar-x/test
    unzip -qo $T/aar-x/test/classes.jar -d $T/test-classes -x 'META-INF/*'
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets
mkdir $T/assets/model-en-us
(cd /usr/share/pocketsphinx/model/en-us && cp -r en-us en-us.lm.bin cmudict-en-us.dict "$OLDPWD/$T/assets/model-en-us")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} \
    -J $T/generated-sources/r -A $T/assets -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" telmerio.developer.mediatranslationfree \
    > $T/test-classes/com/android/tools/test_config.properties
