/*
 * Stand-in for a phone's Dial-up Networking serial port; it is not part of the MIDlet. A Java SE
 * program on its own emulated Bluetooth device (BlueCove's emulator stack): it is discoverable,
 * serves the DUN service, accepting one connection after another, and answers AT commands as a
 * modem does: the echo of each line, its information lines, then OK or ERROR.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class DialUpPhone implements Runnable {
  // UUID 0x1103 written in full: the emulator stores the short form as another UUID.
  static final String URL = "btspp://localhost:0000110300001000800000805F9B34FB;name=Dial-up Networking";

  static final List<String> CHARACTER_SETS = Arrays.asList("GSM", "IRA", "UTF-8");
  static final Pattern PHONEBOOK_WRITE = Pattern.compile("AT\\+CPBW=(\\d+),(\"[^\"]*\",\\d+,\"[^\"]*\")", Pattern.CASE_INSENSITIVE);

  /** The device's address once the service is served. */
  volatile String address;
  /** Entries by index, each as "number",type,"text". */
  final Map<String, String> phonebook = new HashMap<String, String>();
  /** The character set of the connection being served; each one starts with GSM. */
  String characterSet;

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
          serve(connection.openInputStream(), connection.openOutputStream());
        }
        catch (IOException e) {}
        connection.close();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Reads command lines ending in CR (LF is ignored) and answers each until the line closes. */
  void serve(InputStream in, OutputStream out) throws IOException {
    this.characterSet = "GSM";
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1) {
      if (b == '\n') continue;
      if (b != '\r') {
        line.write(b);
        continue;
      }
      // Echo is fixed on and ATE0 gets ERROR, while a V.250 modem accepts ATE0 and stops echoing.
      out.write(line.toByteArray());
      out.write('\r');
      String encoding = encoding();
      String info = answer(new String(line.toByteArray(), encoding).trim());
      StringBuilder reply = new StringBuilder();
      if (info != null && info.length() > 0) reply.append("\r\n").append(info).append("\r\n");
      reply.append(info == null ? "\r\nERROR\r\n" : "\r\nOK\r\n");
      out.write(reply.toString().getBytes(encoding));
      out.flush();
      line.reset();
    }
  }

  String encoding() {
    // GSM is read as ISO-8859-1 here; a phone set to GSM uses the GSM 7-bit alphabet, whose codes
    // differ for some characters.
    return this.characterSet.equals("UTF-8") ? "UTF-8" : "ISO-8859-1";
  }

  /** The information line of a command ("" for none), or null for ERROR. */
  String answer(String command) {
    String upper = command.toUpperCase();
    if (upper.equals("AT") || upper.startsWith("AT+CMER=")) return "";
    if (upper.equals("AT+CSCS=?")) {
      StringBuilder sets = new StringBuilder();
      for (String set : CHARACTER_SETS) sets.append(sets.length() == 0 ? "" : ",").append('"').append(set).append('"');
      return "+CSCS: (" + sets + ")";
    }
    if (upper.equals("AT+CSCS?")) return "+CSCS: \"" + this.characterSet + "\"";
    if (upper.startsWith("AT+CSCS=\"") && upper.endsWith("\"")) {
      String set = upper.substring(9, upper.length() - 1);
      if (!CHARACTER_SETS.contains(set)) return null;
      this.characterSet = set;
      return "";
    }
    Matcher write = PHONEBOOK_WRITE.matcher(command);
    if (write.matches()) {
      this.phonebook.put(write.group(1), write.group(2));
      return "";
    }
    if (upper.startsWith("AT+CPBR=")) {
      String index = command.substring(8);
      String entry = this.phonebook.get(index);
      return entry == null ? null : "+CPBR: " + index + "," + entry;
    }
    return null;
  }
}
