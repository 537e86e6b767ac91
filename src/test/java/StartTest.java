/*
 * Checks the MIDlet on its own, with no Bluetooth device manager started, so inquiry fails. Tests
 * run in name order. test2 switches to language table 5, so later tests compare against
 * midlet.texts rather than fixed strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet without a Bluetooth device manager: start, settings, and Inquiry failing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  static start midlet;

  @BeforeClass
  public static void launch() throws Exception {
    midlet = Emulator.launch();
  }

  @Test
  public void test1ShowsStatusCanvasThenMainMenu() throws Exception {
    // Emulator.launch records the first screen before the timer moves on.
    assertSame(midlet.statusCanvas, Emulator.firstScreen);
    assertSame(midlet.mainMenu, Emulator.await(midlet.mainMenu));
    // These labels come from the default table, language 2.
    assertEquals("Inquiry Devices", midlet.mainMenu.getString(0));
    assertEquals("Exit", midlet.mainMenu.getString(3));
  }

  @Test
  public void test2LanguageChangeRebuildsScreensAndKeepsOptions() throws Exception {
    Emulator.await(midlet.mainMenu);
    Emulator.choose(midlet.mainMenu, 2);
    assertSame(midlet.settingsScreen, Emulator.await(midlet.settingsScreen));
    // Ticks option 3 and picks table 5 before leaving, so back rebuilds every screen.
    midlet.optionsGroup.setSelectedIndex(3, true);
    midlet.languageGroup.setSelectedIndex(5, true);
    Emulator.press(midlet.backCommand, midlet.settingsScreen);

    assertSame(midlet.mainMenu, Emulator.await(midlet.mainMenu));
    assertEquals(LocalizedStrings.languageTables[5][23], midlet.mainMenu.getString(0));
    // The cancel command on the status canvas is replaced too, not only the menus.
    assertEquals(LocalizedStrings.languageTables[5][13], midlet.cancelCommand.getLabel());
    // The tick survives the rebuild through the flags that initialize copies.
    assertTrue(midlet.optionsGroup.isSelected(3));
    assertEquals(5, midlet.languageGroup.getSelectedIndex());
  }

  @Test
  public void test3InquiryWithoutBluetoothShowsAlertAndReturnsToMenu() throws Exception {
    Emulator.await(midlet.mainMenu);
    Emulator.choose(midlet.mainMenu, 0);
    Alert alert = Emulator.dismissAlert();
    // midlet.texts holds table 5 after test2.
    assertEquals(midlet.texts[191], alert.getTitle());
    assertEquals(midlet.texts[190], alert.getString());
    assertSame(midlet.mainMenu, Emulator.await(midlet.mainMenu));
  }

  @Test
  public void test4FromListBeforeAnyInquiryShowsNoDevicesAlert() throws Exception {
    Emulator.await(midlet.mainMenu);
    Emulator.choose(midlet.mainMenu, 1);
    // No inquiry has found devices yet, so getDeviceNames fails and the no-devices alert shows.
    Alert alert = Emulator.dismissAlert();
    assertEquals(midlet.texts[192], alert.getString());
    assertSame(midlet.mainMenu, Emulator.await(midlet.mainMenu));
  }
}
