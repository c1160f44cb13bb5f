#!/bin/bash
# Links src/main/res with the unpacked AARs' res into R.java (one set of ids for the app and each
# library package) and resources.ap_, and puts each AAR's classes.jar on the class path.
# Usage: tools/aapt.sh <build dir>
set -e
out="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$out/generated-sources/r" "$out/classes" "$out/aars"
args=(); pkgs=()
for f in "$out"/aar-files/*.aar; do
  d="$out/aars/$(basename "$f" .aar)"; [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for aar in "$out"/aars/*/; do
  [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.unzipped" ] && unzip -qo "$aar/classes.jar" -d "$out/classes" && touch "$aar/.unzipped"
  case "$aar" in */androidx.core.core/) continue;; esac   # androidx.core's attributes clash with support-compat's
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    args+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_"
