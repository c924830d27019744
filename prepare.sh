#!/bin/sh
# Fetches the Android libraries of libs.txt (AARs included) and merges their classes into target/android/android-libs.jar,
# then compiles the app's and the libraries' resources with Debian's aapt into R classes (target/android/gen) and
# target/android/resources.ap_, which Robolectric loads. Run it before mvn: the pom names that jar.
set -e
cd "$(dirname "$0")"
T=$PWD/target/android
rm -rf "$T"
mkdir -p "$T/classes" "$T/gen"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  sed -E 's#(.+):(.+):(.+):(.+)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#' libs.txt
  echo '</dependencies></project>'
} > "$T/pom.xml"
mvn -q -B -f "$T/pom.xml" dependency:copy-dependencies -DoutputDirectory="$T/lib"
res= pkgs=
for f in "$T"/lib/*; do
  case $f in
  *.aar)
    d=${f%.aar}
    unzip -q "$f" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -q -o "$d/classes.jar" -d "$T/classes"
    if [ -d "$d/res" ]; then
      # Debian's aapt is aapt 1: it needs the ids declared as items, no format on framework attributes, no forward @id
      [ ! -f "$d/res/values/values.xml" ] || sed -i -e 's#<id name=#<item type="id" name=#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$d/res/values/values.xml"
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res="$res -S $d/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi;;
  *) unzip -q -o "$f" -d "$T/classes";;
  esac
done
rm -f "$T"/classes/META-INF/*.SF "$T"/classes/META-INF/*.RSA "$T"/classes/META-INF/*.DSA
jar cf "$T/android-libs.jar" -C "$T/classes" .
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" --extra-packages "${pkgs#:}" -F "$T/resources.ap_"
