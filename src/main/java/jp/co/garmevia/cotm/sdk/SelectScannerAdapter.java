/*
 * Supplies the rows of a scanner-choice spinner from a list of ScannerInfo entries, with a
 * placeholder item that stands in for the list while it is empty. initialize() clears the list and
 * builds the placeholder from a previously used scanner. setScannerInfos() then replaces the list,
 * records whether any product name repeats, and turns the placeholder into a "!"-filled entry.
 * getView() shows the placeholder with a progress bar only before that first refill, and shows
 * every other row with a type icon whose click is reported to the registered listener.
 * initialize() must run before setScannerInfos(), because the latter reads the placeholder's
 * product name.
 */
package jp.co.garmevia.cotm.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.ScannerInfoEx;

public class SelectScannerAdapter extends BaseAdapter {
    
    public interface OnClickScannerDetailListener extends EventListener {
        public void onClickScannerDetail(ScannerInfo si);
    }
    
    private LayoutInflater mInflater;
    private OnClickScannerDetailListener mListener = null;
    private ArrayList<ScannerInfo> mList = new ArrayList<ScannerInfo>();
    /**
     * Row shown when mList is empty; getRawScannerInfo returns this exact instance so getView can
     * recognise it by identity.
     */
    private ScannerInfo mBlankItem = null;
    /**
     * True when the last setScannerInfos call saw two entries with the same product name; Wi-Fi
     * rows then also show their MAC so they can be told apart.
     */
    private boolean mDuplicatedProduct = false;
    
    public SelectScannerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }
    
    public void setOnClickScannerDetailListener(OnClickScannerDetailListener l) {
        mListener = l;
    }
    
    public void initialize(ScannerInfo previouslyUsedScanner) {
        mList.clear();
        mBlankItem = new ScannerInfo(previouslyUsedScanner);
    }
    
    /**
     * Each new entry is compared only with the entries added before it, so names A, B, A set the
     * flag when the third entry meets the first; the break leaves just the inner loop, so every
     * entry is still added.
     */
    public void setScannerInfos(ScannerInfo[] scannerInfos) {
        mList.clear();
        mDuplicatedProduct = false;
        for (ScannerInfo newScannerInfo : scannerInfos) {
            for (ScannerInfo oldScannerInfo : mList) {
                if (oldScannerInfo.getProductName().equals(newScannerInfo.getProductName())) {
                    mDuplicatedProduct = true;
                    break;
                }
            }
            mList.add(newScannerInfo);
        }
        // Keeps the placeholder's product name but sets its device id to "!", which makes getView
        // show an icon instead of the progress bar from now on.
        mBlankItem = new ScannerInfo(mBlankItem.getProductName(), "!", "!", "!", "!", "!");
    }
    
    /**
     * @param scannerInfo search target
     * @return index of the found scannerInfo in the spinner. If not found then -1.
     */
    public int getPosition(ScannerInfo scannerInfo) {
        // Matches with equals, not identity, so an entry from an earlier list can still be found
        // in a refilled one.
        for (int i = 0; i < mList.size(); ++i) {
            if (mList.get(i).equals(scannerInfo)) {
                return i;
            }                    
        }
        return -1;
    }
        
    /* Return the scanner info at the position, or a copy of the blank item. */
    public ScannerInfo getScannerInfo(int position) {
        return (ScannerInfo) getItem(position);
    }
    
    /**
     * With a non-empty list, position must be in range, because only getItem catches
     * IndexOutOfBoundsException.
     */
    private ScannerInfo getRawScannerInfo(int position) {
        return (mList.isEmpty()) ?
                mBlankItem :
                mList.get(position);
    }

    @Override
    public int getCount() {
        // Never reports zero rows, so the spinner always has row 0; with an empty list that row is
        // the placeholder.
        return Math.max(1, mList.size());
    }

    @Override
    public Object getItem(int position) {
        // With an empty list, position 0 throws and a new ScannerInfo built from the placeholder
        // is returned, so callers never receive the placeholder instance itself.
        try {
            return mList.get(position);
        } catch (IndexOutOfBoundsException e) {
            // cannot get scanner info
            return new ScannerInfo(mBlankItem);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // Inflates and looks up the child views once per row view, then reuses them from the tag
        // when the view is recycled.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.actionbar_navi_item, parent, false);
            holder = new ViewHolder();
            holder.mProduct = (TextView) convertView.findViewById(R.id.actionbar_navi_item_title);
            holder.mId      = (TextView) convertView.findViewById(R.id.actionbar_navi_item_id);
            holder.mIcon    = (ImageView) convertView.findViewById(R.id.actionbar_navi_item_icon);
            holder.mSpinner = (ProgressBar) convertView.findViewById(R.id.actionbar_navi_item_progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final ScannerInfo scannerInfo = getRawScannerInfo(position);
        holder.mProduct.setText(scannerInfo.getProductName());
        
        // The MAC line appears only when product names collide and the row is Wi-Fi; otherwise it
        // is GONE, so it takes no space.
        if (mDuplicatedProduct && ScannerInfoEx.isScannerInfoWifi(scannerInfo)) {
            holder.mId.setText(ScannerInfoEx.getWifiMac(scannerInfo));
            holder.mId.setVisibility(View.VISIBLE);
        } else {
            holder.mId.setVisibility(View.GONE);
        }
        
        // True only for the placeholder between initialize and the first setScannerInfos, when its
        // device id still comes from the previously used scanner.
        if (scannerInfo == mBlankItem &&                 // waiting for change
            !scannerInfo.getDeviceId().equals("!")) { // only after initial
            holder.mIcon.setVisibility(View.GONE);
            holder.mSpinner.setVisibility(View.VISIBLE);
        } else {
            holder.mIcon.setVisibility(View.VISIBLE);
            holder.mSpinner.setVisibility(View.GONE);

            // select icon with Type
            holder.mIcon.setImageResource(getIconResourceId(scannerInfo));
            // The click handler reads the scanner id from this tag when the click happens, so a
            // recycled row reports the entry it was bound to last.
            holder.mIcon.setTag(scannerInfo.getScannerId());
            holder.mIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so a listener set after the rows were
                    // drawn still receives clicks.
                    if (mListener != null) {
                        ScannerInfo si = ScannerInfo.createScannerInfo((String) v.getTag());
                        mListener.onClickScannerDetail(si);
                    }
                }
            });
        }
        
        return convertView;
    }
    
    /**
     * USB and FileIO scanners share the USB icon; any other type, including the "!" placeholder
     * unless ScannerInfoEx classifies it, gets the error icon.
     */
    private Integer getIconResourceId(ScannerInfo scannerInfo) {
        if (ScannerInfoEx.isScannerInfoWifi(scannerInfo)) {
            return R.drawable.ic_action_wifi;
        } else if (ScannerInfoEx.isScannerInfoUsb(scannerInfo)) {
            return R.drawable.ic_action_usb;
        } else if (ScannerInfoEx.isScannerInfoFileIO(scannerInfo)) {
            return R.drawable.ic_action_usb;
        } else {
            return R.drawable.ic_action_error;
        }
    }
    
    public static class ViewHolder {
        public TextView mProduct;
        public TextView mId;
        public ImageView mIcon;
        public ProgressBar mSpinner;
    }
}
