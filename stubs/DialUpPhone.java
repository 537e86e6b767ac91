/*
 * Stand-in for a phone's Dial-up Networking serial port; it is not part of the MIDlet. A Java SE
 * program on its own emulated Bluetooth device (BlueCove's emulator stack): it is discoverable and
 * serves the DUN service, accepting one connection after another.
 */
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class DialUpPhone implements Runnable {
  // UUID 0x1103 written in full: the emulator stores the short form as another UUID.
  static final String URL = "btspp://localhost:0000110300001000800000805F9B34FB;name=Dial-up Networking";

  /** The device's address once the service is served. */
  volatile String address;

  public static void main(String[] args) {
    new DialUpPhone().run();
  }

  public void run() {
    try {
      LocalDevice device = LocalDevice.getLocalDevice();
      device.setDiscoverable(DiscoveryAgent.GIAC);
      StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(URL);
      this.address = device.getBluetoothAddress();
      System.out.println("Dial-up Networking ready on " + this.address);
      while (true) {
        StreamConnection connection = notifier.acceptAndOpen();
        try {
          InputStream in = connection.openInputStream();
          while (in.read() != -1) {}
        }
        catch (Exception e) {}
        connection.close();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
