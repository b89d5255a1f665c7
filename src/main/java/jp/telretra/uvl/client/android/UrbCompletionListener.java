package jp.telretra.uvl.client.android;

/**
 * URB完了通知リスナ
 * <p>SxuptpDriverがURBの処理を終えたとき(完了、エラー、キャンセル)に呼ばれる。</p>
 */
interface UrbCompletionListener {

	/**
	 * URB完了通知
	 * @param urb 完了したURB
	 */
	void urbCompleted(Urb urb);
}
