package jp.telretra.uvl.client.android;

/**
 * 接続要求リスナ
 * <p>SxuptpClientがサーバーからの接続要求パケットを受信したときに呼ばれる。</p>
 */
interface SxuptpConnectionListener {

	/**
	 * 接続要求の受信通知
	 * @param request 受信した接続要求
	 */
	void connectionRequested(SxuptpConnectionRequest request);
}
