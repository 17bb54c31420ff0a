#!/usr/bin/env bash
# The project's test command: starts the stand-in backend if needed, then builds and runs the tests.
# Extra arguments go to Maven (e.g. -Dtest=SomeTest).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/backend.sh
mvn -B test "$@"
