/*
 * Lays out a list row with an optional leading image, a single-line ellipsized title with a value
 * line under it, and an optional trailing indicator image. The constructor reads the styled
 * attributes and creates the children. onMeasure sizes the images first and gives the text views
 * the width left over. onLayout places the images at the padded edges and centres the title and
 * value block vertically between them. The images are created lazily by setDrawable and
 * setIndicator, so they can also be added after construction.
 */
package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.garmevia.cotm.R;

public class CustomListItem2View extends ViewGroup {
    /**
     * Fraction of the row width used as padding on each side; for example 0.05 of a 1080 px row
     * gives 54 px left and right.
     */
    private final float mHorizontalPaddingRatio;
    /**
     * Bound for the leading image in px; 0 makes onMeasure use the larger of the given height and
     * mMinimumHeight.
     */
    private final int mDrawableSize;
    private final int mIndicatorOpen;
    private final int mIndicatorClose;
    private final int mMinimumHeight;

    private ImageView mDrawable;
    private TextView mTitle;
    private TextView mValue;
    private ImageView mIndicator;

    public CustomListItem2View(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mDrawable = null;
        this.mTitle = null;
        this.mValue = null;
        this.mIndicator = null;

        // 最小高さを取得
        final TypedArray system = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.minHeight});
        // Falls back to -2 when minHeight is absent, which any non-negative measured height
        // exceeds in the Math.max calls below.
        this.mMinimumHeight = system.getDimensionPixelSize(0, -2);
        system.recycle();

        // 属性取得
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomListItem2View, 0, 0);

        // Attribute indices used here: 0 leading image, 1 image size, 2 padding ratio, 3 close
        // indicator, 4 open indicator, 5 title, 6 value.
        final int drawable = typedArray.getResourceId(0, 0);
        final String title = typedArray.getString(5);
        final String value = typedArray.getString(6);
        this.mDrawableSize = typedArray.getDimensionPixelSize(1, 0);
        this.mIndicatorOpen = typedArray.getResourceId(4, 0);
        this.mIndicatorClose = typedArray.getResourceId(3, 0);
        this.mHorizontalPaddingRatio = typedArray.getFloat(2, 0);

        typedArray.recycle();

        // Drawable設定
        if (0 != drawable) {
            this.setDrawable(drawable);
        }

        // Title設定
        this.mTitle = new TextView(context);
        this.mTitle.setId(android.R.id.text1);
        this.mTitle.setText(title);
        TextViewCompat.setTextAppearance(this.mTitle, context, R.style.AppFont_Large);
        this.mTitle.setMaxLines(1);
        this.mTitle.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(this.mTitle);

        // Value設定
        this.mValue = new TextView(context);
        this.mValue.setId(android.R.id.text2);
        this.mValue.setText(value);
        TextViewCompat.setTextAppearance(this.mValue, context, R.style.AppFont_Small);
        this.addView(this.mValue);

        // ImageView設定
        if (0 != this.mIndicatorOpen || 0 != this.mIndicatorClose) {
            this.setIndicator(this.mIndicatorClose); // 閉じるImageを設定
        }
    }

    public void setTitle(CharSequence text) {
        this.mTitle.setText(text);
    }

    public void setTitle(int resId) {
        this.mTitle.setText(resId);
    }

    public void setValue(CharSequence text) {
        this.mValue.setText(text);
    }

    public void setValue(int resId) {
        this.mValue.setText(resId);
    }

    /**
     * setDrawable and setIndicator create their ImageView on first use and reuse it afterwards, so
     * repeated calls only swap the image.
     */
    public void setDrawable(int resId) {
        this.createDrawable();
        this.mDrawable.setImageResource(resId);
    }

    public void setDrawable(Drawable drawable) {
        this.createDrawable();
        this.mDrawable.setImageDrawable(drawable);
    }

    public void setIndicator(int resId) {
        this.createIndicator();
        this.mIndicator.setImageResource(resId);
    }

    public CharSequence getTitle() {
        return this.mTitle.getText();
    }

    public CharSequence getValue() {
        return this.mValue.getText();
    }

    /**
     * Images are measured before text because the text width is what remains after the images are
     * subtracted. Example at density 3: the offset is 36 px and the indicator 54 px, so a 1080 px
     * row with 54 px padding and a 96 px image leaves 1080 - 108 - 132 - 54 = 786 px for title and
     * value.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 親ViewのWidthを取得
        final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int parentSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

        final float density = this.getResources().getDisplayMetrics().density;
        // 12 dp gap between the leading image and the text, rounded to the nearest pixel.
        final int drawableOffset = (int) (12f * density + 0.5f);
        final int imageViewSize = (int) (18f * density + 0.5f);
        final int horizontalPadding = (int) (parentWidth * mHorizontalPaddingRatio);

        // DrawableImage Measure
        if (null != this.mDrawable) {
            final int drawableSize = 0 != this.mDrawableSize ? this.mDrawableSize : Math.max(parentHeight, this.mMinimumHeight);

            final int drawableWidthSpec = View.MeasureSpec.makeMeasureSpec(drawableSize, View.MeasureSpec.AT_MOST);
            final int drawableHeightSpec = View.MeasureSpec.makeMeasureSpec(drawableSize, View.MeasureSpec.AT_MOST);

            this.mDrawable.measure(drawableWidthSpec, drawableHeightSpec);
        }

        // IndicatorImage Measure
        if (null != this.mIndicator) {
            // The indicator is measured as an exact 18 dp square whatever its image size.
            final int imageViewWidthSpec = View.MeasureSpec.makeMeasureSpec(imageViewSize, View.MeasureSpec.EXACTLY);
            final int imageViewHeightSpec = View.MeasureSpec.makeMeasureSpec(imageViewSize, View.MeasureSpec.EXACTLY);

            this.mIndicator.measure(imageViewWidthSpec, imageViewHeightSpec);
        }

        // TextView Measure
        int width = parentWidth - horizontalPadding - horizontalPadding;
        width -= null != this.mDrawable ? this.mDrawable.getMeasuredWidth() + drawableOffset : 0;
        width -= null != this.mIndicator ? this.mIndicator.getMeasuredWidth() : 0;
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        final int heightSpec;
        // An exact parent height becomes an upper bound so the text views take their wrapped
        // height instead of the full row height; other modes pass through unchanged.
        if (parentSpecMode == View.MeasureSpec.EXACTLY) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, parentSpecMode);
        }

        // Titleの幅、高さを設定
        this.mTitle.measure(widthSpec, heightSpec);

        // The value line gets the same width and height limits as the title.
        final int widthSpecValue = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        final int heightSpecValue;
        if (parentSpecMode == View.MeasureSpec.EXACTLY) {
            heightSpecValue = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST);
        } else {
            heightSpecValue = View.MeasureSpec.makeMeasureSpec(parentHeight, parentSpecMode);
        }

        // Valueの幅、高さを設定
        this.mValue.measure(widthSpecValue, heightSpecValue);

        // 最大の高さを取得
        final int childHeight = Math.max(this.mTitle.getMeasuredHeight() + this.mValue.getMeasuredHeight(), this.mMinimumHeight);

        // Mode取得
        int specMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // 幅計測
        switch (specMode) {
            // Height: EXACTLY uses the given size, AT_MOST the smaller of that size and the
            // wrapped height, UNSPECIFIED the wrapped height, where the wrapped height is title
            // plus value or mMinimumHeight, whichever is larger. Width is always the full given
            // width, and specMode is reused to hold a size.
            case View.MeasureSpec.EXACTLY:
                specMode = View.MeasureSpec.getSize(heightMeasureSpec);
                this.setMeasuredDimension(parentWidth, specMode);
                break;
            case View.MeasureSpec.AT_MOST:
                specMode = View.MeasureSpec.getSize(heightMeasureSpec);
                this.setMeasuredDimension(
                        parentWidth,
                        Math.min(specMode, childHeight)
                );
                break;
            case View.MeasureSpec.UNSPECIFIED:
                this.setMeasuredDimension(parentWidth, childHeight);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions come from the measured child sizes and the actual bounds r - l and b - t,
        // using the same padding ratio and 12 dp offset as onMeasure.
        final float density = this.getResources().getDisplayMetrics().density;
        final int drawableOffset = (int) ((12f * density) + 0.5f);

        final int parentWidth = r - l;
        final int parentHeight = b - t;

        // DrawableImageのサイズを取得
        final int dLeft = 0;
        final int dWidth = null == this.mDrawable ? 0 : this.mDrawable.getMeasuredWidth();
        final int dHeight = null == this.mDrawable ? 0 : this.mDrawable.getMeasuredHeight();
        final int dOffset = null == this.mDrawable ? 0 : drawableOffset;

        final int titleHeight = this.mTitle.getMeasuredHeight();
        // A value with zero measured width contributes no height, so the title alone is centred.
        final int valueHeight = 0 == this.mValue.getMeasuredWidth() ? 0 : this.mValue.getMeasuredHeight();

        final int iWidth = null == this.mIndicator ? 0 : this.mIndicator.getMeasuredWidth();
        final int iHeight = null == this.mIndicator ? 0 : this.mIndicator.getMeasuredHeight();

        final int horizontalPadding = (int) (parentWidth * mHorizontalPaddingRatio);

        // DrawableImage
        final int topDrawable = (parentHeight - dHeight) / 2;
        // topDrawable centres the image by halving the free height; integer division leaves an odd
        // leftover pixel below.
        final int leftDrawableImage = dLeft + horizontalPadding;
        final int rightDrawableImage = leftDrawableImage + dWidth;
        final int bottomDrawableImage = topDrawable + dHeight;

        // DrawableImageを表示
        if (null != this.mDrawable) {
            this.mDrawable.layout(
                    leftDrawableImage, // START
                    topDrawable,
                    rightDrawableImage, // END
                    bottomDrawableImage
            );
        }

        // IndicatorImage
        final int rightIndicatorImage = parentWidth - horizontalPadding;
        // Without an indicator iWidth is 0, so leftIndicatorImage equals the right padding edge
        // and still bounds the text on the right.
        final int leftIndicatorImage = rightIndicatorImage - iWidth;
        final int topIndicatorImage = (parentHeight - iHeight) / 2;
        final int bottomIndicatorImage = topIndicatorImage + iHeight;

        // IndicatorImageを表示
        if (null != this.mIndicator) {
            this.mIndicator.layout(leftIndicatorImage, topIndicatorImage, rightIndicatorImage, bottomIndicatorImage);
        }

        // Text starts after the image and its offset, or at the left padding when there is no
        // image, since rightDrawableImage then equals horizontalPadding.
        final int spaceWidth = rightDrawableImage + dOffset; // 横方向の空き

        // Title Value を配置
        final int topTitle = (parentHeight - titleHeight - valueHeight) / 2;
        // topTitle centres title and value as one block; for a 150 px row with a 60 px title and
        // 40 px value, the title spans 25 to 85 and the value 85 to 125.
        final int bottomTitle = topTitle + titleHeight;

        // Title を表示
        this.mTitle.layout(spaceWidth, topTitle, leftIndicatorImage, bottomTitle);

        // Value を表示
        this.mValue.layout(spaceWidth, bottomTitle, leftIndicatorImage, bottomTitle + valueHeight);
    }

    // DrawableImageを生成
    private void createDrawable() {
        if (null == this.mDrawable) {
            this.mDrawable = new ImageView(this.getContext());
            this.mDrawable.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.addView(this.mDrawable);
        }
    }

    // IndicatorImageを生成
    private void createIndicator() {
        if (null == mIndicator) {
            this.mIndicator = new ImageView(this.getContext());
            this.mIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.addView(this.mIndicator);
        }
    }
}
