#!/usr/bin/env bash
# Unpacks the libraries copied to target/libs (their classes into target/classes, for javac and
# Robolectric) and builds with Debian's aapt the resource apk and R classes that Robolectric reads.
#   $1 = Capacitor's src/main
set -euo pipefail
CAP=$1 OUT=target/android FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf $OUT; mkdir -p $OUT/gen $OUT/assets $OUT/lstar/res/values $OUT/aapt target/classes
res=(-S src/main/res -S "$CAP/res") packages=()
classes() { unzip -qo "$1" '*.class' -x 'META-INF/*' -d target/classes 2>/dev/null || [ $? = 11 ]; }
for lib in target/libs/*.jar; do classes "$lib"; done
for aar in target/libs/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || classes "$d/classes.jar"
  # Each library's bytecode reads the R class of its own package.
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # aapt (v1) knows <item type="id" name="x"/> but not aapt2's <id name="x"/>.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
done
cp "$CAP/assets/native-bridge.js" $OUT/assets/
cp src/main/AndroidManifest.xml $OUT/
# The API-29 framework knows neither foregroundServiceType="microphone" (API 30), left out of the
# manifest aapt reads, nor android:lStar (API 31, used by androidx.core), given under its real id
# by a tiny second "android" package.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml >$OUT/aapt/AndroidManifest.xml
cat >$OUT/lstar/res/values/attrs.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
echo '<manifest package="android"/>' >$OUT/lstar/AndroidManifest.xml
aapt package -f -x -M $OUT/lstar/AndroidManifest.xml -S $OUT/lstar/res -F $OUT/lstar.apk
# The app's R goes to Capacitor's package: src/main/java's R.java stays the only app.tempo.planner.R.
aapt package -f --auto-add-overlay --no-version-vectors --non-constant-id -M $OUT/aapt/AndroidManifest.xml \
  -I $FRAMEWORK -I $OUT/lstar.apk "${res[@]}" -A $OUT/assets -m -J $OUT/gen -F $OUT/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  2>&1 | grep -v -e 'entry index(1607)' -e 'entry count inconsistent' >&2 || true
[ -f $OUT/resources.ap_ ]
