#!/usr/bin/env bash
# Build step run by pom.xml before the Kotlin compile: writes the compiler's multiplatform
# arguments. The sources hold expect/actual pairs in one module, which Kotlin accepts only across
# fragments: the files named in build/common-sources.txt (the expect declarations and the types they
# name) form the common fragment, every other source the android fragment that refines it.
# The Kotlin files are listed one by one; the Java sources (R classes) are given as source roots.
# Usage: build/fragments.sh <source folder> <argument file to write> <Java source roots, comma-separated>
set -euo pipefail
src=$1 out=$2 java_roots=$3
sources=()
while IFS= read -r f; do
  if grep -qxF "${f#"$src"/}" build/common-sources.txt; then
    sources+=("common:$f")
  else
    sources+=("android:$f")
  fi
done < <(find "$src" -name '*.kt' | sort)
{
  echo "-Xmulti-platform"
  echo "-Xfragments=common,android"
  echo "-Xfragment-refines=android:common"
  (IFS=,; echo "-Xfragment-sources=${sources[*]}")
  echo "-Xjava-source-roots=$java_roots"
  printf '%s\n' "${sources[@]#*:}"
} > "$out"
