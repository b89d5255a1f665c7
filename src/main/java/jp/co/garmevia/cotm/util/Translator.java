/*
 * Maps fixed English setting names to localized string resources: each constant pairs a name with
 * a resource id, a static map indexes the ids by name, and getString looks up a name and returns
 * the resource text.
 */
package jp.co.garmevia.cotm.util;

import android.content.res.Resources;

import java.util.HashMap;

import jp.co.garmevia.cotm.sdk.R;

/**
 * 設定値の表示を翻訳する列挙型
 *
 */
public enum Translator {
    /* 項目名 */
    MODE("Mode", R.string.setting_mode),

    /* Colorモード */
    MODE_COLOR("Color", R.string.setting_mode_color),
    MODE_GRAY("Gray", R.string.setting_mode_gray),
    MODE_BW("Binary", R.string.setting_mode_bw),

    /* 原稿サイズ 項目名 */
    SIZE("Size", R.string.setting_size),

    /* 原稿サイズ */
    SIZE_LETTER("LETTER", R.string.setting_size_letter),
    SIZE_A4("A4", R.string.setting_size_a4),
    SIZE_AUTO("Auto", R.string.setting_size_auto),
    SIZE_ADJUST("Adjust", R.string.setting_size_adjust),

    /* 解像度 項目名 */
    RESOLUTION("Resolution", R.string.setting_dpi),

    /* 解像度 */
    RESOLUTION_150dpi("150dpi", R.string.setting_dpi_150),
    RESOLUTION_300dpi("300dpi", R.string.setting_dpi_300),

    /* 面形態 項目名 */
    SIDE("Side", R.string.setting_side),

    /* 面形態 */
    SIDE_SIMPLEX("Simplex", R.string.setting_side_simplex),
    SIDE_DUPLEX("Duplex", R.string.setting_side_duplex),
    SIDE_FOLIO("Folio", R.string.setting_side_folio),

    /* ブランクスキップ */
    SIDE_BLANKSKIP("BlankSkip", R.string.setting_side_blankskip);

    private final String mName;
    private final int mResId;

    private Translator(String name, int resId) {
        mName = name;
        mResId = resId;
    }

    /**
     * Filled once when the enum class initialises, after all constants exist; the names are
     * distinct, so no entry overwrites another. Lookup is case-sensitive, so "Letter" would not
     * match "LETTER".
     */
    private static HashMap<String, Integer> mMap = new HashMap<String, Integer>();
    static {
        for (Translator translator : values()) {
            mMap.put(translator.mName, translator.mResId);
        }
    }

    /**
     * 文字列を翻訳する
     *
     * @param res
     *            Resources
     * @param item
     *            文字列
     * @return 翻訳後の文字列。翻訳できない場合は item
     */
    public static String getString(Resources res, String item) {
        String value = null;
        try {
            // An unknown name makes get() return null and intValue() throw, and a missing resource
            // throws too; both are caught and the input comes back unchanged, so "Foo" returns
            // "Foo".
            value = res.getString(mMap.get(item).intValue());
        } catch (Exception e) {
            Log.w("Translator", "Translator.getString() cannot translate " + item);
            value = item;
        }
        return value;
    }
}
