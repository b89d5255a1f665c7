package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.garmevia.cotm.R;

/**
 * This view contains text and switch, like Switch.
 * You can set horizontal padding ratio to View's width.
 */
public class CustomSwitch extends ViewGroup {

	// padding of left and right
	private float mHorizontalPaddingRatio = 0;

	// object of display and set value
	private TextView mTitle = null;
	/**
	 * A CheckBox below API 14, a Switch from API 14 on.
	 */
	private CompoundButton mButton = null;

	public CustomSwitch(Context context) {
		this(context, null);
	}

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);

		// read attributes
		TypedArray style = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.CustomSwitch, 0, 0);
		try {
			mHorizontalPaddingRatio = style.getFloat(0, mHorizontalPaddingRatio);
		} finally {
			style.recycle();
		}

		// title
		mTitle = new TextView(context);
		mTitle.setId(android.R.id.text1);
		TextViewCompat.setTextAppearance(mTitle, context, R.style.AppFont_Large);
		addView(mTitle);

		// switch
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // earlier than ICS
			mButton = createSwitch_EarlierThanIceCreamSandwich(context);
		} else { // ICS or later
			mButton = createSwitch_IceCreamSandwichOrLater(context);
		}
		// The button ignores touches, so taps go to this view and the state only changes through
		// setChecked.
		mButton.setClickable(false);
		addView(mButton);

		// children never take focus
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * Set title string.
	 *
	 * @param resid Resource id of string to display.
	 */
	public void setTitle(int resid) {
		mTitle.setText(resid);
	}

	/**
	 * Set title string.
	 *
	 * @param text String to display.
	 */
	public void setTitle(String text) {
		mTitle.setText(text);
	}

	/**
	 * Set check of switch.
	 *
	 * @param isChecked true if you set switch as ON.
	 */
	public void setChecked(boolean isChecked) {
		mButton.setChecked(isChecked);
	}

	// measures children within the given size.
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int PADDING_DP = 4;
		float density = getResources().getDisplayMetrics().density;
		// Converts 4dp to pixels with rounding, for example 4 * 1.5 + 0.5 = 6.5, truncated to 6
		// px.
		final int interval = (int) (PADDING_DP * density + 0.5f);

		// adjust self size
		setMeasuredDimension(widthSize, heightSize);

		int horizontalPadding = (int) (widthSize * mHorizontalPaddingRatio);

		// margin
		int margin = 0;
		{
			// measure button
			int paramW = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
			int paramH = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
			mButton.measure(paramW, paramH);

			// get sum margin of left and right.
			margin = interval + mButton.getMeasuredWidth() + horizontalPadding;
		}

		// measure title
		{
			// calculate width of label
			int priorityWidth = widthSize - horizontalPadding - margin;
			int paramW = MeasureSpec.makeMeasureSpec(priorityWidth, MeasureSpec.AT_MOST);
			int paramH = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
			mTitle.measure(paramW, paramH);
		}
	}

	// places title at the left and button at the right, both centered vertically.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		// get each element's bounds.
		int titleWidth = mTitle.getMeasuredWidth();
		int titleHeight = mTitle.getMeasuredHeight();
		int buttonWidth = mButton.getMeasuredWidth();
		int viewHeight = mButton.getMeasuredHeight();
		// Recomputed from the laid-out width so the padding matches the values used in onMeasure.
		int horizontalPadding = (int) (width * mHorizontalPaddingRatio);
		int padding = 0;

		int labelX = horizontalPadding;
		int labelY = padding + (height - titleHeight) / 2;
		mTitle.layout(labelX, labelY, labelX + titleWidth, labelY + titleHeight);

		// The button is right-aligned inside the right padding. The title starts at the left
		// padding.
		int viewRight = width - horizontalPadding;
		int viewX = viewRight - buttonWidth;
		int viewY = padding + (height - viewHeight) / 2;
		mButton.layout(viewX, viewY, viewX + buttonWidth, viewY + viewHeight);
	}

	/**
	 * Create a check box as switch for Android earlier than ICS.
	 *
	 * @param context Context.
	 * @return Created switch.
	 */
	private CompoundButton createSwitch_EarlierThanIceCreamSandwich(Context context) {
		return new CheckBox(context);
	}

	/**
	 * Create a switch for Android ICS or later.
	 *
	 * @param context Context.
	 * @return Created switch.
	 */
	private CompoundButton createSwitch_IceCreamSandwichOrLater(Context context) {
		return new Switch(context);
	}
}
