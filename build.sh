#!/usr/bin/env bash
# Maven's validate phase: fetches this flat list of libraries (no transitive resolution), unpacks
# their classes into target/classes, and makes R and target/res.apk with aapt.
set -euo pipefail
T=target; mkdir -p $T/deps $T/classes $T/aar $T/gen
LIBS="
activity 1.13.0 activity activity-compose activity-ktx
annotation 1.4.1 annotation-experimental
annotation 1.9.1 annotation-jvm.jar
arch.core 2.2.0 core-common.jar core-runtime
autofill 1.0.0 autofill
collection 1.5.0 collection-jvm.jar
compose.animation 1.12.1 animation-android animation-core-android
compose.foundation 1.12.1 foundation-android foundation-layout-android
compose.material 1.12.1 material-ripple-android
compose.material3 1.4.0 material3-android
compose.runtime 1.12.1 runtime-android runtime-annotation-android runtime-retain-android runtime-saveable-android
compose.ui 1.12.1 ui-android ui-geometry-android ui-graphics-android ui-test-android ui-test-junit4-android ui-text-android ui-unit-android ui-util-android
concurrent 1.2.0 concurrent-futures.jar
core 1.18.0 core core-ktx
core 1.0.0 core-viewtree
customview 1.0.0 customview-poolingcontainer
emoji2 1.4.0 emoji2
graphics 1.0.1 graphics-path
interpolator 1.0.0 interpolator
lifecycle 2.9.4 lifecycle-common-jvm.jar lifecycle-livedata-core lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate-android
navigationevent 1.0.0 navigationevent-android navigationevent-compose-android
profileinstaller 1.4.0 profileinstaller
savedstate 1.3.3 savedstate-android savedstate-compose-android savedstate-ktx
startup 1.1.1 startup-runtime
test 1.7.0 core runner
test 1.8.0 monitor
test.espresso 3.7.0 espresso-core espresso-idling-resource
test.ext 1.3.0 junit
test.services 1.6.0 storage
tracing 1.2.0 tracing
versionedparcelable 1.1.1 versionedparcelable
window 1.5.0 window window-core-jvm.jar
org.jetbrains.kotlinx 1.9.0 kotlinx-coroutines-android.jar kotlinx-coroutines-core-jvm.jar kotlinx-coroutines-test-jvm.jar
org.jetbrains.kotlinx 1.7.3 kotlinx-serialization-core-jvm.jar
org.hamcrest 1.3 hamcrest-library.jar"
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  while read -r g v as; do
    [ -n "$g" ] || continue
    case $g in org.*) ;; *) g=androidx.$g ;; esac
    for a in $as; do
      t=aar; case $a in *.jar) a=${a%.jar}; t=jar ;; esac
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
  done <<< "$LIBS"
  echo '</dependencies></project>'
} > $T/deps/pom.xml
mvn -q -B -f $T/deps/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
S=(-S src/main/res); P=
for f in $T/deps/lib/*; do
  case $f in
    *.jar) unzip -qo "$f" -d $T/classes ;;
    *.aar) d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
      unzip -qo "$d/classes.jar" -d $T/classes
      if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
        # aapt v1 (API 29) reads neither <id name=…/> nor the newer android:lStar attribute
        find "$d/res" -name '*.xml' -exec sed -i \
          -e 's/<id name=/<item type="id" name=/g' -e 's/"android:lStar"/"android_lStar" format="float"/g' {} +
        S+=(-S "$d/res"); P+=${P:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/res.apk --extra-packages "$P"
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
