/*
 * Backs the scanner detail list. Row 0 always holds the connection state, and the rows after it
 * come from the non-null values passed to setInfo. State text is resolved from string resources
 * through the inflater's context. Callers call notifyDataSetChanged after each change.
 */
package jp.co.garmevia.cotm.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.widget.CustomListItem2View;

class ScannerDetailListAdapter extends BaseAdapter {
    /**
     * Pairs the string resource id used as the row title with a value that is displayed through
     * toString.
     */
    private class KeyValue {
        public int mKey;
        public Object mVal;

        public KeyValue(int  key, Object val) {
            mKey = key;
            mVal = val;
        }
    }

    private LayoutInflater mInflater;
    private List<KeyValue> mList = new ArrayList<>();
    /**
     * Holds already formatted text. The constructor starts it as connected.
     */
    private String mState;

    public ScannerDetailListAdapter(Context ctx) {
        this.mInflater = LayoutInflater.from(ctx);

        this.setStateConnected();
    }

    public void setStateConnected() {
        this.mState = mInflater.getContext().getString(R.string.scanner_detail_state_connected);
    }

    public void setStateUsed(final String by) {
        // A non-empty name is formatted into the "used by" string. Null or an empty name falls
        // back to the plain "used" text.
        if ((by != null) && (by.length() != 0)) {
            this.mState = mInflater.getContext().getString(R.string.scanner_detail_state_usedby, by);
        } else {
            this.mState = mInflater.getContext().getString(R.string.scanner_detail_state_used);
        }
    }

    public void setStateDisconnected() {
        this.mState = mInflater.getContext().getString(R.string.scanner_detail_state_disconnected);
    }

    public void setInfo(final String ip, final String mac, final String id, final String scanCount, final String rollerCount, final String padCount) {
        // Clearing first makes each call replace the rows rather than append. Row order is fixed:
        // IP, MAC, id, scan count, roller, pad. For example, with IP and id null, MAC becomes the
        // first info row.
        mList.clear();

        if (ip != null) {
            mList.add(new KeyValue(R.string.scanner_detail_ip, ip));
        }
        if (mac != null) {
            mList.add(new KeyValue(R.string.scanner_detail_mac, mac));
        }
        if (id != null) {
            mList.add(new KeyValue(R.string.scanner_detail_id, id));
        }
        if (scanCount != null) {
            mList.add(new KeyValue(R.string.scanner_detail_scan_count, scanCount));
        }
        if (rollerCount != null) {
            mList.add(new KeyValue(R.string.scanner_detail_roller_count, rollerCount));
        }
        if (padCount != null) {
            mList.add(new KeyValue(R.string.scanner_detail_pad_count, padCount));
        }
    }

    @Override
    public int getCount() {
        // The extra one is the state row, so the count is 1 even before setInfo has run.
        return mList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            // Built on each call so the row always shows the current mState.
            return new KeyValue(R.string.scanner_detail_state, this.mState);
        }
        // Shifted by one for the state row, so position 1 maps to mList index 0.
        return mList.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.list_item_scanner_detail, parent, false);
        }

        // The cast requires the root of the list_item_scanner_detail layout to be a
        // CustomListItem2View.
        final CustomListItem2View view = (CustomListItem2View) convertView;

        final KeyValue keyVal = (KeyValue) getItem(position);

        view.setTitle(keyVal.mKey);
        view.setValue(keyVal.mVal.toString());

        return convertView;
    }
}
