/*
 * Lays out an optional icon followed by a text label inside the box it is given, either from a
 * left padding ratio or centred as a group. Both constructors gather the icon, text, font, padding
 * ratio and gravity, from arguments or from XML attributes, and pass them to initialize, which
 * creates the child views. onMeasure then claims the whole space offered and sizes the children,
 * and onLayout places them from their measured sizes.
 */
package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.garmevia.cotm.R;

public class CustomButton extends ViewGroup {

    // 子View
    private ImageView mIcon = null;
    private TextView mTitle = null;

    // 属性
    private float mHorizontalPaddingRatio = 0.0f;
    /**
     * Any value other than GRAVITY_LEFT centres the icon-and-text group.
     */
    private ViewAttributes.Gravity  mGravity = ViewAttributes.Gravity.GRAVITY_CENTER;


    /**
     * コンストラクタ
     * @param context Context
     */
    public CustomButton(Context context,
            Integer iconId,
            String  text,
            ViewAttributes.Font   textAppearance,
            float   horizontalPaddingRatio,
            ViewAttributes.Gravity  gravity) {
        super(context);

        // 属性
        mHorizontalPaddingRatio = horizontalPaddingRatio;
        mGravity  = gravity;

        // A null iconId means the button gets no ImageView.
        initialize(context, iconId, text, ViewAttributes.convertTextAppearanceId(textAppearance));
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // アイコン
        int iconId = 0;
        // テキスト
        String text = null;
        // フォント
        int textAppearance = ViewAttributes.ATTR_FONT_LARGE;

        // Reads the attributes listed in R.styleable.CustomButton; the defaults passed below apply
        // to any attribute left unset.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CustomButton, 0, 0);
        try {
            // アイコンID
            iconId = a.getResourceId(R.styleable.CustomButton_src_image, 0);
            // テキスト
            text = a.getString(R.styleable.CustomButton_text);
            // フォント
            textAppearance = a.getInt(R.styleable.CustomButton_text_appearance, ViewAttributes.ATTR_FONT_LARGE);
            // 左右余白割合
            mHorizontalPaddingRatio = a.getFloat(R.styleable.CustomButton_horizontal_padding_ratio, mHorizontalPaddingRatio);
            // 表示の位置
            mGravity = ViewAttributes.convertGravity(a.getInt(R.styleable.CustomButton_draw_gravity, ViewAttributes.ATTR_GRAVITY_CENTER));
        } finally {
            a.recycle();
        }

        // A resource ID of 0 from XML means no icon, so it becomes null to match initialize's null
        // check.
        initialize(context, iconId != 0 ? iconId : null, text,
                ViewAttributes.convertTextAppearanceId(textAppearance));
    }

    private void initialize(Context context,
            Integer iconId,
            String  text,
            int textAppearance) {

        // アイコン
        if (iconId != null) {
            // CENTER draws the image unscaled in the middle of its bounds, cropping it if it is
            // larger.
            mIcon = new ImageView(context);
            mIcon.setScaleType(ImageView.ScaleType.CENTER);
            mIcon.setImageResource(iconId);
            addView(mIcon);
        }
        // テキスト
        mTitle = new TextView(context);
        mTitle.setText(text);
        TextViewCompat.setTextAppearance(mTitle, context, textAppearance);
        addView(mTitle);
        // クリック許可
        setClickable(true);
        // フォーカス許可
        setFocusable(true);

    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // 上位の枠いっぱい
        int parentWidth  = View.MeasureSpec.getSize(widthSpec);
        int parentHeight = View.MeasureSpec.getSize(heightSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);

        // アイコン
        if (mIcon != null) {
            // The icon may be at most as wide and as tall as the button is high, which keeps it
            // inside a square with sides equal to the button's height.
            int iconWidth  = View.MeasureSpec.makeMeasureSpec( parentHeight,
                    View.MeasureSpec.AT_MOST);
            int iconHeight = View.MeasureSpec.makeMeasureSpec( parentHeight,
                    View.MeasureSpec.AT_MOST);
            mIcon.measure(iconWidth, iconHeight);
        }

        // テキスト
        {
            // The text may take up to the full width and height; the icon and padding are not
            // subtracted here.
            int titleWidth  = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST);
            int titleHeight = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST);
            mTitle.measure(titleWidth, titleHeight);
        }
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
        // アイコンとテキストの間隔
        float density = this.getResources().getDisplayMetrics().density;
        // 8dp converted to pixels and rounded; at density 2.0, 16.5 truncates to 16px.
        final int marginStartIcon = (int)(8.0f * density + 0.5f);

        // Sizes are relative to this view, since children are placed in its own coordinates.
        final int rectX = right - left;
        final int rectY = bottom - top;

        // アイコンのサイズ
        int iconWidth  = 0;
        int iconHeight = 0;
        // アイコンがない場合は間隔分を相殺
        if (mIcon == null) {
            // With no icon, iconWidth becomes minus the gap, so iconX2 plus the gap lands on
            // paddingW and the text starts where the icon would have; with a 16px gap, iconWidth
            // is -16.
            iconWidth    -= marginStartIcon;
            iconHeight   = 0;
        } else {
            iconWidth  = mIcon.getMeasuredWidth();
            iconHeight = mIcon.getMeasuredHeight();
        }

        // テキストのサイズ
        int textWidth  = mTitle.getMeasuredWidth();
        int textHeight = mTitle.getMeasuredHeight();

        // 左右余白
        int paddingW = (int)(rectX * mHorizontalPaddingRatio);
        // GRAVITY_LEFT keeps just the ratio padding.
        if (mGravity != ViewAttributes.Gravity.GRAVITY_LEFT) {
            // Centred case: the left ratio padding plus half the space left after both ratio
            // paddings, the icon, the gap and the text. E.g. 400 - 40 - 48 - 16 - 200 - 40 = 56,
            // giving 40 + 28 = 68px. It goes below the ratio padding when the content is wider.
            paddingW += (rectX - paddingW - iconWidth - marginStartIcon - textWidth - paddingW) / 2;
        }

        // アイコン座標
        int iconX1   = paddingW;
        // Centres with integer division, so an odd leftover pixel goes below; (49 - 24) / 2 = 12
        // leaves 13 beneath.
        int iconY1   = (rectY - iconHeight) / 2;
        // Computed even without an icon because textX1 depends on iconX2.
        int iconX2   = iconWidth  + iconX1;
        int iconY2   = iconHeight + iconY1;
        if (mIcon != null) {
            mIcon.layout(iconX1, iconY1, iconX2, iconY2);
        }

        // テキスト座標
        int textX1   = iconX2 + marginStartIcon;
        int textY1   = (rectY - textHeight) / 2;
        int textX2   = textWidth + textX1;
        int textY2   = textHeight + textY1;
        mTitle.layout(textX1, textY1, textX2, textY2);
    }

    /**
     * Changes only the text colour; the icon is untouched.
     */
    public void setColor(int textColor) {
        mTitle.setTextColor(textColor);
    }

}
