#!/bin/sh
# Build step run by Maven at generate-sources (see pom.xml):
#  1. installs Capacitor's Android source from npm (@capacitor/android, version $1);
#  2. puts every unpacked AAR's classes.jar into target/classes, where javac and surefire see it;
#  3. runs Debian's aapt over the AARs', Capacitor's and the app's res/ to make the R classes and
#     the resource apk that Robolectric loads;
#  4. writes Robolectric's test_config.properties.
set -e
VERSION="$1"
T=target
CAP=$T/npm/node_modules/@capacitor/android/capacitor
FW=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$CAP" ]; then
  mkdir -p $T/npm
  npm install --silent --no-audit --no-fund --prefix $T/npm "@capacitor/android@$VERSION"
fi

mkdir -p $T/classes $T/res-work $T/generated-sources/r $T/robolectric-config/com/android/tools
RES_ARGS=""
PKGS=""
for a in $T/aars/*.aar; do
  name=$(basename "$a" .aar)
  d=$T/aars/$name
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    rm -rf "$T/res-work/$name" && cp -r "$d/res" "$T/res-work/$name"
    # aapt 1 takes neither <id name=""/> in values nor the API 31 android:lStar attribute.
    find "$T/res-work/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    RES_ARGS="$RES_ARGS -S $T/res-work/$name"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS:$pkg"
  fi
done
PKGS="${PKGS#:}:com.getcapacitor.android"

rm -rf $T/generated-sources/r/* && mkdir -p $T/aapt
# Debian's framework-res (API 29) lacks the newer foregroundServiceType flags: aapt gets a copy
# without them, while Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f --auto-add-overlay --non-constant-id -m -J $T/generated-sources/r \
  --extra-packages "$PKGS" -I $FW -M $T/aapt/AndroidManifest.xml -A src/main/assets \
  -S src/main/res -S $CAP/src/main/res $RES_ARGS -F $T/app-resources.apk

# The hand-written src/main/java/com/ixvevan/app/R.java stays; res/values/public.xml pins its ids.
GEN=$T/generated-sources/r/com/ixvevan/app/R.java
grep -oE 'int [a-zA-Z_0-9]+ ?= ?0x7f[0-9a-f]+' src/main/java/com/ixvevan/app/R.java | tr -d ' ' | sed 's/int//' | while read -r f; do
  grep -q "int ${f%%=*}=${f#*=};" "$GEN" || { echo "R.java id not in the resource table: $f" >&2; exit 1; }
done
rm "$GEN"

# androidx.core reads ColorStateListItem_android_lStar, whose attribute was dropped above.
CORE=$T/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar $CORE || sed -i \
  's/\(public static int ColorStateListItem_lStar=\)\([0-9]*\);/&\n        public static int ColorStateListItem_android_lStar=\2;/' $CORE

cat > $T/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/app-resources.apk
android_custom_package=com.ixvevan.app
PROPS
