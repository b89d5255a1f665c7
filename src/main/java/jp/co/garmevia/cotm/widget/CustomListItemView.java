/*
 * Lays out a list row with an optional check image at the left, a title, and an optional image
 * button and optional trailing icon at the right edge. The constructor reads styled attributes and
 * builds only the children whose resources are given. onMeasure sizes the check image and widens
 * the button and icon before giving the title the remaining width. onLayout places them left to
 * right, with the title centred or near the bottom depending on the gravity attribute. Button
 * clicks go to whatever listener setOnIconClickListener last stored.
 */
package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.garmevia.cotm.R;

public class CustomListItemView extends ViewGroup {
    private final int mMinimumHeight;
    private final float mHorizontalPaddingRatio;
    /**
     * Chosen from the gravity attribute; only GRAVITY_BOTTOM changes the title placement, and any
     * other value centres it.
     */
    private final ViewAttributes.Gravity mGravity;

    private ImageView mCheck;
    private TextView mTitle;
    private ImageButton mButton;
    /**
     * Read at click time by the button's own listener, so it can be set or replaced after
     * construction; null makes clicks do nothing.
     */
    private View.OnClickListener mListener;
    private ImageView mNextIcon;


    public CustomListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mCheck = null;
        this.mTitle = null;
        this.mButton = null;
        this.mListener = null;
        this.mNextIcon = null;

        // 最小の高さを設定
        TypedArray system = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.minHeight});
        // Falls back to -2 when minHeight is absent, so the wrapped height is then just the title
        // height.
        this.mMinimumHeight = system.getDimensionPixelSize(0, -2);
        system.recycle();

        // 属性設定
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomListItemView, 0, 0);

        // Attribute indices used here: 0 check image, 1 button image, 2 font, 3 gravity, 4 padding
        // ratio, 5 trailing icon, 6 title; font and gravity default to
        // ViewAttributes.ATTR_FONT_LARGE and ATTR_GRAVITY_CENTER.
        final int check = typedArray.getResourceId(0, 0);
        final String title = typedArray.getString(6);
        final int font = typedArray.getInt(2, ViewAttributes.ATTR_FONT_LARGE);
        final int button = typedArray.getResourceId(1, 0);
        this.mHorizontalPaddingRatio = typedArray.getFloat(4, 0);
        final int gravity = typedArray.getInt(3, ViewAttributes.ATTR_GRAVITY_CENTER);
        final int icon = typedArray.getResourceId(5, 0);

        typedArray.recycle();

        this.mGravity = ViewAttributes.convertGravity(gravity);

        // チェックアイコンの有無
        if (0 != check) {
            this.mCheck = new ImageView(context);
            this.mCheck.setScaleType(ImageView.ScaleType.CENTER);
            this.mCheck.setImageResource(check);
            // setChecked(false) hides the mark with INVISIBLE, so the check keeps its space and
            // the title does not move when it is toggled.
            this.setChecked(false); // チェックを外して初期化する
            this.addView(this.mCheck);
        }

        // Icon
        if (0 != icon) {
            this.mNextIcon = new ImageView(context);
            this.mNextIcon.setScaleType(ImageView.ScaleType.CENTER);
            this.mNextIcon.setImageResource(icon);
            this.mNextIcon.setVisibility(View.VISIBLE);

            this.addView(this.mNextIcon);
        }

        // タイトルTextの設定
        this.mTitle = new TextView(context);
        this.mTitle.setId(android.R.id.text1);
        this.mTitle.setText(title);
        TextViewCompat.setTextAppearance(this.mTitle, context, ViewAttributes.convertTextAppearanceId(font));
        this.addView(this.mTitle);

        // アイコンボタンの設定
        if (0 != button) {
            this.mButton = new ImageButton(context);
            this.mButton.setScaleType(ImageView.ScaleType.CENTER);
            this.mButton.setImageResource(button);
            this.mButton.setBackgroundResource(R.drawable.item_transparent_clickable);
            this.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(v);
                    }
                }
            });
            this.addView(this.mButton);
            // With a clickable button inside, blocking descendant focus keeps focus on the row
            // itself rather than on the button.
            this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    // チェック状態を設定
    public void setChecked(boolean checked) {
        // Has no effect on rows built without a check image.
        if (null != this.mCheck) {
            if (checked) {
                this.mCheck.setVisibility(View.VISIBLE);
            } else {
                this.mCheck.setVisibility(View.INVISIBLE);
            }
        }
    }

    // アイコンをクリックした時の処理を設定
    public void setOnIconClickListener(View.OnClickListener listener) {
        this.mListener = listener;
    }

    // Titleを取得
    public CharSequence getTitle() {
        return this.mTitle.getText();
    }

    // Titleを設定
    public void setTitle(CharSequence text) {
        this.mTitle.setText(text);
    }

    public void setTitle(int resId) {
        this.mTitle.setText(resId);
    }

    /**
     * Children are measured before the title because the title width is what the check, button and
     * icon leave over.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 親ViewのWidthを取得
        final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int parentSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

        final float density = this.getResources().getDisplayMetrics().density;
        final int titleOffset = (int) (12f * density + 0.5f); // Iconと文字との距離
        final int imageViewSize = (int) (34f * density + 0.5f); // ImageView横幅


        final int horizontalPadding = (int) (parentWidth * this.mHorizontalPaddingRatio);

        // checkImageViewをMeasure
        if (null != this.mCheck) {
            // The check image is measured as an exact 34 dp square.
            final int imageViewWidthSpec = View.MeasureSpec.makeMeasureSpec(imageViewSize, View.MeasureSpec.EXACTLY);
            final int imageViewHeightSpec = View.MeasureSpec.makeMeasureSpec(imageViewSize, View.MeasureSpec.EXACTLY);

            this.mCheck.measure(imageViewWidthSpec, imageViewHeightSpec);
        }

        // Buttonがある場合
        if (null != this.mButton) {
            // ボタンをMeasure
            final int buttonWidthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST);
            final int buttonHeightSpec;
            if (parentSpecMode == View.MeasureSpec.EXACTLY) {
                buttonHeightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST);
            } else {
                buttonHeightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, parentSpecMode);
            }
            // First pass finds the button's natural width within the row.
            this.mButton.measure(buttonWidthSpec, buttonHeightSpec);

            // ボタンのサイズ
            final int buttonWidth = this.mButton.getMeasuredWidth();
            // The button is then widened by buttonOffset on each side, which is the padding less a
            // sixth of the button width, never below 0. Example: a 1080 px row with ratio 0.05
            // gives 54 px; a 96 px button gives 54 - 16 = 38, so it is remeasured at exactly 172
            // px.
            final float buttonSixth = buttonWidth / 6f;
            final int buttonOffset = Math.max((int) ((parentWidth * this.mHorizontalPaddingRatio) - buttonSixth), 0);

            // ボタンのサイズを更新
            final int updatedButtonWidthSpec = View.MeasureSpec.makeMeasureSpec(buttonWidth + (buttonOffset * 2), View.MeasureSpec.EXACTLY);
            this.mButton.measure(updatedButtonWidthSpec, buttonHeightSpec);
        }

        // Icon(Button)があるかどうかを判断
        if (null != this.mNextIcon) {
            // ボタンをMeasure
            final int buttonWidthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST);
            // The trailing icon goes through the same two-pass widening as the button.
            final int buttonHeightSpec;
            if (parentSpecMode == View.MeasureSpec.EXACTLY) {
                buttonHeightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST);
            } else {
                buttonHeightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, parentSpecMode);
            }
            this.mNextIcon.measure(buttonWidthSpec, buttonHeightSpec);

            // ボタンのサイズ
            final int buttonWidth = this.mNextIcon.getMeasuredWidth();
            final float buttonSixth = buttonWidth / 6f;
            final int buttonOffset = Math.max((int) ((parentWidth * this.mHorizontalPaddingRatio) - buttonSixth), 0);

            // ボタンのサイズを更新
            final int updatedButtonWidthSpec = View.MeasureSpec.makeMeasureSpec(buttonWidth + (buttonOffset * 2), View.MeasureSpec.EXACTLY);
            this.mNextIcon.measure(updatedButtonWidthSpec, buttonHeightSpec);
        }


        // TextView(Title)のMeasure 設定
        int width = parentWidth - (horizontalPadding * 2);
        // Title width subtracts padding on both sides, the check plus its 12 dp gap, and the full
        // widened widths of the button and icon.
        width -= null != this.mCheck ? this.mCheck.getMeasuredWidth() + titleOffset : 0;
        width -= null != this.mButton ? this.mButton.getMeasuredWidth() : 0;
        width -= null != this.mNextIcon ? this.mNextIcon.getMeasuredWidth() : 0;

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        final int heightSpec;
        // An exact height is relaxed to an upper bound so the title measures its own wrapped
        // height.
        if (parentSpecMode == View.MeasureSpec.EXACTLY) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, parentSpecMode);
        }

        this.mTitle.measure(widthSpec, heightSpec);

        // 子Viewの高さ検出
        final int childHeight = Math.max(this.mTitle.getMeasuredHeight(), this.mMinimumHeight);

        int specMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // 幅計測
        switch (specMode) {
            // Height: EXACTLY uses the given size, AT_MOST the smaller of that size and the
            // wrapped height, UNSPECIFIED the wrapped height, where only the title and
            // mMinimumHeight decide the wrapped height. Width is always the full given width.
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
        // Layout uses the actual bounds with the same padding ratio and 12 dp gap as onMeasure,
        // plus an 8 dp bottom gap for bottom gravity.
        final float density = this.getResources().getDisplayMetrics().density;
        final int titleTopOffset = (int) ((8f * density) + 0.5f);  // 上部とTitleとの距離
        final int titleOffset = (int) ((12f * density) + 0.5f); // ImageViewと文字との距離

        final int parentWidth = r - l;
        final int parentHeight = b - t;

        // 変数設定
        final int leftCheckImage = 0;
        final int widthCheck = null == this.mCheck ? 0 : this.mCheck.getMeasuredWidth();
        final int widthButton = null == this.mButton ? 0 : this.mButton.getMeasuredWidth();
        final int heightTitle = this.mTitle.getMeasuredHeight();
        final int widthIcon = null == this.mNextIcon ? 0 : this.mNextIcon.getMeasuredWidth();

        final int horizontalPadding = (int) (parentWidth * this.mHorizontalPaddingRatio);

        // Checkを表示
        final int LeftImage = leftCheckImage + horizontalPadding;
        final int RightImage = LeftImage + widthCheck;

        // Check
        if (null != this.mCheck) {
            // The check, button and icon span the full row height, and their CENTER scale type
            // centres each image within that box.
            this.mCheck.layout(LeftImage, 0, RightImage, parentHeight);
        }

        // Button
        final int RightButton = parentWidth;
        // The button and the icon are both right-aligned to parentWidth rather than to the right
        // padding; without them, leftButton and LeftIcon both equal parentWidth.
        final int leftButton = RightButton - widthButton;


        // Icon
        final int RightIcon = parentWidth;
        final int LeftIcon = RightIcon - widthIcon;

        if (null != this.mButton) {
            this.mButton.layout(leftButton, 0, RightButton, parentHeight);
        }

        if (null != this.mNextIcon) {
            this.mNextIcon.layout(LeftIcon, 0, RightIcon, parentHeight);
        }

        // Title
        final int LeftTitle = LeftImage + (null != this.mCheck ? widthCheck + titleOffset : 0);
        final int TopTitle;

        // タイトルを中央に配置するか、下部に配置するかどうかを決める
        if (ViewAttributes.Gravity.GRAVITY_BOTTOM == this.mGravity) {
            // Bottom gravity example at density 3: a 150 px row and a 60 px title give a top of
            // 150 - 60 - 24 = 66.
            TopTitle = parentHeight - heightTitle - titleTopOffset;
        } else {
            // Otherwise centred; for the same row the top is (150 - 60) / 2 = 45.
            TopTitle = (parentHeight - heightTitle) / 2;
        }

        // The title ends at the left edge of the button or the next icon, whichever is further
        // left. Without either, it ends at parentWidth.
        final int RightTitle = Math.min(leftButton, LeftIcon);


        // Titleを表示
        this.mTitle.layout(
                LeftTitle,
                TopTitle,
                RightTitle,
                TopTitle + heightTitle
        );
    }
}
