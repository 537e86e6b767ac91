#!/bin/bash
# Starts the Bluetooth device manager (BlueCove's EmuServer) and the phone stand-in in the
# background, then the MicroEmulator window with the MIDlet; stops the two when the window closes.
cd "$(dirname "$0")" || exit 1
mvn -B -q test-compile || exit 1
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"

java -cp "$CP" com.intel.bluetooth.emu.EmuServer > target/emuserver.log 2>&1 &
server=$!
trap '[ -n "$phone" ] && kill $phone && wait $phone; kill $server' EXIT
until (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null; do kill -0 $server || exit 1; sleep 0.5; done

java $BT -cp "$CP" DialUpPhone > target/phone.log 2>&1 &
phone=$!
until grep -q ready target/phone.log; do kill -0 $phone || exit 1; sleep 0.5; done

java $BT -cp "$CP" org.microemu.app.Main start
