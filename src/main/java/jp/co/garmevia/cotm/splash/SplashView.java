/*
 * Builds the splash layout in code: two background blocks split the height 80:20, the app logo and
 * icon are stacked in the upper block, and a third logo is centred in the lower block. onMeasure
 * takes the full size offered by the parent and lets each child measure up to that size. onLayout
 * then places every child by hand from the children's measured sizes. The icon's click listener is
 * the only hook exposed, and the activity uses it to count taps.
 */
package jp.co.garmevia.cotm.splash;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.garmevia.cotm.R;

/**
 * 起動時に表示されるスプラッシュ画像用のView
 *
 */
class SplashView extends ViewGroup {
    /** アプリのロゴを保持する ImageView */
    private ImageView mCotmLogo;
    /** アプリのアイコンを保持する ImageView */
    private ImageView mCotmIcon;
    /** Canon ロゴを保持する ImageView */
    private ImageView mCanonLogo;

    /** ロゴ部分の背景 : SplashBackground */
    private View mTopBackground;
    /** アプリの背景 : ItemBackgroundNormal */
    private View mBtmBackground;

    public SplashView(Context context) {
        super(context);
        init(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /*
     * コンストラクタ内で呼び出す初期化処理
     */
    private void init(Context context) {
        /*
         * 背景の設定
         */
        mTopBackground = new View(context);
        // Backgrounds are added first because a ViewGroup draws children in the order added, which
        // keeps the images on top of them.
        mTopBackground.setBackgroundColor(ContextCompat.getColor(getContext(),
                                                                 R.color.splash_background));
        addView(mTopBackground);

        mBtmBackground = new View(context);
        mBtmBackground.setBackgroundColor(ContextCompat.getColor(getContext(),
                                                                 R.color.item_background_normal));
        addView(mBtmBackground);

        /*
         * アプリのロゴ設定
         */
        mCotmLogo = new ImageView(context);
        // The images are set as backgrounds, not as image content, so their measured size comes
        // from the background drawable capped by the AT_MOST bound, and ScaleType, which applies
        // only to image content, has no effect on them.
        mCotmLogo.setBackgroundResource(R.drawable.caputuerontouch_sp);
        mCotmLogo.setScaleType(ImageView.ScaleType.CENTER);
        addView(mCotmLogo);

        /*
         * アプリアイコンの設定
         */
        mCotmIcon = new ImageView(context);
        mCotmIcon.setBackgroundResource(R.drawable.icon_sp);
        mCotmIcon.setScaleType(ImageView.ScaleType.CENTER);
        addView(mCotmIcon);

        /*
         * Canonロゴの設定
         */
        mCanonLogo = new ImageView(context);
        mCanonLogo.setBackgroundResource(R.drawable.canon_sp);
        mCanonLogo.setScaleType(ImageView.ScaleType.CENTER);
        addView(mCanonLogo);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are taken whatever their mode, so the view always reports exactly the space the
        // parent offers.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(parentWidth, parentHeight);

        // Children get AT_MOST with the parent size, so none can measure larger than the view; the
        // two backgrounds are laid out to explicit bounds in onLayout anyway.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);

        /*
         * 背景は親要素のサイズを上限として計測する
         */
        mTopBackground.measure(widthMeasureSpec, heightMeasureSpec);
        mBtmBackground.measure(widthMeasureSpec, heightMeasureSpec);

        /*
         * ロゴ、アイコンに対する処理のため AT_MOST を渡す
         */
        mCotmLogo.measure(widthMeasureSpec, heightMeasureSpec);

        /*
         * - アプリアイコン
         * 水平方向は AT_MOST を上限として選択可能
         */
        mCotmIcon.measure(widthMeasureSpec, heightMeasureSpec);

        /*
         * Canonロゴ
         * 水平方向は AT_MOST を上限として選択可能
         */
        mCanonLogo.measure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Coordinates passed to a child's layout() are relative to this view, so only the width
        // and height are derived from l, t, r, b.
        int parentWidth = r - l;
        int parentHeight = b - t;

        /*
         * 子要素の幅と高さを取得する。
         * mCotmLogo / mCotmIcon / mCanonLogo
         */
        int cotmLogoW = mCotmLogo.getMeasuredWidth();
        int cotmLogoH = mCotmLogo.getMeasuredHeight();

        int cotmIconW = mCotmIcon.getMeasuredWidth();
        int cotmIconH = mCotmIcon.getMeasuredHeight();

        int canonLogoW = mCanonLogo.getMeasuredWidth();
        int canonLogoH = mCanonLogo.getMeasuredHeight();

        /*
         * 子要素を配置する座標を決定する。
         */
        int currentTop = 0;
        int currentLeft = 0;

        /*
         * 高さを 80:20 に配分し、上部を SplashBackground の背景色で、
         * 下部を ItemBackgroundNormal の背景色で表示する。
         */
        int boundTop = (parentHeight * 80) / 100;
        // For a 600x1000 view, boundTop is 800: the top block covers 0 to 800 and the bottom block
        // 800 to 1000.
        mTopBackground.layout(0,
                              0,
                              parentWidth,
                              boundTop);
        mBtmBackground.layout(0,
                              boundTop,
                              parentWidth,
                              parentHeight);

        // Space is the height of the upper block left over after the logo and icon. With boundTop
        // 800, logo height 200 and icon height 150, space is 450: the logo starts at 202 (45%),
        // the icon starts 45 px (10%) below the logo, and about 203 px (45%) remain under the
        // icon. If the two images are taller than boundTop, space is negative and the logo starts
        // above the view's top.
        int space = boundTop - (cotmLogoH + cotmIconH);
        currentTop = (space * 45) / 100;

        /* アプリのロゴをマージン無しで配置 */
        currentLeft = (parentWidth - cotmLogoW) / 2;
        // The right edge mirrors the left as parentWidth - currentLeft; with an odd leftover
        // width, integer division makes the box one pixel wider than measured, for example width
        // 600 and logo 301 give left 149 and right 451.
        mCotmLogo.layout(currentLeft,
                         currentTop,
                         parentWidth - currentLeft,
                         currentTop + cotmLogoH);

        /*
         * アプリアイコンを配置する
         */
        currentTop += cotmLogoH + (space * 10) / 100;
        currentLeft = (parentWidth - cotmIconW) / 2;
        mCotmIcon.layout(currentLeft,
                         currentTop,
                         parentWidth - currentLeft,
                         currentTop + cotmIconH);

        /*
         * Canonロゴを配置する
         */
        currentTop = boundTop + ((parentHeight - boundTop) - canonLogoH) / 2;
        // The third logo is centred vertically in the lower block: with height 1000, boundTop 800
        // and logo height 80, its top is 800 + (200 - 80) / 2 = 860; it is centred horizontally
        // like the others.
        currentLeft = (parentWidth - canonLogoW) / 2;
        mCanonLogo.layout(currentLeft,
                         currentTop,
                         parentWidth - currentLeft,
                         currentTop + canonLogoH);
    }

    /**
     * アプリアイコンクリック時のイベントリスナをセットする
     * @param l OnClickListener
     */
    public void setOnIconClickListener(OnClickListener l) {
        // Only the icon gets the listener, so taps elsewhere on the splash don't reach it.
        mCotmIcon.setOnClickListener(l);
    }
}
