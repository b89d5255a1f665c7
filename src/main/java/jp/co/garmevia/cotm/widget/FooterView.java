/*
 * Builds a footer bar with up to three buttons, a center button with icon and text and left and
 * right image buttons, each created only when its resource attribute is nonzero. Every button's
 * click goes to the single FooterView.OnClickListener, which is checked for null at click time, so
 * it can be set at any point. onMeasure gives the center button a 40dp height and makes each side
 * button a square as tall as the footer. onLayout then stretches the center button across the
 * middle 60% of the width, inset by the vertical padding, and puts the side buttons flush left and
 * right, centered vertically. Visibility and enabled state are set button by button, skipping
 * absent ones.
 */
package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.co.garmevia.cotm.R;

/**
 * Footer with a center button and left and right image buttons.
 */
public class FooterView extends ViewGroup {

	// callback
	public static interface OnClickListener {
		/**
		 * Each method is called only if the matching button was created.
		 */
		void onCenterClick();
		void onLeftClick();
		void onRightClick();
	}

	/**
	 * Each stays null when its resource attribute is 0, and every method checks for null before
	 * using it.
	 */
	private CustomButton mCenterButton = null;
	private ImageButton mLeftButton = null;
	private ImageButton mRightButton = null;

	// callback
	private OnClickListener mListener = null;

	// padding
	private int mVerticalPadding = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);

	/**
	 * Constructor.
	 *
	 * @param context Context.
	 */
	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int font = ViewAttributes.ATTR_FONT_CAPTION; // normal
		// button
		int centerBackground = 0, centerIcon = 0, leftImage = 0, rightImage = 0;
		String centerText = null;
		// Styleable indices: 0 center background, 1 center icon, 2 center text, 3 font, 4 left
		// image, 5 right image, 6 vertical padding.
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FooterView, 0, 0);
		try {
			// The default from the field initializer is 4dp rounded to pixels, e.g. density 2.0
			// gives (int) 8.5 = 8 px.
			mVerticalPadding = arr.getDimensionPixelOffset(6, mVerticalPadding);
			font = arr.getInt(3, font);
			// button
			centerBackground = arr.getResourceId(0, centerBackground);
			centerIcon = arr.getResourceId(1, centerIcon);
			centerText = arr.getString(2);
			leftImage = arr.getResourceId(4, leftImage);
			rightImage = arr.getResourceId(5, rightImage);
		} finally {
			arr.recycle();
		}
		ViewAttributes.Font fonttype = ViewAttributes.convertToFontEnum(font);

		// utils
		ContextThemeWrapper style = new ContextThemeWrapper(context, R.style.Theme_AppCompat);
		TypedValue outValue = new TypedValue();
		// Resolved through an AppCompat-themed wrapper, so the side buttons get this background
		// whatever the caller's theme is; outValue.resourceId then holds the drawable resource.
		style.getTheme().resolveAttribute(R.attr.actionBarItemBackground, outValue, true);

		// create each button whose resource is set
		if (centerBackground != 0) {
			// The center button is created only when a background is given; its icon and text may
			// still be 0 or null.
			mCenterButton = new CustomButton(
					context,
					centerIcon,
					centerText,
					fonttype,
					0.0f,
					ViewAttributes.Gravity.GRAVITY_CENTER);
			mCenterButton.setBackgroundResource(centerBackground);
			 mCenterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) mListener.onCenterClick();
				}
			});
			addView(mCenterButton);
		}

		if (leftImage != 0) {
			// Built with the themed wrapper so the image buttons use the AppCompat styling.
			mLeftButton = new ImageButton(style);
			mLeftButton.setImageResource(leftImage);
			mLeftButton.setBackgroundResource(outValue.resourceId);
			mLeftButton.setScaleType(ImageView.ScaleType.CENTER);
			 mLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) mListener.onLeftClick();
				}
			});
			addView(mLeftButton);
		}

		if (rightImage != 0) {
			mRightButton = new ImageButton(style);
			mRightButton.setImageResource(rightImage);
			mRightButton.setBackgroundResource(outValue.resourceId);
			mRightButton.setScaleType(ImageView.ScaleType.CENTER);
			mRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) mListener.onRightClick();
				}
			});
			addView(mRightButton);
		}
	}

	/**
	 * Set callback.
	 *
	 * @param listener Callback called by click event of button.
	 */
	public void setOnClickListener(OnClickListener listener) {
		this.mListener = listener;
	}

	/**
	 * Set button's visibility.
	 *
	 * @param centerVisibility Visibility of CENTER button. Use View.VISIBLE, View.INVISIBLE or View.GONE
	 * @param leftVisibility Visibility of Left button. Use View.VISIBLE, View.INVISIBLE or View.GONE
	 * @param rightVisibility Visibility of Right button. Use View.VISIBLE, View.INVISIBLE or View.GONE
	 */
	public void setButtonVisibilities(int centerVisibility, int leftVisibility, int rightVisibility) {
		// Each argument applies only to its own button; arguments for absent buttons are ignored.
		if (mCenterButton != null) mCenterButton.setVisibility(centerVisibility);
		if (mLeftButton != null) mLeftButton.setVisibility(leftVisibility);
		if (mRightButton != null) mRightButton.setVisibility(rightVisibility);
	}

	/**
	 * Set button's enabled
	 * @param enable true if enabling click event
	 */
	@Override
	public void setEnabled(boolean enable) {
		// Only the children change; super.setEnabled is not called, so the footer's own isEnabled
		// value stays as it was.
		if (mCenterButton != null) mCenterButton.setEnabled(enable);
		if (mLeftButton != null) mLeftButton.setEnabled(enable);
		if (mRightButton != null) mRightButton.setEnabled(enable);
	}

// Override methods

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int HEIGHT_DP = 40;
		float density = getResources().getDisplayMetrics().density;
		// A fixed 40dp center button height, e.g. density 3.0 gives 120 px.
		final int height = (int) (HEIGHT_DP * density + 0.5f);
		// 親から受け取ったサイズ
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// 中央ボタンのサイズ計算
		if (mCenterButton != null) {
			int paramW = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
			int paramH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			// This measured size is only a hint, because onLayout sets the center button's bounds
			// itself.
			mCenterButton.measure(paramW, paramH);
		}

		// 左ボタンのサイズ計算
		if (mLeftButton != null) {
			// Both sides use the footer's height, making each side button square, e.g. a 56 px
			// footer gives 56 by 56.
			int paramW = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
			int paramH = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
			mLeftButton.measure(paramW, paramH);
		}

		// 右ボタンのサイズ計算
		if (mRightButton != null) {
			int paramW = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
			int paramH = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
			mRightButton.measure(paramW, paramH);
		}
		// The footer takes the size its parent offers, whatever its buttons need.
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 親のサイズ
		int width = r - l;
		int height = b - t;

		// ImageViewの横幅×縦幅
		int lw = 0, lh = 0, rw = 0, rh = 0;
		if (mLeftButton != null) {
			lw = mLeftButton.getMeasuredWidth();
			lh = mLeftButton.getMeasuredHeight();
		}
		if (mRightButton != null) {
			rw = mRightButton.getMeasuredWidth();
			rh = mRightButton.getMeasuredHeight();
		}

		// 中央ボタンの配置
		if (mCenterButton != null) {
			// The center button spans 20% to 80% of the width, e.g. width 1000 gives left 200 and
			// right 800; its height comes from the padding, not its measured 40dp.
			int left = width * 20 / 100;
			int top = mVerticalPadding;
			int right = width - left;
			int bottom = height - mVerticalPadding;

			mCenterButton.layout(left, top, right, bottom);
		}

		if (mLeftButton != null) {
			int left = 0;
			int top = (height - lh) / 2;
			int right = left + lw;
			// The bottom mirrors the top margin, which keeps the button centered in the footer.
			int bottom = height - top;

			mLeftButton.layout(left, top, right, bottom);
		}

		if (mRightButton != null) {
			// Placed against the right edge using its measured width.
			int left = width - rw;
			int top = (height - rh) / 2;
			int right = left + rw;
			int bottom = height - top;

			mRightButton.layout(left, top, right, bottom);
		}
	}
}
