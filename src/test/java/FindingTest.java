/*
 * Checks finding devices with the MIDlet beside DialUpPhone and a second device that is only
 * discoverable. Tests run in name order on one MIDlet, each starting from the screen the previous
 * one left. Inquiry lists both devices, From List shows them again, and the phone's service search
 * gives its DUN URL. The other device's search fails with an alert, and cancelling a new inquiry
 * still lists both devices.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Finding the phone stand-in: inquiry, From List, service search, cancel. A second device without
 * services stands beside it; the MIDlet is a third.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FindingTest {
  static start midlet;
  static DialUpPhone phone;

  @BeforeClass
  public static void launch() throws Exception {
    phone = new DialUpPhone();
    // It is only made discoverable and serves nothing, so a search for its services finds none.
    Runnable deviceWithoutServices = new Runnable() {
      public void run() {
        try {
          LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    midlet = Emulator.launchBeside(new Runnable[] { phone, deviceWithoutServices });
    for (int i = 0; i < 100 && phone.address == null; i++) Thread.sleep(50);
  }

  /**
   * The order in which devices are found is not fixed, so the phone is found by its address; the
   * result is -1 if it is absent.
   */
  static int phoneIndex() {
    for (int i = 0; i < midlet.deviceList.size(); i++) {
      if (midlet.deviceList.getString(i).indexOf(phone.address) != -1) return i;
    }
    return -1;
  }

  @Test
  public void test1InquiryListsDevicesFound() throws Exception {
    Emulator.await(midlet.mainMenu);
    Emulator.choose(midlet.mainMenu, 0);
    // The status canvas is current at once while the inquiry runs.
    assertSame(midlet.statusCanvas, Emulator.current());
    assertSame(midlet.deviceList, Emulator.await(midlet.deviceList));
    assertEquals(2, midlet.deviceList.size());
    String name = midlet.deviceList.getString(phoneIndex());
    // Each entry ends with the device address in parentheses, for example "name (address)".
    assertEquals(new StringBuffer().append(" (").append(phone.address).append(")").toString(),
        name.substring(name.indexOf(" (")));
  }

  @Test
  public void test2FromListShowsLastInquiryWithoutNewOne() throws Exception {
    // Back on the device list goes to the main menu.
    Emulator.press(midlet.backCommand, midlet.deviceList);
    Emulator.choose(midlet.mainMenu, 1);
    assertSame(midlet.deviceList, Emulator.await(midlet.deviceList));
    assertEquals(2, midlet.deviceList.size());
    // deviceIndex is still 2, which shows that redrawing the list started no new inquiry.
    assertEquals(2, midlet.session.deviceIndex);
  }

  @Test
  public void test3PhoneServiceSearchListsDialUpUrl() throws Exception {
    Emulator.choose(midlet.deviceList, phoneIndex());
    assertSame(midlet.serviceList, Emulator.await(midlet.serviceList));
    assertEquals(1, midlet.serviceList.size());
    assertTrue(midlet.serviceList.getString(0).startsWith("btspp://" + phone.address + ":"));
    // Back on the service list returns to the device list for the next test.
    Emulator.press(midlet.backCommand, midlet.serviceList);
  }

  @Test
  public void test4SearchFindingNothingShowsFailureThenMenu() throws Exception {
    // With entries at indexes 0 and 1 this picks the other device: a phone at 0 gives 1, and a
    // phone at 1 gives 0.
    Emulator.choose(midlet.deviceList, 1 - phoneIndex());
    Alert alert = Emulator.dismissAlert();
    assertSame(midlet.servicesFailedScreen, alert);
    // The menu was made current under the alert, so dismissing the alert lands there.
    assertSame(midlet.mainMenu, Emulator.await(midlet.mainMenu));
  }

  @Test
  public void test5CancelStopsInquiryAndListsWhatWasFound() throws Exception {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // log writes to System.out, so the output is captured to see how the inquiry ended; finally
    // restores it even when an assertion fails.
    System.setOut(new PrintStream(log, true));
    try {
      Emulator.choose(midlet.mainMenu, 0);
      // Pressed straight after the inquiry starts, so the inquiry is cut short.
      Emulator.press(midlet.cancelCommand, midlet.statusCanvas);
      assertSame(midlet.deviceList, Emulator.await(midlet.deviceList));
    }
    finally {
      System.setOut(out);
    }
    // The inquiry ends as terminated, not completed, and the list holds the devices known so far.
    assertTrue(log.toString().indexOf("discType=" + DiscoveryListener.INQUIRY_TERMINATED) != -1);
    assertEquals(2, midlet.deviceList.size());
  }
}
