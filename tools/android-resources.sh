#!/usr/bin/env bash
# Unpacks the AARs that the build depends on (their classes go on the class path through target/classes)
# and runs Debian's aapt1 over the app's resources and theirs: R for the app and every library package,
# and the resource apk (with the assets) that Robolectric reads through test_config.properties.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -f "$T/aars/$n/AndroidManifest.xml" ] && continue
  mkdir -p "$T/aars/$n" && unzip -qo "$f" -d "$T/aars/$n"
  for j in "$T/aars/$n/classes.jar" "$T/aars/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$T/aars/$n/res" ]; then
    # aapt2-only forms that aapt1 rejects, rewritten with the same meaning
    find "$T/aars/$n/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' -e 's#<attr format="[^"]+" (name="android:[^"]+")#<attr \1#g' {} +
    find "$T/aars/$n/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
done
rm -rf "$T/classes/META-INF"
# app first, then dependents before their dependencies
order=$(ls "$T/aars" | sort -t- -k1,1 | awk '/^material-/{print "0 " $0; next} /^materialdatetimepicker/{print "1 " $0; next}
  /^preference/{print "2 " $0; next} /^appcompat-[0-9]/{print "3 " $0; next} /^core-[0-9]/{print "9 " $0; next} {print "5 " $0}' | sort | cut -d' ' -f2)
res=(-S src/main/res); pkgs=""
for n in $order; do
  [ -d "$T/aars/$n/res" ] && res+=(-S "$T/aars/$n/res")
  [ -s "$T/aars/$n/R.txt" ] || continue
  p=$(grep -o 'package="[^"]*"' "$T/aars/$n/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p";; esac
done
# apklibs (copied by the pom; their src is a source root): their res, and R for their package
for f in "$T"/apklib-files/*.apklib; do
  [ -f "$f" ] || continue
  d="$T/apklibs/$(basename "$f" .apklib)/"
  [ -f "${d}AndroidManifest.xml" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
  res+=(-S "${d}res"); pkgs="$pkgs:$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.apk" "${assets[@]}" --extra-packages "${pkgs#:}" "${res[@]}"
echo "android_resource_apk=$(cd "$T" && pwd)/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"
