set -e
# aapt2 (Debian package aapt): unlike aapt v1 it keeps the attr ids pinned in res/values/public.xml
# (ThemeAttributes' numeric ids, type 0x04). framework-res.apk predates foregroundServiceType
# "microphone", which aapt2 (unlike aapt v1) rejects, so the linked copy of the manifest drops
# that attribute; test_config hands Robolectric the manifest file itself.
T=${1:-$PWD/target}
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/flat
rm -f $T/flat/*.zip
libs=""; pkgs=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/flat/lib-$(basename "$d").zip"
    libs="$libs -R $T/flat/lib-$(basename "$d").zip"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/flat/AndroidManifest.xml
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest $T/flat/AndroidManifest.xml --java $T/generated-sources/r --auto-add-overlay \
  --extra-packages "${pkgs#:}" $libs -R $T/flat/app.zip
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zenrelix.callrecorder\n' "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
