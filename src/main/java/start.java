/*
 * Runs a MIDlet that finds Bluetooth devices, lists a device's services, opens one and sends typed
 * AT commands, showing each reply. startApp shows the status canvas and starts a one-second timer,
 * and initialize builds every other screen from the current language table. commandAction routes
 * each command by the screen it came from and calls into BluetoothSession. Many branches keep the
 * status canvas up and only record the screen to follow in nextScreen. BluetoothSession is handed
 * this MIDlet and calls back into the methods after back, which set nextScreen the same way.
 */
import java.util.Timer;

import javax.bluetooth.DiscoveryAgent;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: owns the screens, the timer that moves on from the status canvas, and the Bluetooth
 * session that calls back into it.
 */
public class start extends MIDlet implements CommandListener {
  Display display;
  /**
   * The active language table, read by fixed positions; it is replaced whole when the language
   * changes, and every screen must then be rebuilt.
   */
  String[] texts;
  /**
   * This index serves both LocalizedStrings.languageTables and languageGroup, so both must keep
   * the same order.
   */
  int language;
  StatusCanvas statusCanvas;
  Displayable startScreen;
  /**
   * Handlers set this rather than showing a screen at once, so it follows the status canvas when
   * the timer moves on.
   */
  Displayable nextScreen;
  /**
   * Set only at the end of initialize; the tests wait on it before working the screens.
   */
  boolean initialized;
  Timer timer;
  /**
   * Created once, in the first initialize, so a rebuild after a language change keeps the same
   * session and the devices it found.
   */
  BluetoothSession session;
  List mainMenu;
  List deviceList;
  List serviceList;
  Image[] icons;
  Alert servicesFailedScreen;
  Alert connectFailedScreen;
  TextBox connectedScreen;
  DataView dataView;
  Form settingsScreen;
  ChoiceGroup optionsGroup;
  ChoiceGroup languageGroup;
  Command cancelCommand;
  Command backCommand;
  Command sendCommand;
  String quote = "\"";
  String devicePath;

  protected void startApp() {
    // Runs again when the MIDlet is resumed; only the first call builds anything.
    if (this.display != null) return;
    this.display = Display.getDisplay(this);
    this.language = 2;
    this.texts = LocalizedStrings.copyLanguage(this.language);
    this.statusCanvas = new StatusCanvas();
    this.statusCanvas.setCommandListener(this);
    this.startScreen = this.statusCanvas;
    this.display.setCurrent(this.statusCanvas);
    this.timer = new Timer();
    // The first tick comes after one second, then one each second.
    this.timer.schedule(new RefreshTask(this), 1000, 1000);
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {
    this.timer.cancel();
    this.session.disconnect();
  }

  /**
   * Builds every screen from texts, keeping the ticks of an earlier options group, then shows
   * shown; the next timer tick moves on to the main menu.
   */
  void initialize(Displayable shown) {
    boolean[] flags = new boolean[4];
    // getSelectedFlags needs an array at least as long as the group; four matches the four options
    // built below, so ticks survive a rebuild.
    if (this.optionsGroup != null) this.optionsGroup.getSelectedFlags(flags);

    // The status canvas outlives each rebuild, so its old cancel command is removed first;
    // otherwise each language change would add another one.
    if (this.cancelCommand != null) this.statusCanvas.removeCommand(this.cancelCommand);
    this.cancelCommand = new Command(this.texts[13], Command.CANCEL, 1);
    this.statusCanvas.addCommand(this.cancelCommand);
    this.backCommand = new Command(this.texts[7], Command.BACK, 1);
    this.sendCommand = new Command(this.texts[1], Command.OK, 1);
    this.icons = new Image[] { Image.createImage(16, 16), Image.createImage(16, 16) };

    this.mainMenu = new List(this.texts[9], List.IMPLICIT,
        new String[] { this.texts[23], this.texts[24], this.texts[20], this.texts[22] }, null);
    this.mainMenu.setCommandListener(this);
    this.deviceList = new List(this.texts[183], List.IMPLICIT);
    this.serviceList = new List(this.texts[180], List.IMPLICIT);
    this.servicesFailedScreen = new Alert(this.texts[191], null, null, AlertType.ERROR);
    this.connectFailedScreen = new Alert(this.texts[191], null, null, AlertType.ERROR);
    this.connectedScreen = new TextBox(this.texts[187], "AT", 256, TextField.ANY);
    this.connectedScreen.addCommand(this.sendCommand);
    this.dataView = new DataView(this, this.texts[187]);

    this.optionsGroup = new ChoiceGroup(this.texts[15], ChoiceGroup.MULTIPLE,
        new String[] { this.texts[16], this.texts[17], this.texts[18], this.texts[194] }, null);
    this.optionsGroup.setSelectedFlags(flags);
    this.languageGroup = new ChoiceGroup(this.texts[158], ChoiceGroup.EXCLUSIVE);
    // One entry per language table, each labelled with that table's own entry 157, so the chosen
    // index is the language index.
    for (int i = 0; i <= LocalizedStrings.languageTables.length - 1; i++) {
      this.languageGroup.append(LocalizedStrings.languageTables[i][157], null);
    }
    this.languageGroup.setSelectedIndex(this.language, true);
    this.settingsScreen = new Form(this.texts[14]);
    this.settingsScreen.append(this.optionsGroup);
    this.settingsScreen.append(this.languageGroup);

    // All of these share the one back command; back() tells them apart by the screen it came from.
    Displayable[] withBack = { this.deviceList, this.serviceList, this.connectedScreen, this.dataView, this.settingsScreen };
    for (int i = 0; i <= withBack.length - 1; i++) {
      withBack[i].addCommand(this.backCommand);
      withBack[i].setCommandListener(this);
    }

    if (this.session == null) this.session = new BluetoothSession(this, DiscoveryAgent.CACHED);
    this.initialized = true;
    this.nextScreen = this.mainMenu;
    showScreen(shown);
  }

  public void commandAction(Command c, Displayable d) {
    // Any command on the status canvas counts as cancel: the menu becomes the next screen,
    // discovery stops and the session is marked aborted.
    if (d == this.statusCanvas) {
      this.nextScreen = this.mainMenu;
      this.session.cancelDiscovery();
      this.session.aborted = true;
    }
    else if (c == this.backCommand) {
      back(d);
    }
    else if (d == this.mainMenu) {
      int item = this.mainMenu.getSelectedIndex();
      if (item == 0) {
        this.nextScreen = this.statusCanvas;
        showMessage(this.texts[143]);
        this.session.startDiscovery();
      }
      else if (item == 1) {
        showMessage(this.texts[183]);
        // From List redraws the devices of the last inquiry without starting a new one.
        showDevices();
      }
      else if (item == 2) {
        showScreen(this.settingsScreen);
      }
      else {
        // notifyDestroyed does not call destroyApp, so the timer and session are stopped here
        // first.
        destroyApp(true);
        notifyDestroyed();
      }
    }
    else if (d == this.deviceList) {
      // Cleared first so that services of a device chosen earlier do not stay in the list.
      this.serviceList.deleteAll();
      this.nextScreen = this.statusCanvas;
      showMessage(this.texts[143]);
      // The list index matches the order in which showDevices appended the names.
      this.session.searchServices(this.deviceList.getSelectedIndex());
    }
    else if (d == this.serviceList) {
      this.nextScreen = this.statusCanvas;
      setBusy(true);
      // The entry's text goes to connect unchanged; FindingTest shows each entry is a btspp URL.
      this.session.connect(this.serviceList.getString(this.serviceList.getSelectedIndex()));
    }
    else if (d == this.connectedScreen) {
      this.nextScreen = this.statusCanvas;
      showScreen(this.statusCanvas);
      // The command is read on the event thread before the handoff; it is declared final so the
      // anonymous thread can use it.
      final String command = this.connectedScreen.getString();
      // The exchange runs on its own thread, so commandAction returns and the status canvas can be
      // drawn while send waits on the phone.
      new Thread() {
        public void run() {
          String reply = start.this.session.send(command);
          // The UTF-8 read puts its decoded reply into the data view itself.
          if (!start.this.session.utf8Enabled) {
            start.this.dataView.clear();
            start.this.dataView.append(reply, true);
          }
        }
      }.start();
    }
  }

  private void back(Displayable d) {
    if (d == this.connectedScreen) {
      // Leaving the command screen closes the connection before the menu shows.
      this.session.disconnect();
      showScreen(this.mainMenu);
    }
    else if (d == this.dataView) {
      showScreen(this.connectedScreen);
    }
    else if (d == this.serviceList) {
      showScreen(this.deviceList);
    }
    else if (d == this.settingsScreen && this.languageGroup.getSelectedIndex() != this.language) {
      this.language = this.languageGroup.getSelectedIndex();
      this.texts = LocalizedStrings.copyLanguage(this.language);
      initialize(this.statusCanvas);
    }
    else {
      showScreen(this.mainMenu);
    }
  }

  /**
   * Screens are shown in the order asked for; an alert goes back to the main menu when dismissed.
   */
  void showScreen(Displayable d) {
    // The menu is made current first, so Display returns to it when the alert is dismissed.
    if (d instanceof Alert) this.display.setCurrent(this.mainMenu);
    this.display.setCurrent(d);
  }

  void showMessage(String text) {
    this.session.showStatus(text, 0xffffff);
    showScreen(this.statusCanvas);
  }

  void showAlert(String title, String text) {
    showScreen(new Alert(title, text, null, AlertType.ERROR));
  }

  void onBluetoothError() {
    showAlert(this.texts[191], this.texts[190]);
  }

  void addDevice(int number, String name) {
    // For example, number 3 and name x show as "3 x" on the status strip.
    showMessage(new StringBuffer().append(number).append(" ").append(name).toString());
  }

  /**
   * Lists the devices in the order searchServices takes their indexes; with none the device
   * array is missing and an alert says so.
   */
  void showDevices() {
    try {
      // getDeviceNames is called before deleteAll, so if it fails the earlier list stays as it
      // was.
      String[] names = this.session.getDeviceNames();
      this.deviceList.deleteAll();
      for (int i = 0; i <= names.length - 1; i++) {
        this.deviceList.append(names[i], this.icons[0]);
      }
      this.nextScreen = this.deviceList;
    }
    catch (Exception e) {
      // Any exception, such as having no devices yet, gives the no-devices alert.
      showAlert(this.texts[191], this.texts[192]);
    }
  }

  void showServices() {
    this.nextScreen = this.serviceList;
  }

  void showResult(int result) {
    // 0 shows OK in green, 1 shows ERROR in red, and any other value shows the error title in red;
    // the data view follows in each case.
    if (result == 0) {
      this.session.showStatus("OK", 0x00ff00);
    }
    else if (result == 1) {
      this.session.showStatus("ERROR", 0xff0000);
    }
    else {
      this.session.showStatus(this.texts[191], 0xff0000);
    }
    this.nextScreen = this.dataView;
  }

  void setBusy(boolean busy) {
    if (busy) {
      showMessage(this.texts[116]);
    }
    else {
      // Busy off clears the strip's text, drawn in white.
      this.session.showStatus("", 0xffffff);
    }
  }

  String toPath(String name) {
    // For example, "dev" gives "dev/".
    return new StringBuffer().append(name).append("/").toString();
  }

  void log(String text) {
    System.out.println(text);
  }

  void logBytes(byte[] bytes) {
    System.out.write(bytes, 0, bytes.length);
    // write adds no line end, so one is added to keep each log entry on its own line.
    System.out.println();
  }
}
