/*
 * Stores scanner driver settings as key/value strings in insertion order and converts them to and
 * from a "key=value;key=value" string. The factory methods fill the mode, size, resolution and
 * side keys from string resources, either as fixed presets or chosen by the device's country.
 * newFixedScanSettingInfo checks each value against the choices a ScannableSettingInfo lists for
 * the same key, and swaps in that tag's first choice when the value is absent. toString and
 * newScanSettingInfo form the pair that carries a setting as text, as JobSettingInfo does through
 * a Parcel.
 */
package jp.co.garmevia.cotm.data;

import android.content.res.Resources;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.garmevia.cotm.R;

/**
 * ドライバ設定を保持するためのクラスです
 */
public class ScanSettingInfo {
	/**
	 * LinkedHashMap keeps insertion order, so toString writes keys in the order the factories put
	 * them. Putting an existing key replaces its value but keeps its place.
	 */
	private final Map<String, String> mKeyValue;
	
	/**
	 * コンストラクタ
	 */
	private ScanSettingInfo() {
		this.mKeyValue = new LinkedHashMap<String, String>();
	}
	
	/**
	 * 写真を読み取るための設定が入っているScanSettingInfo(デフォルト)を作成する
	 * <p>
	 * <li>Mode		:Color
	 * <li>Size		:Auto
	 * <li>Resolution:300
	 * <li>Side		:BlankSkip
	 * @param resource Resource
	 * @return 写真を読み取るための設定が入っているScanSettingInfo(デフォルト)
	 */
	public static ScanSettingInfo newPhotoScanSettingInfo(Resources resource) {
		// Same four keys and values as newFavoriteScanSettingInfo: color, auto size, 300 and blank
		// skip.
		ScanSettingInfo result = new ScanSettingInfo();
		result.putSetting(resource.getString(R.string.driver_key_settings_mode),
					resource.getString(R.string.driver_key_settings_mode_color));
		result.putSetting(resource.getString(R.string.driver_key_settings_size),
					resource.getString(R.string.driver_key_settings_size_auto));
		result.putSetting(resource.getString(R.string.driver_key_settings_resolution),
					resource.getString(R.string.driver_key_settings_resolution_300));
		result.putSetting(resource.getString(R.string.driver_key_settings_side),
					resource.getString(R.string.driver_key_settings_side_skip));
		return result;
	}
	
	/**
	 * 書類を読み取るための設定が入っているScanSettingInfo(デフォルト)を作成する
	 * <p>
	 * <li>Mode		:Gray
	 * <li>Size		:Adjust
	 * <li>Resolution:300
	 * <li>Side		:BlankSkip
	 * @param resource Resource
	 * @return 書類を読み取るための設定が入っているScanSettingInfo(デフォルト)
	 */
	public static ScanSettingInfo newDocumentScanSettingInfo(Resources resource) {
		// Differs from the photo preset only in mode (gray) and size (adjust).
		ScanSettingInfo result = new ScanSettingInfo();
		result.putSetting(resource.getString(R.string.driver_key_settings_mode),
					resource.getString(R.string.driver_key_settings_mode_gray));
		result.putSetting(resource.getString(R.string.driver_key_settings_size),
					resource.getString(R.string.driver_key_settings_size_adjust));
		result.putSetting(resource.getString(R.string.driver_key_settings_resolution),
					resource.getString(R.string.driver_key_settings_resolution_300));
		result.putSetting(resource.getString(R.string.driver_key_settings_side),
					resource.getString(R.string.driver_key_settings_side_skip));
		return result;
	}

	/**
	 * よく使う設定が入っているScanSettingInfoを作成する
	 * @param resource Resource
	 * @return よく使う設定が入っているScanSettingInfo
	 */
	public static ScanSettingInfo newFavoriteScanSettingInfo(Resources resource) {
		ScanSettingInfo result = new ScanSettingInfo();
		result.putSetting(resource.getString(R.string.driver_key_settings_mode),
				resource.getString(R.string.driver_key_settings_mode_color));
		result.putSetting(resource.getString(R.string.driver_key_settings_size),
				resource.getString(R.string.driver_key_settings_size_auto));
		result.putSetting(resource.getString(R.string.driver_key_settings_resolution),
				resource.getString(R.string.driver_key_settings_resolution_300));
		result.putSetting(resource.getString(R.string.driver_key_settings_side),
				resource.getString(R.string.driver_key_settings_side_skip));
		return result;
	}

	/**
	 * 指定したScannableSettingInfoで扱えない値を、該当タグの先頭の値に置き換える
	 * @param setting 入力設定
	 * @param scannable そのScannerでスキャンが可能な値
	 * @return 不正な値の場合修正して返すScanSettingInfo
	 */
	public static ScanSettingInfo newFixedScanSettingInfo(ScanSettingInfo setting, ScannableSettingInfo scannable) {
		// Changes setting in place and returns that same object. Putting to a key that already
		// exists doesn't change the map's structure, so this loop can keep iterating while it
		// writes.
		Set<Map.Entry<String, String>> entrySet = setting.entrySet();
		Iterator<Map.Entry<String, String>> it = entrySet.iterator();
		Map.Entry<String, String> en;
		while (it.hasNext()) {
			en = it.next();
			String key = en.getKey();
			String value = en.getValue();
			setting.putSetting(key, fixScanSettingValue(key, value, scannable));
		}
		return setting;
	}

	/**
	 * Uses the first tag named key. A value found in that tag's list is kept; otherwise the tag's
	 * first value replaces it, for example 600dpi against 300dpi,150dpi becomes 300dpi. A key that
	 * no tag names keeps its value, and a matching tag with an empty list throws
	 * IndexOutOfBoundsException.
	 */
	private static String fixScanSettingValue(String key, String value, ScannableSettingInfo scannable) {
		final int size = scannable.getTagSize();
		for (int i = 0; i < size; i++) {
			final ScannableSettingInfo.Tag tag = scannable.getTag(i);
			if (tag.getName().equals(key)) {
				for (String val : tag.getValues()) {
					if (val.equals(value)) {
						return value;
					}
				}
				return tag.getValue(0);
			}
		}
		return value;
	}

	/**
	 * デフォルト設定のScanSettingInfoを作成する
	 * @param resource Resource
	 * @param locale 本体のLocale
	 * @return デフォルト設定が入っているScanSettingInfo
	 */
	public static ScanSettingInfo newDefaultScanSettingInfo(Resources resource, Locale locale) {
		ScanSettingInfo result = new ScanSettingInfo();
		// The country code decides each value: JP gets color and 300, US and CA get letter size,
		// and others get gray, A4 and 150. For example, CA gives gray, letter and 150.
		if (locale.getCountry().equals("JP"))
			result.putSetting(resource.getString(R.string.driver_key_settings_mode),
					resource.getString(R.string.driver_key_settings_mode_color));
		else
			result.putSetting(resource.getString(R.string.driver_key_settings_mode),
					resource.getString(R.string.driver_key_settings_mode_gray));
		if (locale.getCountry().equals("US") || locale.getCountry().equals("CA"))
			result.putSetting(resource.getString(R.string.driver_key_settings_size),
					resource.getString(R.string.driver_key_settings_size_letter));
		else
			result.putSetting(resource.getString(R.string.driver_key_settings_size),
					resource.getString(R.string.driver_key_settings_size_a4));
		if (locale.getCountry().equals("JP"))
			result.putSetting(resource.getString(R.string.driver_key_settings_resolution),
					resource.getString(R.string.driver_key_settings_resolution_300));
		else
			result.putSetting(resource.getString(R.string.driver_key_settings_resolution),
					resource.getString(R.string.driver_key_settings_resolution_150));
		result.putSetting(resource.getString(R.string.driver_key_settings_side),
					resource.getString(R.string.driver_key_settings_side_skip));
		return result;
	}

	/**
	 * search_info文字列からScanSettingInfoへ変換します
	 * @param source search_infoの書式に沿った文字列。{key1}={value1};{key2}={value2};...{keyN}={valueN}
	 * @return ScanSettingInfo
	 */
	public static ScanSettingInfo newScanSettingInfo(String source) {
		// A null source throws NullPointerException, which is not caught here. Any part without a
		// value after '=', such as "Mode", "Mode=" or an empty source, makes the whole result
		// null, so callers must check for null.
		ScanSettingInfo result = new ScanSettingInfo();
		String[] splits;
		try {
			splits = source.split(";");
			for (String set : splits) result.putSetting(set);
		} catch (IndexOutOfBoundsException e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * キーと値のペアを追加します
	 * @param setting {key}={value}の形式となっている文字列
	 */
	public void putSetting(String setting) {
		// Text after a second '=' is dropped; for example, "a=b=c" stores a mapped to b. A missing
		// value throws ArrayIndexOutOfBoundsException, which newScanSettingInfo turns into null.
		String[] split = setting.split("=");
		putSetting(split[0], split[1]);
	}
	
	/**
	 * キーと値のペアを追加します
	 * @param key Key
	 * @param value Value
	 */
	public void putSetting(String key, String value) {
		this.mKeyValue.put(key, value);
	}
	
	/**
	 * キーに対応した値を返します
	 * @param key Key
	 * @return Value
	 */
	public String getSetting(String key) {
		return this.mKeyValue.get(key);
	}
	
	/**
	 * 格納されているEntrySetを取得します
	 * @return 格納されているEntrySet
	 */
	public Set<Map.Entry<String, String>> entrySet() {
		// Returns the map's live entry view, not a copy, so later puts show up in it.
		return this.mKeyValue.entrySet();
	}
	
	/**
	 * search_info文字列に変換します
	 * @return search_infoの書式に沿った文字列。{key1}={value1};{key2}={value2};...{keyN}={valueN}
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		Iterator<Map.Entry<String, String>> it = this.mKeyValue.entrySet().iterator();
		Map.Entry<String, String> next;
		while (it.hasNext()) {
			next = it.next();
			builder.append(next.getKey());
			builder.append("=");
			builder.append(next.getValue());
			builder.append(";");
		}
		
		// Drops the trailing ';'; for example, Mode=Color then Side=Simplex gives
		// "Mode=Color;Side=Simplex". With no entries, substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		return builder.substring(0, builder.length() - 1);
	}
}
