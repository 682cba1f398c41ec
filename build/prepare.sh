#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs, makes R and the resources package
# with aapt, compiles native-lib with gcc and makes the game database libfiku.so from its SQL.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native $t/lib

# AAR classes go on the class path (androidx.test ones on the tests' only); their res are linked below.
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  case $(basename "$a") in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
pkgs+=(androidx.core)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}" | tr ' ' ':')" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_

# Compiled here: src/main/java holds a partial androidx/core/R.java that the build leaves out.
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name R.java)

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.galtator.kifu
PROPS

jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o $t/native/libnative-lib.so src/main/cpp/native-lib.c

rm -f $t/lib/libfiku.so && sqlite3 $t/lib/libfiku.so < src/main/sql/libfiku.sql
