#!/bin/bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar, puts their classes on
# the class path (target/classes), and has Debian's aapt make R for the app and every library package
# and the resource file that Robolectric loads. Then makes the VK API stand-in's hosts file and keystore.
set -e
cd target
mkdir -p r classes
res= packages=
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
    [ ! -f "$dir/classes.jar" ] || (cd classes && jar xf "../$dir/classes.jar")
  fi
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J r -F resources.ap_
echo "127.0.0.1 localhost api.vk.com $HOSTNAME" > hosts
[ -f vk.p12 ] || keytool -genkeypair -keystore vk.p12 -storepass changeit -alias api.vk.com -keyalg RSA \
  -dname CN=api.vk.com -ext san=dns:api.vk.com -validity 3650
