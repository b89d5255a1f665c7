/*
 * Reads a received result frame through absolute big-endian reads: function code at byte 0, frame
 * number at 2, result code at 4, a 4-byte data size at 6, and data from byte 10. The status number
 * is derived from the result code when the object is built.
 */
package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;

/**
  * SxuptpResultUrb.java
  *
  * UPEC結果URBを取得するクラス
  */
class SxuptpResultUrb extends Urb
{

	/**
	 * コンストラクタ
	 * @param receive 受信データ
	 */
	SxuptpResultUrb(byte[]receive) {
		
		//受信データをセット
		recvData = ByteBuffer.wrap(receive);
		
		//ステータスをセット
		switch (getResult() & 0xffff) {
		// The short result is sign-extended, so the mask keeps its 16 bits: a result of -3 becomes
		// 0xfffd and status 17; any value other than the three listed gives 3.
		case 0xfffd:
			status = 17;
			break;
		case 0xfffe:
		case 0xffff:
			status = 20;
			break;
		default: //その他のすべてのエラー
			status =  3;
			break;
		}
	}
	
	
	/**
	 * データサイズ領域のオフセットを取得する
	 * @return データサイズ領域のオフセット
	 */
	@Override
	protected int getDataSizeOffset() {
		return 6;
	}
	
	
	/**
	 * データ領域を取得する
	 * @return データ領域のバイト配列
	 */
	@Override
	ByteBuffer getReceiveData() {
		ByteBuffer data = null;
		int dataSize = getDataSize();
		// The declared size is capped at the bytes present after the 10-byte header, e.g. a
		// 14-byte frame declaring 8 copies only bytes 10 to 13; a size of zero or less returns
		// null.
		int available = recvData.limit() - 10;
		if (dataSize > available) {
			dataSize = available;
		}
		if (dataSize > 0) {
			byte buff[] = new byte[dataSize];
			for(int i=0; i<dataSize; ++i) {
				buff[i] = recvData.get(i+10);
			}
			data = ByteBuffer.wrap(buff);
		}
		return data;
	}
	
	
	/**
	 * SXUPTP機能コードを取得する
	 * @return SXUPTP機能コード
	*/
	@Override
	short getFunction() {
		return recvData.getShort(0);
	}
	
	

	/**
	  * フレーム番号を取得する
	  * @return フレーム番号
	*/
	@Override
	short getFrameNumber() {
		return recvData.getShort(2);
	}
	

   /**
	* 結果コードを取得する
	* @return 結果コード
	*/
    short getResult() {
    	return recvData.getShort(4);
    }
	
	
	/**
	 * データサイズを取得する
	 * @return データサイズ
	*/ 
	int getDataSize() {
		return recvData.getInt(6);
	}
	
	
	/**
	 * インスタンスの文字列表現を返す　※デバッグ用
	 * @return 文字列表現
	 */
	@Override
	public String toString() {
	 	ByteBuffer data = getReceiveData();
		return String.format( "Function :%04x%nFrame Num:%4d%nResult   :%04x%nData Size:%4d"
				, getFunction()
				, getFrameNumber()
				, getResult()
				, getDataSize()
				)
		+ ((getDataSize() > 0) ? 
				String.format( "%nData     :%s"
						, ((data != null) ? SxuptpCommon.byteArrayToHexString(data.array(), data.array().length) : "NONE")) : "");
	}


}
