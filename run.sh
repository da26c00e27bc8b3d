#!/usr/bin/env bash
# The start: ./run.sh CODE… starts the stand-ins, opens the app under Robolectric (StartApp), sets it up as
# on first use and prints what the screen shows after each code.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/setup.sh
mvn -q -B test -Dtest=StartApp -Dsolralor.codes="$*"
