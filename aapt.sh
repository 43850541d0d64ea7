# Makes R.java for the app's packages and each AAR's package, and the resource file that Robolectric reads.
# Run by maven-antrun-plugin in generate-sources, after the AARs are copied to target/aars.
set -e
cd "$(dirname "$0")"; T=target; rm -rf $T/aar-res $T/generated-sources/r; mkdir -p $T/aar-res $T/generated-sources/r $T/classes/com/android/tools
S=""; P="com.mellalix.payment.kit"
for a in $T/aars/*.aar; do n=$(basename $a .aar); d=$T/aar-res/$n; mkdir -p $d
  unzip -q -o $a -d $d 'res/*' AndroidManifest.xml classes.jar 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
  [ -d $d/res ] && { find $d/res -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +; S="$S -S $d/res"; }
  P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S $A -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages "$P"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.almebex.app.lib\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
