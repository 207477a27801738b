#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, runs aapt to make the R classes and the
# resources file that Robolectric reads, and makes the stand-in server's certificate, trust store and
# hosts file. Argument: Maven's target folder.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets"
for aar in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
done
for aar in "$target"/aar-test-files/*.aar; do
    unzip -qo -p "$aar" classes.jar > "$target/test-jar.jar"
    unzip -qo "$target/test-jar.jar" -d "$target/test-classes" -x 'META-INF/*'
done

res_args=()
packages=()
for dir in "$target"/aar/*/; do
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenraro.radioapp.Kenya
EOF

# The two https hosts of the code point at this machine, where stubs/java/stubserver serves them.
tls="$target/stub-tls"
if [ ! -f "$tls/trust.jks" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stations.example \
        -ext SAN=dns:stations.example,dns:storage.example -keystore "$tls/server.p12" -storetype PKCS12 \
        -storepass changeit -noprompt
    keytool -exportcert -alias stub -keystore "$tls/server.p12" -storepass changeit -rfc -file "$tls/stub.crt"
    keytool -importcert -noprompt -alias stub -file "$tls/stub.crt" -keystore "$tls/trust.jks" \
        -storetype JKS -storepass changeit
    printf '127.0.0.1 stations.example storage.example localhost\n' > "$tls/hosts"
fi
