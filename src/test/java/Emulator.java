import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher in this JVM and works its screens as a user
 * does: commands go through the emulator's own dispatch.
 */
final class Emulator {
  /** The first screen the MIDlet showed. */
  static Displayable firstScreen;

  /** Starts the MIDlet and waits for the first timer tick to build its screens. */
  static start launch() throws Exception {
    // System class loader, so the MIDlet's classes are the ones this test loaded and the cast
    // holds.
    Headless.main(new String[] { "--usesystemclassloader", "start" });
    start midlet = (start) MIDletBridge.getCurrentMIDlet();
    // Up to two seconds for the first screen.
    for (int i = 0; i < 100 && current() == null; i++) Thread.sleep(20);
    firstScreen = current();
    // Up to five seconds for initialize.
    for (int i = 0; i < 100 && !midlet.initialized; i++) Thread.sleep(50);
    return midlet;
  }

  /**
   * Starts BlueCove's device manager in this JVM, each device on its own emulated stack, then the
   * MIDlet on another one that all its threads share.
   */
  static start launchBeside(Runnable[] devices) throws Exception {
    EmulatorTestsHelper.startInProcessServer();
    for (int i = 0; i < devices.length; i++) EmulatorTestsHelper.runNewEmulatorStack(devices[i]);
    EmulatorTestsHelper.useThreadLocalEmulator();
    // Made default so later threads, the MIDlet's and its timer's among them, use this thread's
    // stack.
    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    return launch();
  }

  static void press(Command command, Displayable screen) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
  }

  static void choose(List list, int index) {
    list.setSelectedIndex(index, true);
    // An implicit list reports a choice as SELECT_COMMAND to its listener.
    press(List.SELECT_COMMAND, list);
  }

  static Displayable current() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  /** Waits up to 20 seconds for the screen, and returns the one shown at the end. */
  static Displayable await(Displayable screen) throws Exception {
    // 200 waits of 100 ms; a different screen is returned rather than failing, for assertSame to
    // report.
    for (int i = 0; i < 200 && current() != screen; i++) Thread.sleep(100);
    return current();
  }

  /** Waits for an alert, dismisses it as the user does and returns it. */
  static Alert dismissAlert() throws Exception {
    for (int i = 0; i < 200 && !(current() instanceof Alert); i++) Thread.sleep(100);
    Alert alert = (Alert) current();
    press(Alert.DISMISS_COMMAND, alert);
    return alert;
  }

  /** The colour of the status strip that BluetoothSession draws on the status canvas. */
  static int statusColor(start midlet) {
    int[] pixel = new int[1];
    int edge = midlet.statusCanvas.getWidth() - 2;
    // Both coordinates come from the width; the mask drops the alpha byte.
    midlet.statusCanvas.image.getRGB(pixel, 0, 1, edge, edge, 1, 1);
    return pixel[0] & 0xffffff;
  }
}
