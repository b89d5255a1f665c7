/*
 * Adapts an array of ScannerInfo to checkable rows. Each row is titled with the product name, plus
 * Wi-Fi info when that exists, and is checked when it matches the selected scanner. setScanners
 * precomputes one detail string per row into mDetails, which runs parallel to mScanners. Icon
 * clicks go to the OnDetailClickListener.
 */
package jp.co.garmevia.cotm.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.ScannerInfoEx;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.widget.CustomListItemView;

class ScannersListAdapter extends BaseAdapter {
    /**
     * Starts empty so getCount returns 0 before setScanners is called.
     */
    private ScannerInfo[] mScanners = new ScannerInfo[0];
    /**
     * Has the same length as mScanners after setScanners. A null entry means the row shows the
     * name only.
     */
    private String[] mDetails = new String[0];
    private ScannerInfo mSelected = null;
    private OnDetailClickListener mListener = null;
    private final LayoutInflater mInflater;

    public interface OnDetailClickListener {
        public void onDetailClick(final ScannerInfo scanner);
    }

    public ScannersListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
    }

    /**
     * アイコン押下時の処理を追加します。
     * @param listener リスナー
     */
    public void setOnDetailClickListener(OnDetailClickListener listener) {
        mListener = listener;
    }

    public void selectScanner(ScannerInfo scanner) {
        mSelected = scanner;
    }

    public ScannerInfo getSelectedScanner() {
        return mSelected;
    }

    public void setScanners(ScannerInfo[] scanners) {
        // Keeps the caller's array reference, and rebuilds the details to match its length.
        mScanners = scanners;
        mDetails = new String[scanners.length];
        for (int i = 0; i < mScanners.length; i++) {
            // Counts entries sharing entry i's product name, entry i included. For names A, A, B
            // this gives 2, 2, 1.
            int nameMatchCount = 0;
            for (ScannerInfo scanner : mScanners) {
                if (mScanners[i].getProductName().equals(scanner.getProductName()))
                    nameMatchCount++;
            }
            if (nameMatchCount > 0) {
                // Only Wi-Fi entries get a detail string. The others keep null.
                if (ScannerInfoEx.isScannerInfoWifi(mScanners[i])) {
                    mDetails[i] = ScannerInfoEx.getWifiInfo(mScanners[i]);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mScanners.length;
    }

    @Override
    public Object getItem(int position) {
        return mScanners[position];
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode, and hasStableIds reports these ids as stable.
        return getItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_scanners, parent, false);
        }

        final ScannerInfo scanner = (ScannerInfo) getItem(position);
        final String detail = mDetails[position];

        final CustomListItemView view = (CustomListItemView) convertView;
        // A Wi-Fi scanner's title becomes the name, a space and its detail string. An empty or
        // null detail leaves the name alone.
        if ((detail != null) && (detail.length() != 0)) {
            view.setTitle(scanner.getProductName() + " " + detail);
        } else {
            view.setTitle(scanner.getProductName());
        }
        view.setChecked(ScannerInfoEx.isSameScanner(scanner, mSelected));

        // The listener is replaced on every bind so a recycled view reports its current scanner.
        // The click is ignored while no listener is set.
        view.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDetailClick(scanner);
                }
            }
        });

        return convertView;
    }
}
