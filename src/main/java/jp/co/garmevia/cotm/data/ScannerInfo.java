package jp.co.garmevia.cotm.data;

/**
 * Pairs a scanner name with a plain int icon value; nothing here ties that value to IconType.
 */
public class ScannerInfo {
	/** スキャナ名 */
	private String mName;
	/** アイコン */
	private int mIconType;

	/**
	 * コンストラクタ
	 * @param name スキャナ名
	 * @param iconType アイコン
	 */
	public ScannerInfo(String name, int iconType) {
		this.mName = name;
		this.mIconType = iconType;
	}

	/**
	 * スキャナ名を取得する
	 * @return スキャナ名
	 */
	public String getName() {
		return this.mName;
	}

	/**
	 * アイコンを取得する
	 * @return アイコン
	 */
	public int getIconType() {
		return this.mIconType;
	}
}
