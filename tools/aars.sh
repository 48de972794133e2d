#!/bin/bash
# Called by maven-antrun-plugin in generate-sources (see pom.xml).
#   aars.sh MAIN_AARS TEST_AARS CLASSES_DIR TEST_CLASSES_DIR R_SRC_DIR RES_OUT FRAMEWORK_RES_APK APP_MAIN
# APP_MAIN is src/main: its res/ is linked with the AARs' and its AndroidManifest.xml is the app's.
# 1. unzips every AAR copied by maven-dependency-plugin into a folder of its own;
# 2. merges the classes.jar (and libs/*.jar) of the main AARs into target/classes and those
#    of the test-only AARs into target/test-classes, where kotlinc, javac and surefire look;
# 3. links all AAR resources with Debian's aapt2 against Debian's framework-res.apk (API 29;
#    aapt2 2.19 cannot read android-all 15's resources.arsc), which writes
#    R.java for every library package (same ids everywhere) and target/res/resources.ap_
#    (Robolectric loads it through test_config.properties).
set -euo pipefail
main=$1 test=$2 classes=$3 tclasses=$4 rsrc=$5 resout=$6 frameworkres=$7 app=$8
mkdir -p "$classes" "$tclasses" "$rsrc" "$resout"

unpack() {  # $1 = x.aar -> folder x/
  local d="${1%.aar}"
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$1" -d "$d" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true
}
merge() {   # $1 = folder of an unpacked AAR, $2 = destination
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || [ $? -eq 11 ]   # 11: nothing to exclude
  done
  return 0
}

for f in "$main"/*.aar; do unpack "$f"; done
for f in "$test"/*.aar; do
  b=$(basename "$f")
  if [ -f "$main/$b" ]; then rm -f "$f"; else unpack "$f"; fi   # test dir also gets the main AARs
done

# Kotlin reads META-INF/<module>.kotlin_module to find top-level functions: two AARs with the
# same module name would shadow each other once merged into one folder.
dups=$(for j in "$main"/*/classes.jar "$test"/*/classes.jar; do unzip -Z1 "$j" 2>/dev/null | grep '\.kotlin_module$' || true; done | sort | uniq -d)
[ -n "$dups" ] && echo "WARNING: duplicate kotlin_module names: $dups" >&2

for d in "$main"/*/; do merge "$d" "$classes"; done
for d in "$test"/*/; do merge "$d" "$tclasses"; done

# ---- resources and R classes ----
rm -rf "$rsrc"/* "$resout/compiled"; mkdir -p "$resout/compiled"
pkgs=()
flats=()
for d in "$main"/*/ "$test"/*/; do
  n=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$d/R.txt" ] && [ -n "$p" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # android:lStar (API 31) is unknown to the API 29 framework-res.apk: drop the lines that name it
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/android:lStar/d'

    aapt2 compile --dir "$d/res" -o "$resout/compiled/$n.zip"
    flats+=(-R "$resout/compiled/$n.zip")
  fi
done
aapt2 compile --dir "$app/res" -o "$resout/compiled/app.zip"
flats+=(-R "$resout/compiled/app.zip")
# poor man's manifest merger: the <activity> elements of the test-only AARs (ui-test-manifest declares
# androidx.activity.ComponentActivity, which createComposeRule/createAndroidComposeRule launch through
# ActivityScenario; Robolectric only resolves activities that the merged manifest names)
activities=$(for m in "$test"/*/AndroidManifest.xml; do
  [ -f "$m" ] && python3 -c 'import re,sys; print("\n".join(re.findall(r"<activity\b[^>]*?/>|<activity\b.*?</activity>", open(sys.argv[1]).read(), re.S)))' "$m"
done || true)
ACTIVITIES="$activities" python3 -c 'import os,sys; m=open(sys.argv[1]).read(); open(sys.argv[2],"w").write(m.replace("</application>", os.environ["ACTIVITIES"]+"\n  </application>"))' \
  "$app/AndroidManifest.xml" "$resout/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
# the API 29 framework-res.apk does not know foregroundServiceType="remoteMessaging" (API 34): aapt2 links
# a copy without it; Robolectric reads the full manifest (test_config.properties)
sed 's/android:foregroundServiceType="[^"]*"//' "$resout/AndroidManifest.xml" > "$resout/AndroidManifest.link.xml"
aapt2 link -I "$frameworkres" --manifest "$resout/AndroidManifest.link.xml" -o "$resout/resources.ap_" \
  --java "$rsrc" --extra-packages "$extra" --auto-add-overlay --no-version-vectors "${flats[@]}"
echo "aars.sh: $(ls -d "$main"/*/ | wc -l) main AARs, $(ls -d "$test"/*/ 2>/dev/null | wc -l) test AARs, R for ${#pkgs[@]} packages"
