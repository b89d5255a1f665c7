/*
 * Turns integer font and gravity codes into the Font and Gravity enums, and fonts into style
 * resource IDs. The int path runs from convertTextAppearanceId(int) through convertToFontEnum to
 * the Font overload. Each converter throws IndexOutOfBoundsException for a value it has no case
 * for.
 */
package jp.co.garmevia.cotm.widget;

import jp.co.garmevia.cotm.R;

/**
 * View拡張用の共通属性クラス <br>
 *
 */
public class ViewAttributes {

    /**
     * Font codes 0 to 7 are matched to Font constants by explicit switch cases, not by ordinal, so
     * reordering the enum leaves each code's meaning unchanged.
     */
    public static final int ATTR_FONT_TITLE = 0;
    public static final int ATTR_FONT_CAPTION = 1;
    public static final int ATTR_FONT_CAPTION_HOLO = 2;
    public static final int ATTR_FONT_CAPTION_SMALL = 3;
    public static final int ATTR_FONT_LARGE = 4;
    public static final int ATTR_FONT_MEDIUM = 5;
    public static final int ATTR_FONT_SMALL = 6;
    public static final int ATTR_FONT_THIN = 7;

    /**
     * Gravity codes reuse the numbers 0 to 2 that the font codes also use, so a code's meaning
     * depends on which converter receives it.
     */
    public static final int ATTR_GRAVITY_CENTER = 0;
    public static final int ATTR_GRAVITY_BOTTOM = 1;
    public static final int ATTR_GRAVITY_LEFT = 2;

    /**
     * フォントの種類を表すEnum<br>
     *
     */
    public enum Font {
        FONT_TITLE,
        FONT_CAPTION,
        FONT_CAPTION_HOLO,
        FONT_CAPTION_SMALL,
        FONT_LARGE,
        FONT_MEDIUM,
        FONT_SMALL,
        FONT_THIN
    }

    //Gravity版
    public enum Gravity {
        GRAVITY_CENTER,
        GRAVITY_BOTTOM,
        GRAVITY_LEFT
    }

    /**
     * For example, 4 becomes FONT_LARGE and then R.style.AppFont_Large, while 8 throws in
     * convertToFontEnum before any style lookup.
     */
    public static int convertTextAppearanceId(int fontType) {
        return convertTextAppearanceId(convertToFontEnum(fontType));
    }

    /**
     * フォント種類に対応する<br>
     * styleのリソースIDを取得<br>
     *
     * @return styleのリソースID
     */
    public static int convertTextAppearanceId(Font type) {
        // A null type throws NullPointerException here, because switching on a null enum does. The
        // default branch is reached only by a Font constant that has no case.
        switch (type) {
            case FONT_TITLE:
                return R.style.AppFont_Title;
            case FONT_CAPTION:
                return R.style.AppFont_Caption;
            case FONT_CAPTION_HOLO:
                return R.style.AppFont_Caption_Holo;
            case FONT_CAPTION_SMALL:
                return R.style.AppFont_Caption_Small;
            case FONT_LARGE:
                return R.style.AppFont_Large;
            case FONT_MEDIUM:
                return R.style.AppFont_Medium;
            case FONT_SMALL:
                return R.style.AppFont_Small;
            case FONT_THIN:
                return R.style.AppFont_Thin;
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Enum変換
     *
     * @return fontEnum
     */
    public static Font convertToFontEnum(int fontType) {
        // Any negative value, or any value above 7, falls to the default branch.
        switch (fontType) {
            case ATTR_FONT_TITLE:
                return Font.FONT_TITLE;
            case ATTR_FONT_CAPTION:
                return Font.FONT_CAPTION;
            case ATTR_FONT_CAPTION_HOLO:
                return Font.FONT_CAPTION_HOLO;
            case ATTR_FONT_CAPTION_SMALL:
                return Font.FONT_CAPTION_SMALL;
            case ATTR_FONT_LARGE:
                return Font.FONT_LARGE;
            case ATTR_FONT_MEDIUM:
                return Font.FONT_MEDIUM;
            case ATTR_FONT_SMALL:
                return Font.FONT_SMALL;
            case ATTR_FONT_THIN:
                return Font.FONT_THIN;
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    /**
     * For example, 1 returns GRAVITY_BOTTOM, while 3 or -1 throws.
     */
    public static Gravity convertGravity(int gravity) {
        switch (gravity) {
            case ATTR_GRAVITY_CENTER:
                return Gravity.GRAVITY_CENTER;
            case ATTR_GRAVITY_BOTTOM:
                return Gravity.GRAVITY_BOTTOM;
            case ATTR_GRAVITY_LEFT:
                return Gravity.GRAVITY_LEFT;
            default:
                throw new IndexOutOfBoundsException();
        }
    }
}
