import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher in this JVM and works its screens as a user
 * does: commands go through the emulator's own dispatch.
 */
final class Emulator {
  static start launch() throws Exception {
    Headless.main(new String[] { "--usesystemclassloader", "start" });
    return (start) MIDletBridge.getCurrentMIDlet();
  }

  static void press(Command command, Displayable screen) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
  }

  static void choose(List list, int index) {
    list.setSelectedIndex(index, true);
    press(List.SELECT_COMMAND, list);
  }

  static Displayable current() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  /** Waits up to 20 seconds for the screen, and returns the one shown at the end. */
  static Displayable await(Displayable screen) throws Exception {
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
}
