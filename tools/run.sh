#!/usr/bin/env bash
# bash tools/run.sh test  - builds the app and runs its tests, on a clean machine too.
# bash tools/run.sh start - starts the app in Robolectric and prints what its screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
python3 tools/prepare.py
case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -q -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false ;;
    *) echo "usage: tools/run.sh test|start" >&2; exit 2 ;;
esac
