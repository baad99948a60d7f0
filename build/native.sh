#!/bin/bash
# build/native.sh OUT_DIR: builds the host JNI libraries with gcc and the JDK's JNI headers:
#   OUT_DIR/libjelog.so   from src/main/jni/*.c   (service.JeLog, the app's logger)
#   OUT_DIR/libntxsip.so  from stubs/jni/ntxsip.c (stand-in SIP stack behind pjsip.NativeSipPhone)
# Load them with -Djava.library.path=OUT_DIR.
set -euo pipefail
out=${1:?usage: native.sh OUT_DIR}
repo=$(cd "$(dirname "$0")/.." && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -f "$jdk/include/jni.h" ] || jdk=${JAVA_HOME:?no jni.h found}
mkdir -p "$out"
cc() { gcc -shared -fPIC -O2 -std=gnu11 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$@" -lpthread; }
cc "$out/libjelog.so" "$repo"/src/main/jni/*.c
cc "$out/libntxsip.so" "$repo/stubs/jni/ntxsip.c"
