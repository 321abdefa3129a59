#!/usr/bin/env bash
# usage: android-res.sh BASEDIR BUILDDIR   (exec-maven-plugin, phase generate-sources)
# Unpacks the AARs Maven copied (classes onto the class path), then has Debian's aapt make R
# for the app, com.braletec.smarttms and every AAR with resources, and target/app-res.ap_ (from
# target/AndroidManifest.xml, the manifest with the build's time).
set -euo pipefail
base=$1; out=$2; gen=$out/generated-sources/r
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }
unjar() { unzip -qo "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }  # 11: empty jar
libres=()
explode() {  # $1 dir of *.aar  $2 classes dir  $3 collect res? yes/no
  local f d j; mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$out/aar-exploded/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$2"; fi
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unjar "$j" "$2"; fi; done
    if [ "$3" = yes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then libres+=("$d"); fi
  done
}
explode "$out/aar/main" "$out/classes" yes
explode "$out/aar/test" "$out/test-classes" no
res=(); [ -d "$base/src/main/res" ] && res=(-S "$base/src/main/res")   # first -S wins, the rest are overlays
pkgs=(com.braletec.smarttms)
for d in "${libres[@]}"; do
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
tmp=$out/aapt-tmp; rm -rf "$tmp"; mkdir -p "$tmp" "$(dirname "$gen")"
# the manifest with the time the build ran (meta-data buildTime, MyApplication.getVersion)
sed "s/\${buildTime}/$(date '+%Y-%m-%d %H:%M:%S')/" "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$tmp" -F "$out/app-res.ap_" "${extra[@]}"
# swap in R.java only if changed, so javac's stale check can skip recompiling
if diff -rq "$tmp" "$gen" >/dev/null 2>&1; then rm -rf "$tmp"; else rm -rf "$gen"; mv "$tmp" "$gen"; fi
echo "aapt: R.java for app + ${pkgs[*]}; $out/app-res.ap_"
