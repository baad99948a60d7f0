#!/bin/bash
# build/sources.sh REPO_DIR OUT_DIR LIST: copies the Java sources of src/main/java and stubs/java into OUT_DIR, leaving out
# the files that LIST names (paths relative to REPO_DIR, one a line, '#' starts a comment): README, "Files left out of the build".
set -euo pipefail
repo=$1; out=$2; list=$3
rm -rf "$out"; mkdir -p "$out"
sed 's/#.*//; s/[[:space:]]*$//; /^$/d' "$list" | sort > "$out.skip"
for root in src/main/java stubs/java; do
  [ -d "$repo/$root" ] || continue
  (cd "$repo" && find "$root" -name '*.java' | sort) | comm -23 - "$out.skip" | sed "s|^$root/||" > "$out.keep"
  tar -C "$repo/$root" -cf - -T "$out.keep" | tar -C "$out" -xf -
done
