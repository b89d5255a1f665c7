/*
 * A grid cell that stacks an icon above a centered title of up to three lines, ellipsized at the
 * end. Both children are created in the constructor. onMeasure makes the cell square unless its
 * height is fixed exactly, then measures both children within the cell. onLayout places the icon
 * in the upper part of the cell and the title just below it.
 */
package jp.co.garmevia.cotm.main;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.widget.CustomGridItemView2;
import jp.co.garmevia.cotm.widget.TextViewCompat;

public class InitialGridItemView extends CustomGridItemView2 {

    //=============================================================================================
    //
    //  コンストラクタ
    //
    //=============================================================================================
    public InitialGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIcon = new ImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mIcon);

        mTitle = new TextView(context);
        TextViewCompat.setTextAppearance(mTitle, context, R.style.AppFont_Medium);
        mTitle.setId(android.R.id.text1);
        mTitle.setMaxLines(3);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTitle);
    }


    public CharSequence getTitle() {
        return mTitle.getText();
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setIcon(int resId, boolean showAlert) {
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mIcon.setImageResource(resId);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 16 dp side margin rounded to pixels; at density 2 it is (int)(32 + 0.5) = 32. The
        // title is measured that much narrower than the cell.
        int margin = (int)(16 * getResources().getDisplayMetrics().density + 0.5f);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // When the height is not fixed, AT_MOST caps it at the width and UNSPECIFIED makes it
        // equal to the width, so the cell comes out square.
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(widthSize, heightSize);
            } else {
                heightSize = widthSize;
            }
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, heightMode));

        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        int childWidthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.AT_MOST);
        mIcon.measure(childWidthSpec, childHeightSpec);

        childWidthSpec = MeasureSpec.makeMeasureSpec(viewWidth - margin, MeasureSpec.AT_MOST);
        childHeightSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.AT_MOST);
        mTitle.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Places the children by ratio of the cell size. For example, a 300 by 300 cell with a 40 px
     * label gives size 210, x 45 and y (300 - 250) / 2 = 25. The icon bottom is 25 + 210 - 40 =
     * 195, so the icon spans 45..255 by 25..195.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        float density = getResources().getDisplayMetrics().density;

        int w = r - l;
        int h = b - t;

        int iconW = mIcon.getMeasuredWidth();
        int iconH = mIcon.getMeasuredHeight();
        int textW = mTitle.getMeasuredWidth();
        int labelH = mTitle.getMeasuredHeight();

        {
            int x;
            int y;
            int iconBottom;

            {
                int size = h * 7 / 10;

                x = (w - (w * 7 / 10))/2;
                y = ((h - (size + labelH))/2);

                // The label height is taken out of the icon, so the icon box is size - labelH
                // tall, not size.
                iconBottom = y + size - labelH;

                mIcon.layout(x, y, w - x, iconBottom);
                mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // The title starts 8% of the height below the icon; in the example 195 + 24 = 219,
            // ending at 259.
            y = iconBottom + (h * 8 / 100);
            // Centers the title at its measured width, which is at most the cell width less the
            // margin.
            x = (w - textW)/2;
            mTitle.layout(x, y, w - x, y+labelH);
        }
    }


    //==== Variables

    /** アイコン */
    private ImageView mIcon;
    /** タイトル */
    private TextView mTitle;
}
