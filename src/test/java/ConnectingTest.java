/*
 * Checks connecting to DialUpPhone's DUN service and sending AT commands, plain first and then
 * with UTF-8 enabled. Tests run in name order and share one MIDlet and one phone. test1 opens the
 * connection that test2 reuses, test3 closes it, and test4 finds the phone again in the last
 * inquiry's list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Connecting to the phone stand-in and exchanging AT commands, plain and in UTF-8. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectingTest {
  static start midlet;

  @BeforeClass
  public static void launchAndFindPhone() throws Exception {
    DialUpPhone phone = new DialUpPhone();
    midlet = Emulator.launchBeside(new Runnable[] { phone });
    // Waits up to five seconds (100 times 50 ms) for the phone to serve its service before the
    // inquiry starts.
    for (int i = 0; i < 100 && phone.address == null; i++) Thread.sleep(50);
    Emulator.choose(midlet.mainMenu, 0);
    Emulator.await(midlet.deviceList);
  }

  /** Chooses the phone and its DUN service, and waits for the command screen. */
  static void connect() throws Exception {
    // Index 0 is the phone, the only other device the MIDlet finds here.
    Emulator.choose(midlet.deviceList, 0);
    Emulator.await(midlet.serviceList);
    Emulator.choose(midlet.serviceList, 0);
    assertSame(midlet.connectedScreen, Emulator.await(midlet.connectedScreen));
  }

  /** Sends the command from the command screen and returns the data view's text once it holds the reply. */
  static String send(String command, String reply) throws Exception {
    Emulator.await(midlet.connectedScreen);
    midlet.connectedScreen.setString(command);
    Emulator.press(midlet.sendCommand, midlet.connectedScreen);
    Emulator.await(midlet.dataView);
    // Polls for up to five seconds, because the reply comes from the send thread after the data
    // view is already shown.
    for (int i = 0; i < 100 && midlet.dataView.text.getText().indexOf(reply) == -1; i++) Thread.sleep(50);
    // Back returns to the command screen, ready for the next send.
    Emulator.press(midlet.backCommand, midlet.dataView);
    return midlet.dataView.text.getText();
  }

  @Test
  public void test1PlainWriteThenReadEntry() throws Exception {
    connect();
    // UTF-8 stays off until its option is ticked.
    assertFalse(midlet.session.utf8Enabled);
    // Writes entry 1; the phone stores it and returns it on the read that follows.
    send("AT+CPBW=1,\"123\",129,\"Anna\"", "OK");
    String shown = send("AT+CPBR=1", "OK");
    assertTrue(shown, shown.indexOf("+CPBR: 1,\"123\",129,\"Anna\"") != -1);
    // A green strip means the last result was OK.
    assertEquals(0x00ff00, Emulator.statusColor(midlet));
  }

  @Test
  public void test2RefusedCommandShowsErrorAndReply() throws Exception {
    // Relies on the connection test1 left open.
    String shown = send("AT+XYZ", "ERROR");
    // The plain path clears the data view first, so the text begins with the phone's echo of the
    // command.
    assertTrue(shown, shown.startsWith("AT+XYZ") && shown.indexOf("ERROR") != -1);
    assertEquals(0xff0000, Emulator.statusColor(midlet));
  }

  @Test
  public void test3BackDisconnectsToMainMenu() throws Exception {
    Emulator.press(midlet.backCommand, midlet.connectedScreen);
    assertSame(midlet.mainMenu, Emulator.await(midlet.mainMenu));
    // disconnect drops both the connection and its input stream.
    assertNull(midlet.session.connection);
    assertNull(midlet.session.inputStream);
  }

  @Test
  public void test4Utf8WriteThenReadNonAsciiEntry() throws Exception {
    // Ticks the fourth option before reconnecting; after connect, the next assertion expects UTF-8
    // to be on.
    midlet.optionsGroup.setSelectedIndex(3, true);
    // From List reuses the inquiry run in launchAndFindPhone.
    Emulator.choose(midlet.mainMenu, 1);
    Emulator.await(midlet.deviceList);
    connect();
    assertTrue(midlet.session.utf8Enabled);
    send("AT+CPBW=2,\"456\",129,\"\u017dofia\"", "OK");
    String shown = send("AT+CPBR=2", "\u017dofia");
    assertTrue(shown, shown.indexOf("+CPBR: 2,\"456\",129,\"\u017dofia\"") != -1);
    assertEquals(0x00ff00, Emulator.statusColor(midlet));
  }
}
