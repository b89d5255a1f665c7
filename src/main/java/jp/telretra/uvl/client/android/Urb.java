package jp.telretra.uvl.client.android;

import android.hardware.usb.UsbConstants;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * URB(USB Request Block)の基底クラス
 * <p>サブクラスはコンストラクタで endpoint と sendData(flip済み)を設定し、
 * IN方向では受信先として recvData を設定する。</p>
 * <p>SXUPTP機能コード(getFunction)：下位がURB種別、0x8000がOUT方向、
 * 0x4000がキャンセル。</p>
 * <ul>
 * <li>0x0001 / 0x8001 コントロール IN / OUT (ControlUrb)</li>
 * <li>0x0002 / 0x8002 バルク IN / OUT</li>
 * <li>0x0003 / 0x8003 インタラプト IN / OUT</li>
 * </ul>
 * <p>ステータス：1 送信待ち、2 送信済み、3 完了、0x10ビット エラー
 * (17 ストール、18 タイムアウト、20 エラー)、0x80ビット キャンセル。</p>
 */
abstract class Urb {

	/** 対象エンドポイント */
	SxuptpEndpoint endpoint;

	/** 送信データ(ヘッダ以降のペイロード、flip済み) */
	ByteBuffer sendData;

	/** 受信データ(IN方向では呼び出し元バッファをラップしたもの) */
	ByteBuffer recvData;

	/** ステータス(送信スレッドと受信スレッドの両方から参照される) */
	volatile int status;

	/** フレーム番号 */
	private short frameNumber;

	/** 受信データ設定済みフラグ */
	private volatile boolean received = false;

	/** 完了通知先 */
	private UrbCompletionListener completionListener;

	/** 非同期要求の元になったUsbRequest */
	private UsbRequest usbRequest;

	/**
	 * データサイズ領域のオフセットを取得する
	 * @return データサイズ領域のオフセット
	 */
	protected abstract int getDataSizeOffset();

	/**
	 * SXUPTP機能コードを取得する
	 * <p>バルク/インタラプト用。エンドポイント種別3はインタラプト(0x0003)、
	 * それ以外はバルク(0x0002)。OUT方向は0x8000、キャンセル時は0x4000を加える。</p>
	 * @return SXUPTP機能コード
	 */
	short getFunction() {
		short function = 2;
		if (endpoint != null) {
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
				function = 3;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				function |= (short) 0x8000;
			}
		}
		if ((status & 0x80) > 0) {
			function |= 0x4000;
		}
		return function;
	}

	/**
	 * フレーム番号を取得する
	 * @return フレーム番号
	 */
	short getFrameNumber() {
		return frameNumber;
	}

	/**
	 * フレーム番号を設定する
	 * @param frameNumber フレーム番号
	 */
	void setFrameNumber(short frameNumber) {
		this.frameNumber = frameNumber;
	}

	/**
	 * ステータスを取得する
	 * @return ステータス
	 */
	int getStatus() {
		return status;
	}

	/**
	 * ステータスを設定する
	 * @param status ステータス
	 */
	void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 送信バッファを取得する
	 * <p>sendData を共有する先頭位置の複製を返す。パケット作成時の相対putで
	 * sendData 自体の位置が進まないため、キャンセル時など同じURBから
	 * 再度パケットを作成しても同じデータが載る。</p>
	 * @return 送信バッファ(位置0、リミットはデータ長)。sendData が無い場合null
	 */
	ByteBuffer getSendBuffer() {
		if (sendData == null) {
			return null;
		}
		ByteBuffer buffer = sendData.duplicate();
		((Buffer) buffer).rewind();
		return buffer;
	}

	/**
	 * 対象エンドポイントを取得する
	 * @return エンドポイント
	 */
	SxuptpEndpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * 受信データを取得する
	 * <p>データは array() の先頭から格納され、limit() が受信サイズとなる。</p>
	 * @return 受信データ。データを受信していない場合null
	 */
	ByteBuffer getReceiveData() {
		return received ? recvData : null;
	}

	/**
	 * 受信データを設定する
	 * <p>recvData があればその先頭へコピーし(収まる分のみ)、無ければ新たに確保する。</p>
	 * @param data 受信データ
	 * @param size 受信サイズ
	 */
	void setReceiveData(byte[] data, int size) {
		int length = 0;
		if (data != null && size > 0) {
			length = Math.min(size, data.length);
		}
		if (recvData != null && recvData.hasArray()) {
			length = Math.min(length, recvData.capacity());
			System.arraycopy(data, 0, recvData.array(), recvData.arrayOffset(), length);
			((Buffer) recvData).clear();
			((Buffer) recvData).limit(length);
		} else {
			recvData = ByteBuffer.allocate(length);
			if (length > 0) {
				recvData.put(data, 0, length);
			}
			((Buffer) recvData).flip();
		}
		received = true;
	}

	/**
	 * 完了を通知する(リスナ設定時のみ)
	 */
	void notifyCompletion() {
		UrbCompletionListener listener = completionListener;
		if (listener != null) {
			listener.urbCompleted(this);
		}
	}

	/**
	 * 完了通知先を設定する
	 * @param listener 完了通知先
	 */
	void setCompletionListener(UrbCompletionListener listener) {
		completionListener = listener;
	}

	/**
	 * 元のUsbRequestを設定する
	 * @param request UsbRequest
	 */
	void setUsbRequest(UsbRequest request) {
		usbRequest = request;
	}

	/**
	 * 元のUsbRequestを取得する
	 * @return UsbRequest
	 */
	UsbRequest getUsbRequest() {
		return usbRequest;
	}
}
