import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of BluetoothSession's two read paths, plain and UTF-8: the command echo, and the OK or
 * ERROR result that ends a reply, with the phone's reply given as bytes.
 */
public class SessionRulesTest {
  static start midlet;
  static ByteArrayOutputStream written;

  @BeforeClass
  public static void launch() throws Exception {
    // No devices: streams are swapped in directly, so send runs without a connection.
    midlet = Emulator.launch();
  }

  static String exchange(boolean utf8, String command, String reply) throws Exception {
    // Set every call, since test order is not fixed here; it picks the read path.
    midlet.session.utf8Enabled = utf8;
    written = new ByteArrayOutputStream();
    // Captures exactly what send writes, fresh for every exchange.
    midlet.session.outputStream = written;
    midlet.session.inputStream = new ByteArrayInputStream(reply.getBytes("UTF-8")) {
      // Nothing is waiting before the command goes out, so none of the reply is skipped as stale.
      public synchronized int available() {
        return 0;
      }
    };
    return midlet.session.send(command);
  }

  @Test
  public void plainReadEndsAtResultAfterEchoAndInformationLines() throws Exception {
    // The trailing AT after OK must stay unread: the read stops at the result.
    String reply = exchange(false, "AT+CPBR=1", "AT+CPBR=1\r\r\n+CPBR: 1,\"1\",129,\"x\"\r\n\r\nOK\r\nAT");
    assertEquals("AT+CPBR=1\r\n", written.toString("UTF-8"));
    // The plain path keeps OK's CR but not its LF; the UTF-8 path keeps both.
    assertEquals("AT+CPBR=1\r\r\n+CPBR: 1,\"1\",129,\"x\"\r\n\r\nOK\r", reply);
    assertFalse(midlet.session.errorFlag);
    assertEquals(0x00ff00, Emulator.statusColor(midlet));

    reply = exchange(false, "AT+XYZ", "AT+XYZ\r\r\nERROR\r\n");
    assertTrue(reply, reply.endsWith("ERROR\r"));
    assertTrue(midlet.session.errorFlag);
    assertEquals(0xff0000, Emulator.statusColor(midlet));
  }

  @Test
  public void utf8ReadDecodesReplyAndSetsErrorFlagUnlessOk() throws Exception {
    String reply = exchange(true, "AT+CPBR=2", "AT+CPBR=2\r\r\n+CPBR: 2,\"4\",129,\"\u017dofia\"\r\n\r\nOK\r\n");
    assertEquals("AT+CPBR=2\r\n", written.toString("UTF-8"));
    assertTrue(reply, reply.indexOf("+CPBR: 2,\"4\",129,\"\u017dofia\"\r\n") != -1);
    // The UTF-8 path fills the data view itself with the same text.
    assertEquals(reply, midlet.dataView.text.getText());
    assertFalse(midlet.session.errorFlag);
    assertEquals(0x00ff00, Emulator.statusColor(midlet));

    // Lines that only begin with E or O are data, not the result.
    reply = exchange(true, "AT+CMGR=1", "AT+CMGR=1\r\r\n+CMGR: \"REC READ\",\"+123\"\r\nEnd at six\r\nOn time\r\n\r\nOK\r\n");
    assertTrue(reply, reply.endsWith("End at six\r\nOn time\r\n\r\nOK\r\n"));
    assertFalse(midlet.session.errorFlag);

    exchange(true, "AT+XYZ", "AT+XYZ\r\r\nERROR\r\n");
    assertTrue(midlet.session.errorFlag);
    assertEquals(0xff0000, Emulator.statusColor(midlet));

    // A reply cut off before its result counts as an error too.
    exchange(true, "AT+CPBR=2", "AT+CPBR=2\r\r\n+CPBR");
    assertTrue(midlet.session.errorFlag);
  }

  @Test
  public void failedReadShowsErrorText() throws Exception {
    midlet.session.utf8Enabled = false;
    // A null stream makes send fail; it returns the exception's text and marks an error instead of
    // throwing.
    midlet.session.outputStream = null;
    String reply = midlet.session.send("AT");
    assertTrue(reply, reply.startsWith("java.lang.NullPointerException"));
    assertTrue(midlet.session.errorFlag);
    assertEquals(0xff0000, Emulator.statusColor(midlet));
  }
}
