/**
 * Text on the serial line in UTF-8, through the platform's own "UTF-8" encoding.
 */
final class TextCodec {
  static String lineEnd = "\r\n";

  static byte[] encode(String text) {
    try {
      return text.getBytes("UTF-8");
    }
    catch (Exception e) {
      // Without UTF-8 support this falls back to the platform default, so non-ASCII text may
      // differ.
      return text.getBytes();
    }
  }

  static String decode(byte[] bytes, int offset, int length) {
    try {
      return new String(bytes, offset, length, "UTF-8");
    }
    catch (Exception e) {
      return new String(bytes, offset, length);
    }
  }
}
