/*
 * A grid cell that stacks a tint overlay and a check-mark view over any other children, both
 * stretched to the cell's full size. The constructor reads the checked and unchecked drawables
 * from XML attributes and falls back to the platform checkbox images. setChecked swaps the check
 * view's background between the two drawables, setCheckable shows or hides that view, and
 * setEnabled tints the overlay.
 */
package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import jp.co.garmevia.cotm.R;

public class CustomGridItemView extends ViewGroup {

    /**
     * Platform checkbox drawables used as defaults, replaced by checked_icon and unchecked_icon
     * when these are set in XML.
     */
    private int mIconChecked   = android.R.drawable.checkbox_on_background;
    private int mIconUnchecked  = android.R.drawable.checkbox_off_background;

    private View mOverlay;
    private View mCheck;

    public CustomGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Overlay
        mOverlay = new View(context);
        addView(mOverlay);

        // アイコン
        mCheck  = new View(context);
        // The check starts INVISIBLE and has no background until setChecked is first called.
        setCheckable(false);
        addView(mCheck);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CustomGridItemView, 0, 0);
        try {
            // アイコンを登録
            mIconChecked = a.getResourceId(R.styleable.CustomGridItemView_checked_icon
                    , mIconChecked);

            // アイコンを登録
            mIconUnchecked = a.getResourceId(R.styleable.CustomGridItemView_unchecked_icon
                    , mIconUnchecked);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        final int parentWidth  = View.MeasureSpec.getSize(widthSpec);
        final int parentHeight = View.MeasureSpec.getSize(heightSpec);

        this.setMeasuredDimension(parentWidth, parentHeight);

        {
            // EXACTLY gives both children exactly the cell's size.
            int overlayWidthSpec  = View.MeasureSpec.makeMeasureSpec(
                    parentWidth, View.MeasureSpec.EXACTLY);
            int overlayHeightSpec = View.MeasureSpec.makeMeasureSpec(
                    parentHeight, View.MeasureSpec.EXACTLY);
            mOverlay.measure(overlayWidthSpec, overlayHeightSpec);

            // 座標（mOverlayのサイズ）
            mCheck.measure(overlayWidthSpec, overlayHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
        // bringToFront moves each view to the end of the child list, so both are drawn after, and
        // above, any other children; the check moves last and so sits above the overlay.
        mOverlay.bringToFront();
        mCheck.bringToFront();

        final int overlayLeft   = 0;
        final int overlayTop    = 0;
        // right と left の差
        {
            // Children are placed relative to this view, so they span right minus left by bottom
            // minus top from the origin.
            final int overlayRight  = right - left;
            final int overlayBottom = bottom - top;
            // Overlay
            mOverlay.layout(overlayLeft, overlayTop,
                    overlayRight, overlayBottom);
            mCheck.layout(overlayLeft, overlayTop,
                    overlayRight, overlayBottom);
        }
    }

    /**
     * The overlay covers the whole cell, so the disabled colour tints everything beneath it, and
     * enabling makes it transparent again.
     */
    @Override
    public void setEnabled (boolean enabled) {
        if (enabled) {
            // 選択可能時 色消し
            mOverlay.setBackgroundColor(
                    ContextCompat.getColor(getContext(),
                            android.R.color.transparent));
        } else {
            // 選択不可時 半透明に
            mOverlay.setBackgroundColor(
                    ContextCompat.getColor(getContext(),
                            R.color.item_foreground_disabled));
        }
    }

    public void setChecked(boolean value) {
        // The drawable is set as the check view's background, so it stretches to fill the whole
        // cell.
        Integer iconId = value ? mIconChecked : mIconUnchecked;
        // アイコンID
        mCheck.setBackgroundResource(iconId);
    }

    public void setCheckable(boolean value) {
        // INVISIBLE hides the check, but it is still measured and laid out on every pass.
        if (value) {
            mCheck.setVisibility(VISIBLE);
        } else {
            mCheck.setVisibility(INVISIBLE);
        }
    }
}
