package jp.telretra.uvl.client.android;

/**
 * 切断要求リスナ
 * <p>DisconnectionRequest.initWithNameで登録し、他クライアントからの切断要求と
 * その経過を受け取る。</p>
 */
public interface DisconnectionRequestListener {

	/**
	 * 切断要求関連の受信通知
	 * @param drInfo 切断要求情報(getMessageId()でメッセージ種別を判別する)
	 */
	void onReceive(DisconnectionRequestInformation drInfo);

	/**
	 * 自動切断までの時間を問い合わせる
	 * @param drInfo 受信した切断要求情報
	 * @return 自動切断までの時間(秒)。0以下なら自動切断しない
	 */
	int timeForAutoDisconnection(DisconnectionRequestInformation drInfo);
}
