#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies put in aar/<scope>/ (run in libs/target): all of it to aar/<scope>/<name>/,
# its classes.jar into classes/ (compile scope) or test-classes/ (test scope) for this module's jars.
set -euo pipefail
for f in aar/*/*.aar; do
  d=${f%.aar}; out=classes; [[ $f == aar/test/* ]] && out=test-classes
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d $out -x META-INF/MANIFEST.MF
done
