package jp.telretra.uvl.client.android;

/**
 * SxuptpManagerのイベントリスナ
 */
interface SxuptpManagerEventListeber {

	/**
	 * デバイス切断通知
	 * @param device 切断されたデバイス
	 */
	void onDeviceDisconnected(SxuptpDevice device);
}
