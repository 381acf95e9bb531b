#!/usr/bin/env bash
# Stand-in for the update server: serves this folder's version file and placeholder APK.
cd "$(dirname "$0")" && exec python3 -m http.server 18080 --bind 127.0.0.1
