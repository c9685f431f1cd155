#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar (classes into
# target/classes), writes the frequency arrays, and runs aapt once over the app's and the AARs'
# resources for the R classes (target/r) and the resource APK that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes r res/values
res="-S ../src/main/res -S res"
packages=""
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done

# The bar is logarithmic, 1001 positions from 1 Hz to 22000 Hz: freqFromProgress holds one
# frequency a position, progressFromFreq one position a frequency (index = frequency - 1).
awk 'BEGIN {
  print "<resources>\n<integer-array name=\"freqFromProgress\">"
  for (p = 0; p <= 1000; p++) printf "<item>%d</item>\n", int(exp(p / 1000 * log(22000)) + 0.5)
  print "</integer-array>\n<integer-array name=\"progressFromFreq\">"
  for (f = 1; f <= 22000; f++) printf "<item>%d</item>\n", int(1000 * log(f) / log(22000) + 0.5)
  print "</integer-array>\n</resources>"
}' > res/values/arrays.xml

aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
  -M ../src/main/AndroidManifest.xml $res -I /usr/share/android-framework-res/framework-res.apk \
  -J r -F resources.apk
