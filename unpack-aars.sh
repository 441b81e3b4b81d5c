#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin): unpacks the AARs that Maven copied to target/aar, puts
# their classes into target/classes, and links their resources with Debian's aapt into the library
# R classes (target/generated-sources/r) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes generated-sources/r
res=(); pkgs=()
for aar in aar/*.aar; do
  d="aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d classes; fi
  if [ -d "$d/res" ]; then
    # aapt1 does not know <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$p" ] && [ "$p" != androidx.core ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I android-14.jar "${res[@]}" -J generated-sources/r --custom-package androidx.core \
  --extra-packages "$extra" -F resources.ap_
