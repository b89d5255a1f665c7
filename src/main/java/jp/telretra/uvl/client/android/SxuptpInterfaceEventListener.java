package jp.telretra.uvl.client.android;

/**
 * SxuptpInterfaceのイベントリスナ
 */
interface SxuptpInterfaceEventListener {

	/**
	 * 接続断通知
	 * @param intf 接続が切れたインターフェース
	 */
	void onConnectionLost(SxuptpInterface intf);
}
