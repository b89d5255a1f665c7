package jp.telretra.uvl.client.android;

import android.util.Log;

/**
 * SxLogクラス
 * <p>パッケージ内のログ出力を固定タグ "SXUPTP" で android.util.Log へ渡す。</p>
 */
final class SxLog {

	/** ログタグ */
	private static final String TAG = "SXUPTP";

	private SxLog() {
	}

	/** デバッグログ */
	static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/** 情報ログ */
	static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	/** 警告ログ */
	static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	/** エラーログ */
	static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
