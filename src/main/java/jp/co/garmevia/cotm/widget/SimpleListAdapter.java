package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list of rows with a title (string resource) over an optional value. Each row is a
 * CustomListItem2View made in code, so no layout resource is needed. getItem returns the Item.
 */
public class SimpleListAdapter extends BaseAdapter {

    /**
     * One row. The tag is free data for the click listener.
     */
    public static class Item {
        private final int mTitleStringId;
        private final String mValue;
        private final Object mTag;

        /**
         * @param titleStringId string resource id of the title
         * @param value         value text, may be null
         */
        public Item(int titleStringId, String value) {
            this(titleStringId, value, null);
        }

        /**
         * @param titleStringId string resource id of the title
         * @param value         value text, may be null
         * @param tag           any object, may be null
         */
        public Item(int titleStringId, String value, Object tag) {
            mTitleStringId = titleStringId;
            mValue = value;
            mTag = tag;
        }

        public int getTitleStringId() {
            return mTitleStringId;
        }

        public String getValue() {
            return mValue;
        }

        public Object getTag() {
            return mTag;
        }
    }

    private final Context mContext;
    private final List<Item> mItems;

    /**
     * @param context context of the list
     * @param items   rows; the list itself is kept, not a copy
     */
    public SimpleListAdapter(Context context, List<Item> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowView view;
        if (convertView instanceof RowView) {
            view = (RowView) convertView;
        } else {
            view = new RowView(mContext);
        }

        Item item = getItem(position);
        view.setTitle(item.getTitleStringId());
        // An empty value measures 0 wide, and CustomListItem2View then centers the title alone.
        view.setValue(item.getValue());

        return view;
    }

    /**
     * CustomListItem2View made without attributes has no minimum height and no side padding.
     * This row adds the theme's list item height as a minimum and 16dp on each side.
     */
    private static class RowView extends CustomListItem2View {
        private final int mMinHeight;
        private final int mSidePadding;

        RowView(Context context) {
            super(context, null);
            final float density = context.getResources().getDisplayMetrics().density;
            TypedValue value = new TypedValue();
            int minHeight = (int) (48f * density + 0.5f);
            if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true)) {
                minHeight = (int) value.getDimension(context.getResources().getDisplayMetrics());
            }
            mMinHeight = minHeight;
            mSidePadding = (int) (16f * density + 0.5f);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int inner = Math.max(0, width - mSidePadding * 2);
            super.onMeasure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            int height = getMeasuredHeight();
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                height = Math.max(height, mMinHeight);
            } else if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(Math.max(height, mMinHeight), MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The children are laid out in the inner width and then moved right by the padding.
            super.onLayout(changed, l, t, Math.max(l, r - mSidePadding * 2), b);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(mSidePadding);
            }
        }
    }
}
