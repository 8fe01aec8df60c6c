#!/usr/bin/env bash
# Builds the mod and starts it in the stand-in client, which reads commands from standard input.
#   bash stubs/run-client.sh [GAME_DIR] [WIDTHxHEIGHT]     (defaults: run 640x360)
# The sound goes to GAME_DIR/music_player_sound.raw through the stand-in ALSA device (stubs/alsa.conf).
set -euo pipefail
project="$(cd "$(dirname "$0")/.." && pwd)"
game_dir="${1:-run}"
mkdir -p "$game_dir"
mvn -B -q -Dstyle.color=never -f "$project/pom.xml" -DskipTests compile dependency:build-classpath \
    -Dmdep.outputFile="$project/target/classpath.txt" >&2
export ALSA_CONFIG_PATH="$project/stubs/alsa.conf"
export MUSIC_PLAYER_SOUND_FILE="$(cd "$game_dir" && pwd)/music_player_sound.raw"
exec java -Djava.awt.headless=true -cp "$project/target/classes:$(cat "$project/target/classpath.txt")" \
    standin.StandInClient "$game_dir" "${2:-640x360}"
