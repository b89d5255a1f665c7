/*
 * Feeds ScannerInfo entries into a grid, one inflated InitialGridItemView per entry showing the
 * entry's name and icon. The list is swapped in with setScanners, and the caller must then notify
 * the adapter.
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
import jp.co.garmevia.cotm.data.ScannerInfo;

class InitialGridAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private List<ScannerInfo> mScanners = new ArrayList<>();

    /**
     * Holds nothing; its only use is as a tag that marks a recycled view as one this adapter
     * inflated.
     */
    private static class ViewHolder {
    }

    public InitialGridAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Ids come from each item's hashCode, so they stay stable only while equal items keep equal
     * hashes; two items with the same hash share an id.
     */
    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final long getItemId(int position) {
        return getItemIntId(position);
    }

    private int getItemIntId(int position) {
        return getItem(position).hashCode();
    }

    /**
     * Keeps the caller's list by reference and does not notify, so later changes to that list show
     * in the grid after the next notify.
     */
    public void setScanners(List<ScannerInfo> scanners) {
        mScanners = scanners;
    }

    public void add(ScannerInfo scanner) {
        mScanners.add(scanner);
    }

    @Override
    public int getCount() {
        return mScanners.size();
    }

    @Override
    public Object getItem(int position) {
        return mScanners.get(position);
    }

    private void setDrawableToPanel(InitialGridItemView panel, ScannerInfo scanner) {
        panel.setIcon(scanner.getIconType(), false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // A view is reused only when it carries this adapter's tag; any other view is replaced
        // with a fresh inflation.
        if (null == convertView || null == convertView.getTag() || !(convertView.getTag() instanceof ViewHolder)) {

            convertView = mInflater.inflate(R.layout.grid_item_initial, parent, false);

            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The root of the item layout must be an InitialGridItemView, or this cast fails.
        InitialGridItemView view = (InitialGridItemView) convertView;

        ScannerInfo scanner = (ScannerInfo) getItem(position);
        view.setTitle(scanner.getName());
        setDrawableToPanel(view, scanner);

        return view;
    }

}
