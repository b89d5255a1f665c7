/*
 * Interprets a location record held as bytes. Byte 0 is a speed letter, bytes 1 and 2 hold the
 * root hub controller and port characters, and an M anywhere marks multiple interfaces;
 * getLocation turns the NUL-terminated text into a String.
 */
package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;

/**
 * ロケーション情報の文字列置換
 */
class UsbLocationInfo {

	/**
	 * コンストラクタ
	 * @param buff ロケーション情報のバイト列
	 */
	UsbLocationInfo(ByteBuffer buff) {
		location = buff;
	}

	/**
	 * バイナリ配列を取得する
	 * @return ロケーション情報のバイナリ配列
	 */
	byte[] getArray() {
		return location.array();
	}

	/**
	 * デバイススピードを取得する
	 * @return デバイススピード
	  */
	int getDeviceSpeed() {
		int deviceSpeed = 0;
		byte speed = location.get(0);

		 SxLog.i( String.format("Speed:%c",speed));
		// F gives 2, L gives 1, H gives 3, and S or any other byte gives 0.
		switch (speed) {
		case 'F':
			deviceSpeed = 2;
			break;
		case 'L':
			deviceSpeed = 1;
			break;
		case 'H':
			deviceSpeed = 3;
			break;
		case 'S':
		default:
			deviceSpeed = 0;
			break;
		}
		return deviceSpeed;
	}

	/**
	 * ロケーション情報を取得する
	 * @return ロケーション情報
	 */
	String getLocation() {
    	//0x00で終端されたASCII文字列である
		char[] loc = new char[16];
    	int i;
    	for( i = 0; (i < 16
    				   && (i < location.limit())); i++) {
    		byte val = location.get(i);
    		if (val != '\0')
    			loc[i] = (char)(val & 0xff);	//unsignedなのでMASKしてintに・・・
    		else
    			break;
    	}
    	// Unfilled slots stay '\0', so the returned String is always 16 characters long, e.g. a
    	// 3-byte location gives 3 letters followed by 13 NUL characters.
    	return new String(loc);
	}


	/**
	* 最初のUHUBかDVCにつながっているroot Hubのコントローラ番号を取得する
	* @return root Hubのコントローラ番号
	*/
	int getControlNumber() {
		byte num = location.get(1);
		return SxuptpCommon.convertCharToInt((char)num);
	}


	/**
	* 最初のUHUBかDVCにつながっているroot Hubのポート番号を取得する
	* @return root Hubのポート番号
	 */
	int getRootHubPortNumber() {
	  byte num = location.get(2);
	  return SxuptpCommon.convertCharToInt((char)num);
	}


	/**
	 * Multiインターフェースがあるかどうか
	 * @return multi Interfaceがあればtrue
	 */
	Boolean hasMultiInterface() {
		// Scans every byte up to the limit, past any NUL terminator.
		for( int i = 0; i < location.limit(); i++) {
			byte mark = location.get(i);
			if ((mark == 'M') || (mark == 'm'))
				return true;
		}
		return false;
	}


	/**
	* 文字列変換
	* @return ロケーション情報
	 */
	@Override
	public String toString() {
		return JcpCommon.byteToString(location.array());
	}



   // #プライベートメンバ
   private ByteBuffer location;  //ロケーション情報
}
