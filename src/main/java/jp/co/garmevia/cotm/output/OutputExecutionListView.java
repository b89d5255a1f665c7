/*
 * A ListView that offers output choices grouped under headers. createAdapter builds a flat list of
 * ListItem rows: a row with a null Intent is a group header, and any other row is a selectable
 * save or send action. createAdapter also installs its own item-click listener, which forwards the
 * chosen row's Intent to the OnOutputListener set through setOnOutputListener. Outside code cannot
 * replace that click listener, because the public setter is overridden to do nothing.
 */
package jp.co.garmevia.cotm.output;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.widget.CustomListItemView;

public class OutputExecutionListView extends ListView {
    /**
     * One row: mTitleId is a string resource, and a null mIntent marks the row as a header rather
     * than an action.
     */
    private static class ListItem {
        public final int mTitleId;
        @Nullable
        public final Intent mIntent;

        public ListItem(final int title, @Nullable final Intent intent) {
            mTitleId = title;
            mIntent = intent;
        }
    }

    private class OutputListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final List<ListItem> mItems;

        public OutputListAdapter(@NonNull final Context context, @NonNull final List<ListItem> items) {
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (isSeparatorItem(position)) {
                return getSeparatorView(position, convertView, parent);
            } else {
                return getItemView(position, convertView, parent);
            }
        }

        public int getItemViewType(int position) {
            return isSeparatorItem(position) ? 1 : 0;
        }

        /**
         * Headers return false, so the list neither highlights them nor reports clicks on them;
         * onItemClick therefore only sees rows with a non-null Intent.
         */
        public boolean isEnabled(int position) {
            return !isSeparatorItem(position);
        }

        private boolean isSeparatorItem(int position) {
            return mItems.get(position).mIntent == null;
        }

        private View getItemView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_item_output, parent, false);
            } else {
                view = convertView;
            }

            ListItem item = mItems.get(position);
            CustomListItemView itemView = (CustomListItemView) view;
            itemView.setTitle(item.mTitleId);

            return view;
        }

        private View getSeparatorView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_item_output_separator, parent, false);
            } else {
                view = convertView;
            }

            ListItem item = mItems.get(position);
            CustomListItemView itemView = (CustomListItemView) view;
            itemView.setTitle(item.mTitleId);

            return view;
        }
    }

    public interface OnOutputListener {
        void onOutput(@Nullable final Intent intent);
    }

    private final Context mContext;
    private OnOutputListener mListener = null;

    public OutputExecutionListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void createAdapter(boolean isJpegInput) {
        final List<ListItem> items = new ArrayList<>();
        // Example: JPEG input yields six rows (JPEG header, save, send, PDF header, save, send);
        // otherwise only the three PDF rows appear, and the PDF group is present either way.
        if (isJpegInput) {
            items.add(new ListItem(R.string.output_jpeg, null));
            items.add(new ListItem(R.string.output_save, OutputIntentUtil.newJpegSaveIntent()));
            items.add(new ListItem(R.string.output_send, OutputIntentUtil.newJpegShareIntent()));
        }
        {
            items.add(new ListItem(R.string.output_pdf, null));
            items.add(new ListItem(R.string.output_save, OutputIntentUtil.newPdfSaveIntent()));
            items.add(new ListItem(R.string.output_send, OutputIntentUtil.newPdfShareIntent()));
        }

        OutputListAdapter adapter = new OutputListAdapter(mContext, items);
        setAdapter(adapter);
        // Calls super because this class's own setOnItemClickListener does nothing. The handler
        // reads the same items list the adapter holds, so a click position maps straight to its
        // ListItem.
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull final AdapterView<?> parent, @NonNull final View view, int position, long id) {
                // With no listener set, clicks are dropped. The listener is looked up at click
                // time, so it may be set before or after createAdapter.
                if (mListener != null) {
                    ListItem item = items.get(position);
                    Intent intent = item.mIntent;
                    mListener.onOutput(intent);
                }
            }
        });
    }

    public void setOnOutputListener(@NonNull final OnOutputListener listener) {
        mListener = listener;
    }

    @Override
    public final void setOnItemClickListener(@Nullable final OnItemClickListener listener) {
    }
}
