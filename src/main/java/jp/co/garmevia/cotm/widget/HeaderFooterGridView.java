package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with ListView-style footers. Each footer takes a row of its own after the items: the
 * last item row is padded with empty cells, and the footer is the first cell of its row, as wide as
 * the grid's content. Item positions are unchanged. addFooterView must be called before
 * setAdapter.
 */
public class HeaderFooterGridView extends GridView {

    /**
     * AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER (hidden). Views of this type are neither
     * recycled nor removed as skipped scrap, the same as ListView's footers.
     */
    private static final int ITEM_VIEW_TYPE_HEADER_OR_FOOTER = -2;

    private static class FixedViewInfo {
        FooterContainer view;
        Object data;
        boolean isSelectable;
    }

    private final List<FixedViewInfo> mFooterViewInfos = new ArrayList<>();
    private FooterViewGridAdapter mFooterAdapter = null;

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds a footer row. Must be called before setAdapter.
     *
     * @param v            footer view
     * @param data         object returned by getItemAtPosition for the footer
     * @param isSelectable false keeps the footer from firing onItemClick
     */
    public void addFooterView(View v, Object data, boolean isSelectable) {
        if (getAdapter() != null) {
            throw new IllegalStateException("Cannot add footer view to grid -- setAdapter has already been called.");
        }
        ViewParent parent = v.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(v);
        }
        FixedViewInfo info = new FixedViewInfo();
        info.view = new FooterContainer(getContext());
        info.view.addView(v, v.getLayoutParams() != null ? v.getLayoutParams()
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        info.data = data;
        info.isSelectable = isSelectable;
        mFooterViewInfos.add(info);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null && !mFooterViewInfos.isEmpty()) {
            mFooterAdapter = new FooterViewGridAdapter(adapter);
            super.setAdapter(mFooterAdapter);
        } else {
            mFooterAdapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // GridView fixes the column count here and reads the adapter's count again without a data
        // change. When the new column count moves the footer, the cells on screen no longer match
        // their positions, so a data change is reported to rebuild them.
        final int oldCount = getCount();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mFooterAdapter != null && oldCount != mFooterAdapter.getCount()) {
            mFooterAdapter.notifyChanged();
        }
    }

    private int getColumnCount() {
        // Before the first measure GridView reports AUTO_FIT (-1).
        return Math.max(1, getNumColumns());
    }

    /**
     * Holds a footer and measures as wide as the grid's content, whatever the column width.
     * GridView lays a cell out with its measured width, so the footer spans the row.
     */
    private class FooterContainer extends FrameLayout {
        FooterContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderFooterGridView.this.getMeasuredWidth() - HeaderFooterGridView.this.getPaddingLeft()
                    - HeaderFooterGridView.this.getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell as high as the cell on its left, so that a padded row keeps the height of its
     * items (GridView places the next row under the last cell of a row).
     */
    private static class FillerView extends View {
        FillerView(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                int index = group.indexOfChild(this);
                if (index > 0) {
                    height = group.getChildAt(index - 1).getMeasuredHeight();
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /**
     * Items, then empty cells up to the end of the row, then each footer in the first cell of its
     * own row (a footer that is not the last is followed by empty cells). The observers are
     * registered on the wrapped adapter, so its notifyDataSetChanged reaches the grid.
     */
    private class FooterViewGridAdapter implements ListAdapter {
        private final ListAdapter mAdapter;
        private final List<DataSetObserver> mObservers = new ArrayList<>();

        FooterViewGridAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        void notifyChanged() {
            for (DataSetObserver observer : new ArrayList<>(mObservers)) {
                observer.onChanged();
            }
        }

        private int getPaddingCount() {
            int columns = getColumnCount();
            int remainder = mAdapter.getCount() % columns;
            return remainder == 0 ? 0 : columns - remainder;
        }

        /**
         * @return the footer at the position, or null for an empty cell (position past the items)
         */
        private FixedViewInfo getFooterAt(int position) {
            int offset = position - mAdapter.getCount() - getPaddingCount();
            if (offset < 0) {
                return null;
            }
            int columns = getColumnCount();
            if (offset % columns != 0) {
                return null;
            }
            return mFooterViewInfos.get(offset / columns);
        }

        @Override
        public int getCount() {
            int columns = getColumnCount();
            return mAdapter.getCount() + getPaddingCount() + (mFooterViewInfos.size() - 1) * columns + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position < mAdapter.getCount()) {
                return mAdapter.getItem(position);
            }
            FixedViewInfo info = getFooterAt(position);
            return info == null ? null : info.data;
        }

        @Override
        public long getItemId(int position) {
            if (position < mAdapter.getCount()) {
                return mAdapter.getItemId(position);
            }
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < mAdapter.getCount()) {
                return mAdapter.getView(position, convertView, parent);
            }
            FixedViewInfo info = getFooterAt(position);
            if (info != null) {
                return info.view;
            }
            return new FillerView(parent.getContext());
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mAdapter.getCount()) {
                return mAdapter.getItemViewType(position);
            }
            if (getFooterAt(position) != null) {
                return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty() && mFooterViewInfos.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < mAdapter.getCount()) {
                return mAdapter.isEnabled(position);
            }
            FixedViewInfo info = getFooterAt(position);
            return info != null && info.isSelectable;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
            mObservers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
            mObservers.remove(observer);
        }
    }
}
