package jp.telretra.uvl.client.android;

/**
 * SxuptpDriverのイベントリスナ
 */
interface SxuptpDriverEventListener {

	/**
	 * TCP接続のクローズ通知(接続失敗、または受信スレッド終了時)
	 */
	void onConnectionClosed();
}
