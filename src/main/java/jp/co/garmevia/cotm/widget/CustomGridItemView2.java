/*
 * A grid cell with only the tint overlay: one full-size view kept in front of any other children.
 * The overlay is transparent when the cell is enabled and shows the disabled tint otherwise. The
 * cell takes the size its parent offers and stretches the overlay over all of it.
 */
package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import jp.co.garmevia.cotm.R;

public class CustomGridItemView2 extends ViewGroup {

    private View mOverlay;

    public CustomGridItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        mOverlay = new View(context);

        addView(mOverlay);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CustomGridItemView, 0, 0);
        a.recycle();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        final int parentWidth  = View.MeasureSpec.getSize(widthSpec);
        final int parentHeight = View.MeasureSpec.getSize(heightSpec);

        this.setMeasuredDimension(parentWidth, parentHeight);

        {
            // EXACTLY gives the overlay exactly the cell's size.
            int overlayWidthSpec  = View.MeasureSpec.makeMeasureSpec(
                    parentWidth, View.MeasureSpec.EXACTLY);
            int overlayHeightSpec = View.MeasureSpec.makeMeasureSpec(
                    parentHeight, View.MeasureSpec.EXACTLY);
            mOverlay.measure(overlayWidthSpec, overlayHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
        // Moving the overlay to the end of the child list on every layout keeps it drawn above
        // other children, including ones inflated from XML.
        mOverlay.bringToFront();

        final int overlayLeft   = 0;
        final int overlayTop    = 0;
        // right と left の差
        {
            // The overlay's extent is measured from the cell's own origin.
            final int overlayRight  = right - left;
            final int overlayBottom = bottom - top;
            // Overlay
            mOverlay.layout(overlayLeft, overlayTop,
                    overlayRight, overlayBottom);
        }
    }

    /**
     * Only the overlay colour changes here; when disabled, the tint covers everything below it.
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
}
