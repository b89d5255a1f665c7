/*
 * Shows one equal-width text tab per ViewPager page and paints an indicator bar along the bottom
 * edge that slides between tabs as the pager scrolls. setViewPager rebuilds the tabs from the
 * pager's adapter, attaches an internal page-change listener and places the bar on the pager's
 * current page. That listener passes position and offset to onViewPagerPageChanged, which stores
 * them and redraws; onDraw then blends the bar between the current tab and the next one. A tab
 * click finds the clicked child's index and moves the pager there, and pager events are also
 * handed to an optional outside listener.
 */
package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.garmevia.cotm.R;

public class CustomSlidingTab extends LinearLayout {

	private final Paint mSelectedIndicatorPaint;
	/**
	 * Share of the view height used as the bar's thickness, e.g. 0.05 on a 48 px strip gives (int)
	 * 2.4 = 2 px; styleable index 2 can override it.
	 */
	private float mSelectedIndicatorThicknessRatio = 0.05f; // 5%
	/**
	 * Index of the tab the bar starts from; onDraw uses it directly as a child index.
	 */
	private int mSelectedPosition;
	/**
	 * How far, from 0 to below 1, the bar has moved toward the tab after mSelectedPosition.
	 */
	private float mSelectionOffset;
	/**
	 * Text appearance style resource applied to every tab, converted from the font attribute.
	 */
	private int mFontStyle;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
	
    public CustomSlidingTab(Context context) {
    	this(context, null);
    }

    public CustomSlidingTab(Context context, AttributeSet attrs) {
    	super(context, attrs);

    	// A ViewGroup skips onDraw by default, so the bar would never be painted without clearing
    	// this flag.
    	setWillNotDraw(false); // for ondraw

    	// read attributes
    	int font = ViewAttributes.ATTR_FONT_CAPTION_SMALL, selectedIndicatorColor = android.R.color.white;
    	TypedArray style = context.getTheme().obtainStyledAttributes(
    			attrs, R.styleable.CustomSlidingTab, 0, 0);
    	try {
    		// Styleable indices: 0 is the font, 1 the indicator color resource, 2 the thickness
    		// ratio; a missing attribute keeps the default on the left.
    		font = style.getInt(0, font);
    		selectedIndicatorColor = style.getResourceId(1, selectedIndicatorColor);
    		mSelectedIndicatorThicknessRatio = style.getFloat(2, mSelectedIndicatorThicknessRatio);
    	} finally {
    		style.recycle();
    	}
    	mFontStyle = ViewAttributes.convertTextAppearanceId(font);

    	mSelectedIndicatorPaint = new Paint();
    	// The color is resolved once here, so a theme change later does not recolor the bar.
    	mSelectedIndicatorPaint.setColor(ContextCompat.getColor(getContext(), selectedIndicatorColor));
    }

	/**
	 * Set listener for {@link ViewPager.OnPageChangeListener}.
	 * 
	 * @param listener
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Read at each pager event, so it may be set before or after setViewPager.
		mViewPagerPageChangeListener = listener;
	}

	/**
	 * Set view pager.
	 * 
	 * @param viewPager
	 */
	@SuppressWarnings("deprecation")
	public void setViewPager(ViewPager viewPager) {
		// Old tabs are dropped even for a null pager, leaving an empty strip on which onDraw
		// paints nothing.
		removeAllViews();
		mViewPager = viewPager;

		if (viewPager != null) {
			// clear previous setting listeners
			viewPager.clearOnPageChangeListeners();
			viewPager.addOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
			// The indicator starts at the new pager's page, never at a tab of the old one.
			onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
		}
	}
	
	/**
	 * set available text view.
	 */
	private void populateTabStrip() {
		Context context = getContext();
		// The pager must already have its adapter, and the tab count is fixed at the adapter's
		// count now; later count changes need another setViewPager call.
		PagerAdapter adapter = mViewPager.getAdapter();

		// Width 0 with weight 1 splits the strip equally among all tabs.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		TabClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i ++) {
			TextView text = new TextView(context);
			text.setGravity(Gravity.CENTER);
			TextViewCompat.setTextAppearance(text, context, mFontStyle);
			text.setText(adapter.getPageTitle(i));
			text.setOnClickListener(tabClickListener);

			addView(text, lp); // add view
		}
	}

	/**
	 * Callback when view pager page changed.
	 * 
	 * @param position
	 * @param positionOffset
	 */
	public void onViewPagerPageChanged(int position, float positionOffset) {
		mSelectedPosition = position;
		mSelectionOffset = positionOffset;
		invalidate();
	}

	/**
	 * Draw sliding indactor.
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();
		final int indicatorThickness = (int) (mSelectedIndicatorThicknessRatio * height);
		if (childCount > 0) {
			View selectedTitle = getChildAt(mSelectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();

			if (mSelectionOffset > 0f && mSelectedPosition < (getChildCount() - 1)) {
				// interpolate with next tab
				View nextTitle = getChildAt(mSelectedPosition + 1);
				// Linear blend toward the next tab: with offset 0.25, tab 0 spanning 0..100 and
				// tab 1 spanning 100..200, left = 25 and right = 125. The last tab has no next
				// tab, so there the bar stays under it.
				left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left );
				right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
			}

			// draw rect
			canvas.drawRect(left, height - indicatorThickness, right, height, mSelectedIndicatorPaint);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		/**
		 * Last scroll state reported by the pager; onPageSelected uses it to tell a jump from a
		 * swipe.
		 */
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabCount = getChildCount();
			// Positions with no matching tab are neither drawn nor passed on to the outside
			// listener.
			if (tabCount == 0 || position < 0 || position >= tabCount) {
				return;
			}

			onViewPagerPageChanged(position, positionOffset);
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// While dragging or settling, onPageScrolled already moves the bar; when idle no
			// scroll events follow, so the bar snaps to the new page here.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				// selected from click
				onViewPagerPageChanged(position, 0f);
			}

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}
	
	private class TabClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < getChildCount(); i ++) {
				// Matches by identity against the current children to find the page index.
				if (v == getChildAt(i)) {
					mViewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}
}
