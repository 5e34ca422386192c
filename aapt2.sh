#!/bin/sh
# Run by pom.xml: puts the AARs' classes in target/classes, links their and the app's
# resources into target/res.apk (for Robolectric) and compiles the R classes.
set -e
cd target
rm -rf aar flat gen && mkdir -p aar flat gen classes
packages= overlays=
for aar in dependency/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  aapt2 compile --dir "$dir/res" -o "flat/${dir#aar/}.zip"
  overlays="$overlays -R flat/${dir#aar/}.zip"
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt2 compile --dir ../src/main/res -o app.zip
aapt2 link -o res.apk -I dependency/android-all-14-*.jar --manifest ../src/main/AndroidManifest.xml \
  --auto-add-overlay --java gen --extra-packages "${packages#:}" $overlays -R app.zip
javac -nowarn -d classes $(find gen -name R.java)
