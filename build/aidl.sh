#!/bin/bash
# build/aidl.sh AIDL_DIR OUT_DIR [LIST]: turns the .aidl interfaces into Java with Debian's aidl, leaving out those LIST names.
set -euo pipefail
src=$1; out=$2; list=${3:-/dev/null}; mkdir -p "$out"
[ -d "$src" ] || exit 0
aidl=$(command -v aidl || echo /usr/lib/android-sdk/build-tools/debian/aidl)
here=$(cd "$(dirname "$0")" && pwd)
skip=$(sed 's/#.*//; s/[[:space:]]*$//; /^$/d' "$list" | grep '\.aidl$' || true)
grep -rlE '^\s*(oneway\s+)?interface\s' --include='*.aidl' "$src" | sort | while read -r f; do
  case "$skip" in *"${f#*/src/main/aidl/}"*) continue ;; esac
  "$aidl" -I"$src" -p"$here/framework.aidl" -o"$out" "$f"
done
