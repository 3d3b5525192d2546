#!/usr/bin/env bash
# Build step (run by Maven in generate-sources, with the local repository as its argument): fetches
# the androidx AARs and unpacks them onto the class path (target/classes), makes the resource apk and
# the R classes of the app and of every library with Debian's aapt, and writes the test config that
# Robolectric reads.
set -eu
cd "$(dirname "$0")/.."
# Maven puts no AAR on a class path and the androidx POMs don't resolve transitively: a POM made
# here copies the fixed list in tools/androidx.txt ("group:artifact:version[:jar]") into target/aar.
if [ ! -d target/aar ]; then
  mkdir -p target/androidx
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>androidx</artifactId><version>1</version>'
    echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
    echo '<configuration><outputDirectory>../aar</outputDirectory><artifactItems>'
    while IFS=: read -r group artifact version type; do
      echo "<artifactItem><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>${type:-aar}</type></artifactItem>"
    done < tools/androidx.txt
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } > target/androidx/pom.xml
  mvn -q -B -Dmaven.repo.local="$1" -f target/androidx/pom.xml dependency:copy
fi
top=$PWD
out=target/classes
mkdir -p "$out" target/aar-res target/generated-sources/r "$out/com/android/tools"
packages=()
resources=()
for file in target/aar/*; do
  name=$(basename "$file")
  case "$name" in
    *.jar) [ -e "target/aar-res/$name.done" ] || unzip -qo "$file" -d "$out" ;;
    *.aar)
      dir=target/aar-res/${name%.aar}
      if [ ! -e "target/aar-res/$name.done" ]; then
        rm -rf "$dir" && unzip -qo "$file" -d "$dir"
        unzip -qo "$dir/classes.jar" -d "$out"
        for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && unzip -qo "$lib" -d "$out"; done
        # aapt v1 refuses <id name="x"/> and the API 31 attribute android:lStar in library res.
        if [ -d "$dir/res" ]; then
          grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
          grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d'
        fi
      fi
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
      [ -d "$dir/res" ] && resources+=(-S "$dir/res")
      ;;
  esac
  touch "target/aar-res/$name.done"
done
extra=$(IFS=:; echo "${packages[*]}")
# android:dataExtractionRules is API 31, newer than the API 29 framework-res that aapt links against.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M target/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages "$extra" -F target/resources.ap_
cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
PROPS
