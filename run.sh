#!/bin/sh
# Builds the game and starts it in the MicroEmulator window: resizable screen (default 240x320; ./run.sh 320 240
# for landscape), the mouse is the touch screen, F1/F2 the soft keys, arrows/Enter/digits the keypad.
# No X display: Xvfb :99 -screen 0 1024x768x24 & DISPLAY=:99 ./run.sh   then DISPLAY=:99 import -window root shot.png
# (apt-get install xvfb imagemagick; xdotool to click/type; with no window manager, click the window before typing).
set -e
cd "$(dirname "$0")"
mvn -q -Dmaven.test.skip=true package dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/run-cp.txt
exec java -cp "$(cat target/run-cp.txt)" org.microemu.app.Main --resizableDevice "${1:-240}" "${2:-320}" --quit \
	--appclasspath target/destructor-1.0.jar Destructor --propertiesjad src/main/jad/Destructor.jad
