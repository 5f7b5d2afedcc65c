#!/usr/bin/env bash
# Android's build step for Maven (generate-sources): puts the AARs' classes on the class paths, links
# the libraries', Capacitor's and the app's resources with Debian's aapt2 into target/resources.ap_
# (library R classes in target/generated-sources/r), and tells Robolectric where they are.
# The app keeps its own R.java: its resources get the ids written there.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
[ -d "$capacitor" ] || npm ci --no-audit --no-fund
rm -rf "$t/aar" "$t/flat" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/flat" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
packages=com.getcapacitor.android
resources=()
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  classes=$t/classes
  case "$aar" in "$t"/test-aars/*) classes=$t/test-classes;; esac
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ "$classes" = "$t/classes" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
    resources+=(-R "$t/flat/$name.zip")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt2 compile --dir "$capacitor/res" -o "$t/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
cp -r "$capacitor/assets/." src/main/assets/. "$t/assets/"

# Stable ids from R.java: "public static int name = id;" under "class type".
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); id = $6; sub(";", "", id)
       printf "com.dalvavo.runcoach:%s/%s = 0x%08x\n", type, name, id }' \
  src/main/java/com/dalvavo/runcoach/R.java > "$t/stable-ids.txt"

aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${resources[@]}" -R "$t/flat/capacitor.zip" -R "$t/flat/app.zip" -A "$t/assets" \
  --stable-ids "$t/stable-ids.txt" --java "$t/generated-sources/r" --extra-packages "$packages" \
  -o "$t/resources.ap_"
rm "$t/generated-sources/r/com/dalvavo/runcoach/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.dalvavo.runcoach
EOF
