/*
 * Converts byte arrays to lowercase hex text and back, two characters per byte.
 */
package utils;

/** Converts between bytes and hex strings. */
public class HexUtil {

  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  public static String formatHexString(byte[] data) {
    StringBuilder sb = new StringBuilder();
    for (byte b : data) {
      // The mask drops sign extension: byte -85 gives -6 & 0x0f = 10 and -85 & 0x0f = 11, so "ab".
      sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
    }
    return sb.toString();
  }

  /** Throws on a null, odd-length or non-hex string. */
  public static byte[] hexStringToBytes(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("odd length hex string: " + hex);
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      // Character.digit accepts either case, so "0a0B" gives bytes 10 and 11, and it returns -1
      // for a character that is not hex.
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("not a hex string: " + hex);
      }
      bytes[i] = (byte) (high << 4 | low);
    }
    return bytes;
  }
}
