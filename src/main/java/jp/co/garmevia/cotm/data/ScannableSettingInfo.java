package jp.co.garmevia.cotm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scannerにより変化するScannableSettingを保持するためのクラスです。
 */
public class ScannableSettingInfo {
	/**
	 * ScannableSettingInfoを構成するタグのクラスです。<br>
	 */
	public static class Tag {
		private String mName;
		/**
		 * The list is kept by reference, so later changes to the passed list show through.
		 */
		private List<String> mValues;

		/**
		 * コンストラクタ
		 * @param name タグ名
		 * @param values 設定値リスト
		 */
		public Tag(String name, List<String> values) {
			this.mName = name;
			this.mValues = values;
		}

		/**
		 * タグ名を取得します。
		 * @return タグ名
		 */
		public String getName() {
			return this.mName;
		}

		/**
		 * 設定値リストを返します。
		 * @return 設定値リスト
		 */
		public List<String> getValues() {
			return this.mValues;
		}

		/**
		 * 設定値を取得します。
		 * @param index 設定値リストのインデックス値
		 * @return 設定値
		 * @exception IndexOutOfBoundsException <tt>index</tt> が範囲外のときスロー
		 */
		public String getValue(int index) {
			return this.mValues.get(index);
		}
	}

	private List<ScannableSettingInfo.Tag> mTags;

	/**
	 * コンストラクタ
	 */
	public ScannableSettingInfo() {
		this.mTags = new ArrayList<ScannableSettingInfo.Tag>();
	}

	/**
	 * 指定されたScanSettingInfoと同じタグ構成のScannableSettingInfoを生成します。各タグの設定値は元の設定値のみになります。
	 * @param setting 元ScanSettingInfo
	 * @return 指定されたScanSettingInfoと同じタグ構成のScannableSettingInfo
	 */
	public static ScannableSettingInfo newMinimumScannableSettingInfo(ScanSettingInfo setting) {
		// Each tag allows only the setting's current value, so fixing that setting against this
		// result changes nothing.
		ScannableSettingInfo result = new ScannableSettingInfo();
		List<String> value;
		Set<Map.Entry<String, String>> entrySet = setting.entrySet();
		Iterator<Map.Entry<String, String>> it = entrySet.iterator();
		Map.Entry<String, String> en;
		while (it.hasNext()) {
			en = it.next();
			value = new ArrayList<String>();
			value.add(en.getValue());
			result.addTag(en.getKey(), value);
		}
		return result;
	}

	/**
	 * 汎用のScannableSettingInfoを作成する
	 * @return 汎用のScannableSettingInfo
	 */
	public static ScannableSettingInfo newDefaultScannableSettingInfo() {
		// Value lists use the <a,b,c> form. The first entry of each is what ScanSettingInfo falls
		// back to for an unsupported value.
		final String settingStr = "Mode;Size;Resolution;Side";
		final ScannableSettingInfo result = new ScannableSettingInfo();

		for (String set : settingStr.split(";")) {
			String value;
			if (set.equals("Mode"))
				value = "<Color,Gray,Binary>";
			else if (set.equals("Size"))
				value = "<Auto,LETTER,A4>";
			else if (set.equals("Resolution"))
				value = "<300dpi,150dpi>";
			else if (set.equals("Side"))
				value = "<BlankSkip,Duplex,Simplex>";
			else {
				value = "";
			}
			// Names with no list (the empty string) are skipped. Arrays.asList gives a fixed-size
			// list, so values cannot be added to or removed from these tags.
			if (value.startsWith("<") && value.endsWith(">")) result.addTag(set, Arrays.asList(value.substring(1, value.length() - 1).split(",")));
		}
		return result;
	}

	/**
	 * 入力された値をScannableSettingInfoに追加します<br>
	 * @param tagName タグ名
	 * @param values 設定値リスト
	 */
	public void addTag(String tagName, List<String> values) {
		this.addTag(new ScannableSettingInfo.Tag(tagName, values));
	}

	/**
	 * 入力された値をScannableSettingInfoに追加します<br>
	 * @param tag タグ
	 */
	public void addTag(ScannableSettingInfo.Tag tag) {
		// Tags are not deduplicated. When names repeat, the first one wins in ScanSettingInfo
		// lookups.
		this.mTags.add(tag);
	}

	/**
	 * インデックスに該当するタグを取得します。
	 * @param index インデックス値
	 * @return インデックスに該当するタグ
	 * @exception IndexOutOfBoundsException <tt>index</tt> が範囲外のときスロー
	 */
	public ScannableSettingInfo.Tag getTag(int index) {
		return this.mTags.get(index);
	}

	/**
	 * インデックスに該当するタグ名を取得します。
	 * @param tagIndex タグインデックス値
	 * @return インデックスに該当するタグ名
	 * @exception IndexOutOfBoundsException <tt>index</tt> が範囲外のときスロー
	 */
	public String getName(int tagIndex) {
		return this.mTags.get(tagIndex).getName();
	}

	/**
	 * インデックスに該当するタグ内の設定値を取得します。
	 * @param tagIndex タグインデックス値
	 * @param valueIndex タグ内の値インデックス値
	 * @return インデックスに該当する設定値
	 * @exception IndexOutOfBoundsException <tt>index</tt> が範囲外のときスロー
	 */
	public String getValue(int tagIndex, int valueIndex) {
		return this.mTags.get(tagIndex).getValue(valueIndex);
	}

	/**
	 * 格納されているTagの数を取得します。
	 * @return 格納されているTagの数
	 */
	public int getTagSize() {
		return this.mTags.size();
	}

	/**
	 * インデックスに該当するタグ内に格納されているデータ数を返します。
	 * @param index タグインデックス値
	 * @return インデックスに該当するタグ内のデータ数
	 * @exception IndexOutOfBoundsException <tt>index</tt> が範囲外のときスロー
	 */
	public int getValueSize(int index) {
		return this.getTag(index).getValues().size();
	}
}
