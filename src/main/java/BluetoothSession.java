/*
 * Manages one Bluetooth serial session that sends AT commands: it finds devices and services
 * through a discovery listener that reports to the owner's screens, opens a stream connection on a
 * background thread, and exchanges command lines with the remote device. The expected order is
 * startDiscovery, then searchServices with an index into the retrieved device list, then connect
 * with a service URL; send and write need the streams that connect opens. Each command is written,
 * then bytes are read until the echoed command prefix has been seen and an OK or ERROR result
 * follows. The outcome is reported through errorFlag and the returned text. utf8Enabled is set
 * during connect when the device offers a UTF-8 character set, and it switches both writing and
 * reading to TextCodec.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothSession {
  /**
   * Screen and logging host; every outcome of discovery, service search and commands is reported
   * through it.
   */
  start owner;
  /**
   * Count of devices found in the current inquiry; startDiscovery resets it to 0 and it is raised
   * before each addDevice call, so the first device is reported as 1.
   */
  int deviceIndex;
  DiscoveryListener discoveryListener;
  DiscoveryAgent agent;
  LocalDevice localDevice;
  /**
   * Passed to retrieveDevices in searchServices, getDeviceName and getDeviceNames, so all three
   * index the same device list.
   */
  int deviceSource;
  OutputStream outputStream;
  InputStream inputStream;
  StreamConnection connection;
  Thread connectThread;
  boolean ready;
  String[] resultTokens;
  /**
   * Both read loops check this on every byte; setting it true ends the current read early, and
   * each read resets it to false.
   */
  boolean aborted;
  /**
   * True after a command unless its reply ended in OK (result 0); connect also sets it when no
   * UTF-8 character set is offered.
   */
  boolean errorFlag;
  /**
   * Selects TextCodec encoding in write and readResponseBytes in sendCommand; cleared by
   * disconnect and at the start of each connection.
   */
  boolean utf8Enabled;
  /**
   * Call counter for showProgress, which redraws only on every sixteenth call.
   */
  int updateCounter;

  public BluetoothSession(start owner, int deviceSource) {
    this.utf8Enabled = false;
    this.outputStream = null;
    this.inputStream = null;
    this.connection = null;
    this.ready = false;
    // Index order matters: readers report 0 for OK and 1 for ERROR, and resultLines in
    // readResponseBytes depends on the same order.
    this.resultTokens = new String[] { "OK", "ERROR" };
    this.aborted = false;
    this.errorFlag = false;

    this.deviceSource = deviceSource;
    this.owner = owner;

    this.discoveryListener = new DiscoveryListener() {
        BluetoothSession session = BluetoothSession.this;

        public final void inquiryCompleted(int discType) {
          this.session.owner.log(new StringBuffer().append("discType=").append(discType).toString());
          // Any type but INQUIRY_ERROR lists the devices found; an error shows an alert.
          if (discType != DiscoveryListener.INQUIRY_ERROR) {
            this.session.owner.showMessage(this.session.owner.texts[183]);
            this.session.owner.showDevices();
          }
          else {
            this.session.owner.showAlert(this.session.owner.texts[191], this.session.owner.texts[190]);
          }
        }

        public final void serviceSearchCompleted(int transID, int respCode) {
          // Only failure codes are handled here; a successful search has already been shown by
          // servicesDiscovered.
          if (respCode != DiscoveryListener.SERVICE_SEARCH_COMPLETED) {
            this.session.owner.log(">>No Services [1]");
            this.session.owner.showScreen(this.session.owner.servicesFailedScreen);
          }
        }

        public final void servicesDiscovered(int transID, ServiceRecord[] recordList) {
          try {
            if (recordList.length > -1) {
              for (int q = 0; q <= recordList.length - 1; q++) {
                // Each record yields a URL with no authentication or encryption and no master role
                // required; connect later opens this URL.
                String url = recordList[q].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                this.session.owner.serviceList.append(url, this.session.owner.icons[1]);
              }
              this.session.owner.log(">>Services OK");
              this.session.owner.showServices();
            }
            else {
              this.session.owner.log(">>No Services [0]");
              this.session.owner.showScreen(this.session.owner.servicesFailedScreen);
            }
          }
          catch (Exception e) {
            // Any exception while building the list, such as a null record array, falls back to
            // the failure screen.
            this.session.owner.log(new StringBuffer().append(">>Services Error [0] (").append(e).append(")").toString());
            this.session.owner.showScreen(this.session.owner.servicesFailedScreen);
          }
        }

        public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
          BluetoothSession.this.deviceIndex += 1;
          // The name falls back to the Bluetooth address, and stays an empty string when both
          // lookups fail.
          String devname = "";
          try {
            devname = device.getFriendlyName(false);
          }
          catch (Exception e) {
            try {
              devname = device.getBluetoothAddress();
            }
            catch (Exception e2) {}
          }
          this.session.owner.addDevice(BluetoothSession.this.deviceIndex, devname);
        }
      };
  }

  /**
   * Sends a command and shows its result on screen.
   */
  final String send(String command) {
    return sendCommand(command, true);
  }

  /**
   * Called with showStatus false when the result should not be shown, as connect does when it sets
   * the character set.
   */
  final String sendCommand(String command, boolean showStatus) {
    showProgress(0L);

    this.aborted = false;
    this.errorFlag = false;
    // Unread bytes left from an earlier reply are dropped so they are not taken for this command's
    // echo or result; a failure here, such as having no open stream, is ignored.
    try {
      if (this.inputStream.available() > 0) {
        this.inputStream.skip(this.inputStream.available());
      }
    }
    catch (Exception e) {}

    if (this.utf8Enabled) {
      return readResponseBytes(command, showStatus);
    }
    else {
      return readResponse(command, showStatus);
    }
  }

  /**
   * Returns false instead of throwing, so readResponseBytes can stop at once when the line cannot
   * be sent.
   */
  final boolean write(String data) {
    try {
      this.owner.log(new StringBuffer().append("wrt: ").append(data).toString());
      if (this.utf8Enabled) {
        this.outputStream.write(TextCodec.encode(data));
      }
      else {
        // Without UTF-8 mode the platform default encoding is used.
        this.outputStream.write(data.getBytes());
      }
      this.outputStream.flush();
      return true;
    }
    catch (Exception e)  {
      this.owner.log(new StringBuffer().append("wrt()-> ").append(e).toString());
      return false;
    }
  }

  /**
   * Plain read: sends the command with CR LF, then reads byte by byte, treating each byte as one
   * character, until the echo and a result token appear or the stream ends.
   */
  private String readResponse(String command, boolean showStatus) {
    this.aborted = false;
    this.owner.log(new StringBuffer().append(">>GET '").append(command).append("', '").append(showStatus).append("'").toString());
    // The echo is matched on the part before '=', upper-cased; for AT+CSCS=? the prefix is
    // AT+CSCS.
    String prefix = command;
    if (command.indexOf("=") != -1) {
      prefix = prefix.substring(0, prefix.indexOf("="));
    }

    prefix = prefix.toUpperCase();
    long position = 0L;
    try {
      int b = -1;
      this.outputStream.write(command.getBytes());
      this.outputStream.write(13);
      this.outputStream.write(10);
      this.outputStream.flush();
      String received = "";
      boolean echoSeen = false;

      // One byte is always read ahead: each pass appends the current byte, then reads the next one
      // before checking.
      b = this.inputStream.read();
      String collectText = "";
      int result = -1;
      while (b != -1 && !this.aborted) {
        String ch = new StringBuffer().append("").append((char)b).toString();
        received = new StringBuffer().append(received).append(ch).toString();
        collectText = new StringBuffer().append(collectText).append(ch.toUpperCase()).toString();

        b = this.inputStream.read();
        position += 1L;
        showProgress(position);
        if (!echoSeen) {
          try {
            if (collectText.indexOf(prefix) != -1) {
              echoSeen = true;
            }
          }
          catch (Exception e) {}
        }

        int i = 0;
        // Tokens are searched anywhere in the text gathered so far, with OK tried before ERROR.
        while (i <= this.resultTokens.length - 1)  {
          if (collectText.indexOf(this.resultTokens[i]) != -1) {
             result = i;
             break;
          }
          i += 1;
        }

        // A result token only counts once the command echo has been seen
        if (!echoSeen) {
          result = -1;
        } else {
          if (result != -1) {
            if (showStatus) this.owner.showResult(result);
            break;
          }
        }
      }
      // Appends the byte that was read ahead, unless the stream ended.
      String response = received;
      if (b != -1) response = new StringBuffer().append(received).append("").append((char)b).toString();
      // Both ERROR (1) and no result (-1, when the stream ends or the read is aborted) count as
      // errors.
      this.errorFlag = result != 0;
      this.owner.log("<!--DATA");
      this.owner.logBytes(response.getBytes());
      this.owner.log("END-->");
      return response;
    }
    catch (Exception e) {
      // Status code 2 marks a failed exchange; the exception text is returned in place of a reply.
      if (showStatus) this.owner.showResult(2);
      this.errorFlag = true;
      this.owner.log(new StringBuffer().append(">>Get Error (").append(e).append(")").toString());
      return new StringBuffer().append("").append(e).toString();
    }
  }

  /**
   * UTF-8 read: gathers raw bytes and shows them as hex while reading, then decodes them with
   * TextCodec once a whole OK or ERROR line has arrived after the echo.
   */
  private String readResponseBytes(String command, boolean showStatus) {
    this.errorFlag = false;
    this.aborted = false;
    this.owner.log(new StringBuffer().append(">>GET8 '").append(command).append("', '").append(showStatus).append("'").toString());
    String prefix = command;
    if (command.indexOf("=") != -1) prefix = prefix.substring(0, prefix.indexOf("="));
    // A trailing '?' is also dropped, so AT+CMER? and AT+CMER=0,0 both give the prefix AT+CMER.
    if (prefix.endsWith("?")) prefix = prefix.substring(0, prefix.length() - 1);
    prefix = prefix.toUpperCase();

    // Bytes are kept as decimal strings and turned back into bytes after the loop.
    Vector receivedBytes = new Vector();
    // Result detection looks at whole lines, in resultTokens order: "OK" or "ERROR" with the line
    // end.
    String[] resultLines = new String[2];
    resultLines[0] = new StringBuffer().append(this.resultTokens[0]).append(TextCodec.lineEnd).toString();
    resultLines[1] = new StringBuffer().append(this.resultTokens[1]).append(TextCodec.lineEnd).toString();
    long pos = 0L;
    try {
      boolean written = write(new StringBuffer().append(command).append(TextCodec.lineEnd).toString());

      if (!written) {
        this.owner.log("stop();");
        return ">>STOP";
      }

      boolean echoSeen = false;
      int b = this.inputStream.read();
      String upperText = new StringBuffer().append("").append((char)b).toString().toUpperCase();
      String lineEnd = TextCodec.lineEnd;

      // The echoed command is expected to begin with "A"
      if (!upperText.equals("A")) {
        upperText = new StringBuffer().append("A").append(upperText).toString();
      }

      int result = -1;
      while (b != -1 && !this.aborted) {
        // Once a result is found no further byte is read, and the loop exits at the break below.
        if (result == -1) {
          b = this.inputStream.read();
          pos += 1L;
          showProgress(pos);
          upperText = new StringBuffer().append(upperText).append(new StringBuffer().append("").append((char)b).toString().toUpperCase()).toString();
          if (b != -1) receivedBytes.addElement(new StringBuffer().append("").append(b).toString());
        }

        try {
          // Hex dump of each byte while reading; display errors are ignored so they cannot end the
          // read.
          this.owner.dataView.append(new StringBuffer().append("").append(Integer.toString(b, 16)).append(" ").toString(), false);
        }
        catch (Exception e) {}

        if (!echoSeen) {
          if (upperText.indexOf(prefix) != -1) {
            echoSeen = true;
            this.owner.log(new StringBuffer().append("SYS: true (").append(upperText.indexOf(prefix)).append(")").toString());
            // The text is cleared once the echo is found, so result lines are matched from a fresh
            // start.
            upperText = "";
          }
        }
        else {
          // A complete line that is "OK" or "ERROR" is taken as the result
          try {
            // Only whole lines are checked, so a line that merely begins with O or E, or later text
            // in a line, cannot be taken for a result.
            if (upperText.endsWith(lineEnd)) {
              int q = 0;
              while (q <= this.resultTokens.length - 1) {
                if (upperText.equals(resultLines[q])) {
                  result = q;
                  this.owner.log("SYS: brk");
                  break;
                }
                q += 1;
              }
            }
          }
          catch (Exception e) {}
        }

        // Text is kept per line: clearing it at each line end lets the equals test above see a
        // single line, for example OK followed by lineEnd.
        if (upperText.endsWith(lineEnd)) upperText = "";

        if (result != -1)
          break;
      }
      // Anything after the result line is discarded so it does not begin the next reply.
      if (this.inputStream.available() > 0) {
        this.owner.log(new StringBuffer().append("Skip #").append(this.inputStream.available()).toString());
        this.inputStream.skip(this.inputStream.available());
      }
      this.errorFlag = result != 0;
      if (showStatus) this.owner.showResult(result);

      byte[] bytes = new byte[receivedBytes.size()];

      for (int q = 0; q <= bytes.length - 1; q++) {
        // The cast to byte turns values above 127 into negatives, for example 200 becomes -56,
        // which is the same byte.
        bytes[q] = (byte)Integer.parseInt((String)receivedBytes.elementAt(q));
      }
      String text = TextCodec.decode(bytes, 0, bytes.length);
      try {
        // Replace the hex dump with the decoded text
        this.owner.dataView.clear();
        this.owner.log("<!--DATA");
        this.owner.dataView.append(text, true);
        this.owner.log("END-->");
      }
      catch (Exception e) {}
      return text;
    }
    catch (Exception e) {
      if (showStatus) this.owner.showResult(2);
      this.errorFlag = true;
      this.owner.log(new StringBuffer().append(">>Get8 Error (").append(e).append(")").toString());
      return new StringBuffer().append("").append(e).toString();
    }
  }

  /**
   * Starts a new inquiry; devices then arrive through deviceDiscovered, and the end through
   * inquiryCompleted.
   */
  final void startDiscovery() {
    this.deviceIndex = 0;
    try {
      this.localDevice = LocalDevice.getLocalDevice();
      this.agent = this.localDevice.getDiscoveryAgent();
      // The general inquiry access code is used; results come back through discoveryListener.
      this.agent.startInquiry(DiscoveryAgent.GIAC, this.discoveryListener);
    }
    catch (Exception e) {
      // A failure to get the local device or to start the inquiry is handed to the owner's error
      // handler.
      this.owner.log(new StringBuffer().append(">>Inquiry/Local device Error (").append(e).append(")").toString());
      this.owner.onBluetoothError();
    }
  }

  /**
   * Paints a 25-pixel band in the given colour and draws the message in black; serviceRepaints
   * makes it show before the caller goes on.
   */
  final void showStatus(String message, int color)  {
    this.owner.statusCanvas.graphics.setColor(color);
    int statusTop = this.owner.statusCanvas.getWidth() - 25;
    this.owner.statusCanvas.graphics.fillRect(0, statusTop, this.owner.statusCanvas.getWidth(), 25);
    this.owner.statusCanvas.graphics.setColor(0);
    this.owner.statusCanvas.graphics.drawString(message, 0, statusTop, this.owner.statusCanvas.anchor);
    this.owner.statusCanvas.repaint();
    this.owner.statusCanvas.serviceRepaints();
  }

  /**
   * Runs once per byte read, so only every sixteenth call redraws: when the counter reaches 16,
   * the band is painted white with the byte count and the counter restarts at 0.
   */
  private void showProgress(long counter) {
    this.updateCounter += 1;
    if (this.updateCounter > 15) {
      this.updateCounter = 0;
      int statusTop = this.owner.statusCanvas.getWidth() - 25;
      this.owner.statusCanvas.graphics.setColor(0xffffff);
      this.owner.statusCanvas.graphics.fillRect(0, statusTop, this.owner.statusCanvas.getWidth(), 25);
      this.owner.statusCanvas.graphics.setColor(0);
      this.owner.statusCanvas.graphics.drawString(new StringBuffer().append("(").append(counter).append(")").toString(), 0, statusTop, this.owner.statusCanvas.anchor);
      this.owner.statusCanvas.repaint();
      this.owner.statusCanvas.serviceRepaints();
    }
  }

  final void cancelDiscovery() {
    try  {
      // Errors are ignored, including the case where no inquiry was ever started and agent is
      // still null.
      this.agent.cancelInquiry(this.discoveryListener);
    }
    catch (Exception e) {}
  }

  final void searchServices(int index) {
    // index refers to the list returned by retrieveDevices; an index out of range fails inside the
    // try below and is only logged.
    RemoteDevice[] devices = this.agent.retrieveDevices(this.deviceSource);

    UUID[] uuids = { new UUID(4355L), new UUID(256L) };

    try {
       // devicePath is built from the device name, falling back to a fixed text plus '/' when that
       // fails.
       this.owner.devicePath = this.owner.toPath(getDeviceName(index));
    }
    catch (Exception e) {
       this.owner.devicePath = new StringBuffer().append(this.owner.texts[206]).append("/").toString();
    }
    try {
      // A null attribute set asks for the default attributes; results arrive through
      // servicesDiscovered and serviceSearchCompleted.
      this.agent.searchServices(null, uuids, devices[index], this.discoveryListener);
    }
    catch (Exception e) {
      this.owner.log(new StringBuffer().append(">>Start Service Discovery Error (").append(e).append(")").toString());
    }
  }

  /**
   * Each close has its own try, so one failure does not keep the others from closing.
   */
  final void disconnect() {
    try {
      try {
        this.outputStream.close();
      }
      catch (Exception e) {}
      try {
        this.inputStream.close();
      }
      catch (Exception e) {}
      try  {
        this.connection.close();
      }
      catch (Exception e) {}

      this.connection = null;
      this.inputStream = null;
      this.outputStream = null;
    }
    catch (Exception e) {}
    // Reset so the next connection starts in plain mode until UTF-8 is negotiated again.
    this.utf8Enabled = false;
  }

  final void connect(final String url) {
    // Opening the connection blocks, so it runs on its own thread; success or failure is shown by
    // switching screens.
    this.connectThread = new Thread()  {
      BluetoothSession session = BluetoothSession.this;

      public final void run() {
        try {
          this.session.disconnect();
          BluetoothSession.this.connection = (StreamConnection)Connector.open(url);
          BluetoothSession.this.outputStream = BluetoothSession.this.connection.openOutputStream();
          BluetoothSession.this.inputStream = BluetoothSession.this.connection.openInputStream();
          this.session.owner.log(">>Connect OK");
          BluetoothSession.this.utf8Enabled = false;

          // The fourth option turns on UTF-8 negotiation; with fewer than four options the index
          // fails and the connect is reported as failed.
          boolean[] checkBoxItems = new boolean[this.session.owner.optionsGroup.size()];
          this.session.owner.optionsGroup.getSelectedFlags(checkBoxItems);
          if (checkBoxItems[3]) {
            // This query runs while utf8Enabled is still false, so it uses the plain read path.
            String str = BluetoothSession.this.send("AT+CSCS=?");
            if (str.indexOf("UTF-8") != -1) {
              BluetoothSession.this.sendCommand(new StringBuffer().append("AT+CSCS=").append(this.session.owner.quote).append("UTF-8").append(this.session.owner.quote).toString(), false);
              this.session.owner.log("AT: UTF-8");
            } else if (str.indexOf("UTF8") != -1) {
              BluetoothSession.this.sendCommand(new StringBuffer().append("AT+CSCS=").append(this.session.owner.quote).append("UTF8").append(this.session.owner.quote).toString(), false);
              this.session.owner.log("AT: UTF8");
            }
            else {
              // When neither spelling is offered, the flag is forced so that UTF-8 stays off.
              BluetoothSession.this.errorFlag = true;
              this.session.owner.log("AT: -");
            }
            // errorFlag here comes from the AT+CSCS set command, so only an OK reply turns UTF-8
            // on.
            if (!BluetoothSession.this.errorFlag)
              BluetoothSession.this.utf8Enabled = true;
          }
          else {
            this.session.owner.log("UTF8 vypnuté");
          }
          this.session.owner.log(new StringBuffer().append("UTF-8: ").append(BluetoothSession.this.utf8Enabled).toString());
          try {
              // Sent in the mode just chosen; a failure here does not stop the connect.
              BluetoothSession.this.send("AT+CMER=0,0");
          }
          catch (Exception e) {}

          this.session.owner.setBusy(false);
          this.session.owner.showScreen(this.session.owner.connectedScreen);
        }
        catch (Exception e) {
          this.session.owner.showScreen(this.session.owner.connectFailedScreen);

          this.session.owner.log(new StringBuffer().append(">>Connect Error (").append(e).append(")").toString());
        }
      }
    };
    this.connectThread.start();
  }

  /**
   * Tries the friendly name, then the address, then a fixed text.
   */
  final String getDeviceName(int index) {
    RemoteDevice[] devices = this.agent.retrieveDevices(this.deviceSource);
    String name = null;
    try {
       name = devices[index].getFriendlyName(false);
    }
    catch (Exception e0) {
      try {
        name = devices[index].getBluetoothAddress();
      }
      catch (Exception e1) {
        name = this.owner.texts[120];
      }
    }

    return name;
  }

  /**
   * Each entry reads 'name (address)'; when the friendly name fails only the address is kept, or
   * an empty string when that fails too.
   */
  final String[] getDeviceNames() {
    RemoteDevice[] devices = this.agent.retrieveDevices(this.deviceSource);
    String[] names = new String[devices.length];

    for (int i = 0; i <= devices.length - 1; i++) {
      String str = "";
      try {
        str = devices[i].getBluetoothAddress();
      }
      catch (Exception e0) {}

      try {
        str = new StringBuffer().append(devices[i].getFriendlyName(false)).append(" (").append(str).append(")").toString();
        names[i] = str;
      }
      catch (Exception e) {
        names[i] = str;
      }
    }

    return names;
  }
}
