#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the aars that target/aar holds, links the app's and
# their resources with Debian's aapt into target/resources.ap_, writes the libraries' R classes to
# target/generated-sources/r, and tells Robolectric where the resources and manifest are.
set -eu
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res= pkgs=
for f in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    # Robolectric's own aars belong to the tests alone.
    case $f in */monitor-*|*/espresso-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    unzip -q -o "$d/classes.jar" -d $classes
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if [ -d "$d/res" ]; then
        # aapt 10 knows <id name="…"/> only as <item type="id" name="…"/>.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J $t/generated-sources/r -F $t/resources.ap_
# These two R classes are the project's own sources (src/main/java).
rm $t/generated-sources/r/com/example/appui/R.java $t/generated-sources/r/androidx/fragment/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.appui
EOF
