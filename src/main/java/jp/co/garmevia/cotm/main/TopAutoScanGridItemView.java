/*
 * Draws one auto-scan panel as an icon with a small scan badge at its lower right and a title of
 * up to three lines below. onMeasure makes the panel square unless its height is fixed and
 * measures each child against the panel size. onLayout then centres the icon and title as one
 * vertical stack and caps the icon at the size of ic_userscan, recorded in the constructor.
 * setIcon switches the badge between visible and invisible, so it keeps its place in the layout
 * either way.
 */
package jp.co.garmevia.cotm.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.widget.CustomGridItemView;
import jp.co.garmevia.cotm.widget.TextViewCompat;

/**
 * 自動スキャン設定画面の自動スキャンジョブ表示.
 *
 */
public class TopAutoScanGridItemView extends CustomGridItemView {
    /**
     * タイトルView.
     */
    private TextView mTitle;
    /**
     * アイコンview.
     */
    private ImageView mIcon;
    /**
     * スキャンアイコンview.
     */
    private ImageView mScanIcon;

    /**
     * 最大アイコン高さ.
     * @hide
     */
    private int maxIconH;
    /**
     * 最大アイコン幅.
     * @hide
     */
    private int maxIconW;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs 属性
     */
    public TopAutoScanGridItemView(Context context, AttributeSet attrs) {
        // Children are created in code in the order icon, badge, title; maxIconW and maxIconH come
        // from decoding ic_userscan, so larger icons are scaled down in onLayout.
        super(context, attrs);

        //add icon
        mIcon = new ImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.CENTER);
        mIcon.setImageResource(R.drawable.ic_userscan);
        addView(mIcon);

        //ic_userscanの大きさを最大アイコンサイズとする
        Bitmap userScanBitmap =
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_userscan);

        maxIconW = userScanBitmap.getWidth();
        maxIconH = userScanBitmap.getHeight();

        //add scan icon
        mScanIcon = new ImageView(context);
        mScanIcon.setImageResource(R.drawable.ic_scan);
        mScanIcon.setScaleType(ImageView.ScaleType.CENTER);
        addView(mScanIcon);

        //add title
        mTitle = new TextView(context);
        TextViewCompat.setTextAppearance(mTitle, context, R.style.AppFont_Medium);
        mTitle.setId(android.R.id.text1);
        mTitle.setMaxLines(3);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTitle);
    }
    /**
     * タイトル取得.
     * @return タイトル
     */
    public CharSequence getTitle() {
        return mTitle.getText();
    }

    /**
     * タイトルセット.
     * @param title タイトル
     */
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * アイコンセット.
     * @param resourceID アイコンリソースID
     * @param showScanIcon スキャンアイコン表示フラグ
     */
    public void setIcon(int resourceID, boolean showScanIcon) {
        mIcon.setImageResource(resourceID);
        if (showScanIcon) {
            mScanIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge measured and laid out, only hidden.
            mScanIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * アイコンセット.
     * @param resource アイコンドローアブルリソース
     * @param showScanIcon スキャンアイコン表示フラグ
     */
    public void setIcon(Drawable resource, boolean showScanIcon) {
        mIcon.setImageDrawable(resource);
        if (showScanIcon) {
            mScanIcon.setVisibility(View.VISIBLE);
        } else {
            mScanIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**自動スキャンパネルの余白の大きさ*/
    private static final int PADDING_DP = 16;
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 16dp converted to pixels and rounded, e.g. 32px at density 2.0; it is taken off the
        // title's width.
        int paddingPx = (int) (getResources().getDisplayMetrics().density * PADDING_DP + 0.5f);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Height follows the spec only when exact; AT_MOST takes the smaller side, e.g. width 300
        // and a limit of 500 give 300, and UNSPECIFIED copies the width, giving a square panel.
        int size = heightSize;
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
                size = Math.min(widthSize, heightSize);
            } else {
                size = widthSize;
            }
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(size, heightMode));

        // Children are measured against the panel's final size and may each take up to that size.
        final int maxWidthSize = getMeasuredWidth();
        final int maxHeightSize = getMeasuredHeight();

        final int iconWidthSpec =
                MeasureSpec.makeMeasureSpec(maxWidthSize,
                        MeasureSpec.AT_MOST);
        final int iconHeightSpec =
                MeasureSpec.makeMeasureSpec(maxHeightSize,
                        MeasureSpec.AT_MOST);
        mIcon.measure(iconWidthSpec, iconHeightSpec);

        final int scanIconWidthSpec =
                MeasureSpec.makeMeasureSpec(maxWidthSize,
                        MeasureSpec.AT_MOST);
        final int scanIconHeightSpec =
                MeasureSpec.makeMeasureSpec(maxHeightSize,
                        MeasureSpec.AT_MOST);
        mScanIcon.measure(scanIconWidthSpec, scanIconHeightSpec);

        // The title gets the width minus the padding, so its text wraps inside the panel.
        final int titleWidthSpec =
                MeasureSpec.makeMeasureSpec(maxWidthSize - paddingPx,
                        MeasureSpec.AT_MOST);
        final int titleHeightSpec =
                MeasureSpec.makeMeasureSpec(maxHeightSize,
                        MeasureSpec.AT_MOST);
        mTitle.measure(titleWidthSpec, titleHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // 5dp in pixels, e.g. 10px at density 2.0; the badge reaches this far past the icon's
        // lower-right corner.
        int paddingPx = (int) (getResources().getDisplayMetrics().density * 5 + 0.5f);

        int width = r - l;
        int height = b - t;

        int iconW = mIcon.getMeasuredWidth();
        int iconH = mIcon.getMeasuredHeight();
        // When the icon measures larger than ic_userscan, it switches to FIT_CENTER and its box is
        // clamped, so the image shrinks to fit; a smaller icon keeps its measured size.
        if(iconW > maxIconW || iconH > maxIconH) {
            //最大アイコンサイズを超える場合は最大サイズに収めて表示する
            mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (iconW > maxIconW) {
                iconW = maxIconW;
            }
            if (iconH > maxIconH) {
                iconH = maxIconH;
            }
        }
        int scanIconW = mScanIcon.getMeasuredWidth();
        int scanIconH = mScanIcon.getMeasuredHeight();

        int titleW = mTitle.getMeasuredWidth();
        int titleH = mTitle.getMeasuredHeight();

        final int PADDING_MARGIN_PERCENT = 8;
        // Gap between icon and title, 8% of the panel height, e.g. 24px for a height of 300.
        final int PADDING_MARGIN = PADDING_MARGIN_PERCENT * height / 100;

        int iconLeft = (width - iconW) / 2;
        // Icon, gap and title are centred as one stack: with height 300, iconH 100, gap 24 and
        // titleH 40, iconTop is (300-100-24-40)/2 = 68 and the title starts at 192.
        int iconTop =
                (height
                        - iconH
                        - PADDING_MARGIN
                        - titleH
                ) / 2;
        // Taking width minus iconLeft keeps the box centred; integer division can make it one
        // pixel wider than iconW, e.g. width 301 and iconW 100 give 100 to 201.
        int iconRight = width - iconLeft;
        int iconBottom = iconTop + iconH;

        mIcon.layout(iconLeft, iconTop, iconRight, iconBottom);

        // The badge's right and bottom edges sit paddingPx beyond the icon's, so it overlaps the
        // icon's lower-right corner.
        int scanIconLeft = iconRight + paddingPx - scanIconW;
        int scanIconTop = iconBottom + paddingPx - scanIconH;
        int scanIconRight = iconRight + paddingPx;
        int scanIconBottom = iconBottom + paddingPx;

        mScanIcon.layout(scanIconLeft, scanIconTop, scanIconRight, scanIconBottom);

        int titleTop = iconBottom + PADDING_MARGIN;
        // Centres the title horizontally from its measured width.
        int titleLeft = (width - titleW) / 2;

        mTitle.layout(titleLeft, titleTop, width - titleLeft, titleTop + titleH);
    }
}
