/*
 * Static helpers for converting hex digits and formatting byte arrays as hex.
 */
package jp.telretra.uvl.client.android;

/**
 * SxuptpCommonクラス
 */
final class SxuptpCommon {

  /** 1文字の16進数字を整数値に変換 */
  static int convertCharToInt(char input) {

    // Maps a hex digit of either case to 0 to 15, for example c to 12; any other character gives
    // 0.
    if (input >= '0' && input <= '9') {
      return input - '0';
    }
    if (input >= 'a' && input <= 'f') {
      return input + 10 - 'a';
    }
    if (input >= 'A' && input <= 'F') {
      return input + 10 - 'A';
    }
    return 0;      
  }
  
  /** バイト配列から16進数の文字列を作成 */
static String byteArrayToHexString(byte[] buff, int length) {

    // Each byte becomes two lowercase hex digits, so -1 gives ff.
    String debug = "";
    for (int i=0; i<length; i++) {
      debug = String.format("%s%02x", debug, buff[i]);
    }

    return debug;
}
}
