#!/bin/sh
# Links the app's, Capacitor's ($1) and the AARs' resources into target/app.apk with Debian's aapt,
# writes the libraries' R classes into target/r and puts each AAR's classes.jar into target/classes
# (Maven puts no AAR on a class path). The app's own R is the committed R.java.
set -e
cd target
mkdir -p classes
res="-S ../src/main/res -S $1/res"
packages=""
for aar in aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # Debian's aapt wants <item type="id"> where newer AARs write <id>.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
rm -rf r && mkdir r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -A "$1/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F app.apk -m -J r \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
