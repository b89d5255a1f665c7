/*
 * Static helpers for the JCP code: ASCII text to and from byte arrays, packing and unpacking 16-
 * and 32-bit integers at an offset, and formatting integers and byte runs as dotted IPv4 and
 * colon-separated MAC strings. The integer readers return 0 for out-of-range input, so a genuine 0
 * and a failure look alike.
 */
package jp.telretra.uvl.client.android;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class JcpCommon {

	public static String byteToString(byte[] value)
	{
		String ret;
		try {
			ret = new String(value, "US-ASCII");
		} catch(UnsupportedEncodingException e) {
			// The fallback renders each byte as two lowercase hex digits, e.g. byte -1 becomes ff.
			StringBuilder sb = new StringBuilder();
			for(byte b : value)
			{
			  sb.append(String.format("%02x", b & 0xff));
			}
			ret = sb.toString();
		}
		return ret;
	}

	public static String byteToString(byte[] value, int offset, int length)
	{
		String ret;
		try {
			// Reads exactly length bytes from offset; 0 bytes inside the range stay in the string,
			// so callers first measure up to the first 0.
			ret = new String(value, offset, length, "US-ASCII");
		} catch (UnsupportedEncodingException e){
			byte[] newArray = Arrays.copyOfRange(value, offset, offset + length);
			StringBuilder sb = new StringBuilder();
			for(byte b : newArray) {
				sb.append(String.format("%02x", b & 0xff));
			}
			ret = sb.toString();
		}
		return ret;
	}


	/**
	stringをbyte[]型へ変換
	@param value 変換文字列(string)
	@return 変換後のデータ(byte[])
	*/
	public static byte[] toByteArray(String value){
		byte[] data = null;
		// Null or empty input yields null, not an empty array; an encoding failure yields an empty
		// array.
		if((value != null) && (value.length() != 0)){
			byte[] ascii;
			try {
				ascii = value.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				ascii = new byte[0];
				return ascii;
			}
			data = new byte[ascii.length];
			System.arraycopy(ascii, 0, data, 0, ascii.length);
		}

		return data;
	}

	/**
	short型からbyte[]型へ変換
	@param value 変換整数値(short)
	@param data 格納先データ(byte[])
	@param offset 格納先データ書き込み開始オフセット(int)
	@param isBigEndian True:送信データがビッグエンディアンの形式を使用する
	@return True:成功 False:失敗
	*/
	public static boolean toByteArray(short value, byte[] data, int offset, boolean isBigEndian){
		
		boolean ret = true;
		int size = Short.SIZE / 8;
		// Needs offset + 2 <= data.length; e.g. a 4-byte array accepts offsets 0 to 2.
		if((data == null) || (data.length < size) || (offset < 0) || ((data.length - size) < offset))return false;

		byte[] bytes = new byte[size];
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		// ByteBuffer writes the most significant byte first, so 0x1234 lands as 0x12 then 0x34.
		buf.putShort(value);

		for(int i=0; i <size; ++i){
			data[offset + i] = bytes[i];
		}
		return ret;
	}

	/**
	int型からbyte[]型へ変換
	@param value 変換整数値(int)
	@param data 格納先データ(byte[])
	@param offset 格納先データ書き込み開始オフセット(int)
	@param isBigEndian True:送信データがビッグエンディアンの形式を使用する
	@return True:成功 False:失敗
	*/
	static boolean toByteArray(int value, byte[] data, int offset, boolean isBigEndian){

		boolean ret = true;
		int size = Integer.SIZE / 8;

		// No bounds check here: the caller must leave four bytes from offset, or the copy throws
		// ArrayIndexOutOfBoundsException.
		byte[] bytes = new byte[size];
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		buf.putInt(value);

		for(int i=0; i <size; ++i){
			data[offset + i] = bytes[i];
		}
		return ret;
	}

	/**
	byte[]型からshort型への変換
	@param data 変換データ(byte[])
	@param offset 変換開始オフセット
	@param isBigEndian True:送信データがビッグエンディアンの形式を使用する
	@return 変換値 失敗する場合は 0 を返す
	*/
	public static short byteArrayToshort(byte[] data, int offset, boolean isBigEndian){

		short ret = 0;
		int size = Short.SIZE / 8;
		if((data == null) || (data.length < size) || (offset < 0) || ((data.length - size) < offset))return ret;

		int shift = 0;
		// With the flag true, byte offset+i is shifted by 8*i, so the first byte is least
		// significant; bytes 02 00 give 2 here and 512 in the other branch, which takes the first
		// byte as most significant.
		if(isBigEndian){
			// ビッグエンディアン
			for(int i=0; i <size; ++i){
				shift = i * 8;
				// += narrows the sum back to short, so results at or above 0x8000 come out
				// negative.
				ret += Integer.valueOf(data[offset + i] & 0xFF).shortValue() << shift;
			}
		}else{
			// リトルエンディアン
			ret = 0;
			ret += Integer.valueOf(data[offset + 0] & 0xFF).shortValue() << 8;
			ret += Integer.valueOf(data[offset + 1] & 0xFF).shortValue();
		}
		return ret;
	}

	/**
	byte[]型からint型への変換
	@param data 変換データ(byte[])
	@param offset 変換開始オフセット
	@param isBigEndian True:送信データがビッグエンディアンの形式を使用する
	@return 変換値 失敗する場合は 0 を返す
	*/
	public static int byteArrayToint(byte[] data, int offset, boolean isBigEndian){

		int ret = 0;
		int size = Integer.SIZE / 8;
		if((data == null) || (data.length < size) || (offset < 0) || ((data.length - size) < offset))return ret;

		int shift = 0;
		if(isBigEndian){
			// ビッグエンディアン
			for(int i=0; i <size; ++i){
				shift = i * 8;
				ret |= Integer.valueOf(data[offset + i] & 0xFF) << shift;
			}
		}else{
			// リトルエンディアン
			ret = 0;
			// First byte is most significant: bytes C0 A8 00 01 give 0xC0A80001, the form
			// JcpServer reads the IP in.
			ret |= Integer.valueOf(data[offset + 0] & 0xFF) << 24;
			ret |= Integer.valueOf(data[offset + 1] & 0xFF) << 16;
			ret |= Integer.valueOf(data[offset + 2] & 0xFF) << 8;
			ret |= Integer.valueOf(data[offset + 3] & 0xFF);
		}
		return ret;
	}

	/**
	整数値から IPアドレス形式への変換
	@param value 変換整数値(int)
	@param isBigEndian 未使用 (常に上位バイトから変換する)
	@return 変換值
	*/
	public static String toIpAddress(int value, boolean isBigEndian){

		int [] octets = new int[4];

		// The top byte always comes first and the masks drop sign bits; 0xC0A80001 becomes
		// 192.168.0.1.
		octets[0] = (value >> 24) & 0xff;
		octets[1] = (value >> 16) & 0xff;
		octets[2] = (value >> 8) & 0xff;
		octets[3] = (value >> 0) & 0xff;

		return String.valueOf(octets[0]) + "." +
				String.valueOf(octets[1]) + "." +
				String.valueOf(octets[2]) + "." +
				String.valueOf(octets[3]);
	}

	/**
	byte配列からMACアドレスへの変換
	@param value 変換データ(byte[])
	@param offset 変換開始オフセット
	@return 変換值
	*/
	public static String toMacAddress(byte[] value, int offset){

		// Needs six bytes from offset; a negative byte prints as its unsigned hex, so -1 shows as
		// FF.
		return String.format("%1$02X:%2$02X:%3$02X:%4$02X:%5$02X:%6$02X",
				value[offset + 0],
				value[offset + 1],
				value[offset + 2],
				value[offset + 3],
				value[offset + 4],
				value[offset + 5]);
	}
}
