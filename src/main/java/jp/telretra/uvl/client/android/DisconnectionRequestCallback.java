package jp.telretra.uvl.client.android;

/**
 * 切断要求のコールバック
 * <p>DisconnectionRequestSender/DisconnectionRequestReceiverが弱参照で保持し、
 * 受信結果と自動切断の発火を通知する。</p>
 */
abstract class DisconnectionRequestCallback {

	/**
	 * 切断要求関連パケットの受信通知
	 * @param drInfo 受信した切断要求情報
	 */
	abstract void onReceive(DisconnectionRequestInformation drInfo);

	/**
	 * 自動切断の発火通知
	 * @param drInfo 対象の切断要求情報
	 */
	abstract void autoDisconnectionFired(DisconnectionRequestInformation drInfo);
}
