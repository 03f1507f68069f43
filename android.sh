#!/usr/bin/env bash
# Run by pom.xml before compiling (argument: the local Maven repository). Fetches the libraries of
# libs.txt without their transitive dependencies (androidx POMs name AARs as jars), unpacks their
# classes into target/classes (":test" ones into target/test-classes), and makes R and the resource
# APK that Robolectric reads with Debian's aapt.
set -euo pipefail
repo=$1 t=$PWD/target
rm -rf "$t/aar" "$t/r" && mkdir -p "$t/aar" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
deps= res= pkgs=
while read -r c; do
  IFS=: read -r g a v x <<<"$c"
  [[ $x == aar* ]] && x=aar || x=jar
  deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$x</type>"
  deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done < libs.txt
echo "<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>" > "$t/libs.xml"
mvn -q -B -f "$t/libs.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve
while read -r c; do
  IFS=: read -r g a v x <<<"$c"
  out=$t/classes; [[ $c == *:test ]] && out=$t/test-classes
  f=$repo/${g//.//}/$a/$v/$a-$v
  if [[ $x == aar* ]]; then
    d=$t/aar/$g.$a; unzip -oq "$f.aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -oq "$j" -d "$out"; done
    if [ -d "$d/res" ]; then
      rm -rf "$d"/res/{values,drawable,color}*-v3[0-9]
      find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
      res+=" -S $d/res"; pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
  else unzip -oq "$f.jar" -d "$out"; fi
done < libs.txt
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" --extra-packages "${pkgs#:}" -F "$t/app.apk"
javac -d "$t/classes" $(find "$t/r" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.melvivia.impcontrol\n' \
  "$t/app.apk" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
