#!/bin/sh
# Runs from Maven (generate-sources). Args: <basedir> <build dir> <capacitor main dir> <framework-res.apk>
# 1. unpack each AAR (copied by maven-dependency-plugin to $T/aar-files) into $T/aar/<name>/
# 2. put every classes.jar / libs/*.jar onto the classpath by extracting into target/classes
# 3. aapt: R.java for app + every library package, and the binary resource apk for Robolectric
# 4. Robolectric's com/android/tools/test_config.properties
set -eu
B=$1; T=$2; CAP=$3; FW=$4
A=$T/aar; CL=$T/classes; GEN=$T/generated-sources/r; AS=$T/merged-assets
mkdir -p "$A" "$CL" "$GEN" "$AS" "$T/test-classes/com/android/tools"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$A/$n"
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  # aapt (v1) does not know the short <id name="x"/> form that newer AARs use
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*/values*' -exec \
    sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$CL" && jar xf "$j" && rm -rf META-INF)
  done
done
# assets: capacitor's native-bridge.js + aar assets + app assets (app wins)
cp -R "$CAP/assets/." "$AS/"
for d in "$A"/*/assets; do [ -d "$d" ] && cp -R "$d/." "$AS/"; done
[ -d "$B/src/main/assets" ] && cp -R "$B/src/main/assets/." "$AS/"
# framework-res.apk from Debian is API 29; androidx.core >= 1.7 declares android:lStar (API 31).
# A one-attribute "android" package (id 0x01, attr at its public id) is added as a second -I.
FWX=$T/framework-extra; mkdir -p "$FWX/res/values"
printf '%s\n' '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FWX/AndroidManifest.xml"
cat > "$FWX/res/values/attrs.xml" <<X
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType">
    <flag name="mediaProjection" value="0x20"/><flag name="camera" value="0x40"/>
    <flag name="microphone" value="0x80"/><flag name="shortService" value="0x800"/>
  </attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
X
aapt package -f -x -M "$FWX/AndroidManifest.xml" -S "$FWX/res" -F "$FWX/framework-extra.apk"
S=""
[ -d "$B/src/main/res" ] && S="-S $B/src/main/res"
S="$S -S $CAP/res"
for d in "$A"/*/res; do [ -d "$d" ] && S="$S -S $d"; done
# R classes for every library package (androidx.viewpager.R is a checked-in source file)
PK=$(for m in "$A"/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m"; done \
     | grep -v '^androidx\.viewpager$' | sort -u | tr '\n' ':')
# (the merged include makes aapt warn "ResTable_typeSpec entry count inconsistent"/"beyond type entryCount": harmless, filtered)
if ! aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -I "$FWX/framework-extra.apk" -I "$FW" $S -A "$AS" \
  --extra-packages "com.getcapacitor.android:${PK%:}" \
  -J "$GEN" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1; then
  grep -v 'entry count inconsistent\|is beyond type entryCount' "$T/aapt.log" >&2; exit 1
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.sydanor.nativeapp
P
