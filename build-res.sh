#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources). Maven puts no AAR on a class
# path, so this unpacks the AARs that dependency:copy-dependencies left in target/aars (their
# classes into target/classes, androidx.test's into target/test-classes), then runs Debian's aapt
# over the app's res and theirs: R classes into target/generated-sources/r, the resources APK
# into target/resources.ap_, and the file that tells Robolectric where both are. It also makes the
# self-signed key of the API server stand-in (stubs/), for localhost and 127.0.0.1.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=()
PKGS=()
for a in "$T"/aars/*.aar; do
    n=$(basename "$a" .aar)
    d=$T/aar/$n
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    out=$T/classes
    case $n in androidx.test*) out=$T/test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qo "$j" -d "$out" || [ $? = 11 ]
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ua.cyvetra.sweet.maxnet_ott
PROPS
mkdir -p "$T/stub"
[ -f "$T/stub/keystore.p12" ] || keytool -genkeypair -noprompt -alias apistub -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=localhost -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
    -keystore "$T/stub/keystore.p12" -storepass changeit -keypass changeit
