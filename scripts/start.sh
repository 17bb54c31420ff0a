#!/usr/bin/env bash
# Starts the app as its host would: the stand-in backend if needed, then Robolectric launches the
# manifest's launcher activity (AppStart). Prints the texts on the screen and writes target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/backend.sh
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
