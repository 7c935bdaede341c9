#!/bin/sh
# Run before Maven: puts the libraries of android-libs.txt (group version type artifacts) into target/classes,
# with R classes.
set -e
cd "$(dirname "$0")"
P=$PWD T=$PWD/target/aar C=$PWD/target/classes
[ -f $T/done ] && exit 0
mkdir -p $T/gen $C/com/android/tools
get() { mvn -q dependency:copy -Dartifact=$1 -DoutputDirectory=$2; }
get org.jetbrains.kotlin:kotlin-compose-compiler-plugin:2.1.0 target
while read g v t a; do for x in $a; do get $g:$x:$v:$t $T; done; done < android-libs.txt
cd $T
for a in *.aar; do unzip -qo $a -d ${a%.aar}; done
sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g; s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' */res/values*/*.xml
for j in *.jar */classes.jar */libs/*.jar; do unzip -qo $j -d $C; done
S= X=
for r in */res; do S="$S -S $r" X=$X:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ${r%res}AndroidManifest.xml); done
aapt package -f -m --auto-add-overlay -M $P/src/main/AndroidManifest.xml $S -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages ${X#:} -F ../kmh.ap_
javac -nowarn -d $C $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $P/src/main/AndroidManifest.xml $P/target/kmh.ap_ > $C/com/android/tools/test_config.properties
touch done
