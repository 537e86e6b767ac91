import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the data read from the phone as one text.
 */
final class DataView extends Form {
  start owner;
  StringItem text;

  DataView(start owner, String title) {
    super(title);
    this.owner = owner;
    this.text = new StringItem(null, "");
    append(this.text);
  }

  /**
   * Adds text to what is shown and, when log is true, writes it to the log as well.
   */
  void append(String text, boolean log) {
    // The whole text is rebuilt on every call; it only grows until clear, which start calls before
    // each plain reply.
    this.text.setText(new StringBuffer().append(this.text.getText()).append(text).toString());
    if (log) this.owner.log(text);
  }

  void clear() {
    this.text.setText("");
  }
}
