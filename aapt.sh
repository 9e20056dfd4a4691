#!/bin/bash
# Unpacks each aar that Maven copied to target/aar, puts its classes into target/classes, and
# runs aapt over the app's res and every aar's res: R classes in target/r, resources in app.ap_.
set -e
cd target
mkdir -p classes r
res=(-S ../src/main/res)
pkgs=
for a in aar/*.aar; do
    d=${a%.aar}
    mkdir -p $d
    (cd $d && jar xf ../${a#aar/})
    (cd classes && jar xf ../$d/classes.jar && rm -rf META-INF)
    [ -d $d/res ] && res+=(-S $d/res)
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J r -F app.ap_
