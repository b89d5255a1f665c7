/*
 * Abstract grid adapter that adds a check mode on top of BaseAdapter: subclasses build each cell
 * in getCheckableView, and getView then sets that cell's checkable and checked state from this
 * adapter. Check marks live in a SparseBooleanArray keyed by the hashCode of getItem(position),
 * which is also the item id. A mark therefore follows its item when positions shift, and items
 * with equal hash codes share one mark.
 */
package jp.co.garmevia.cotm.widget;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import jp.co.garmevia.cotm.main.TopAutoScanGridItemView;

public abstract class CustomGridViewAdapter extends BaseAdapter {
    private boolean mCheckable;
    private SparseBooleanArray mChecks;

    public CustomGridViewAdapter() {
        this.mCheckable = false;
        this.mChecks = new SparseBooleanArray();
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final long getItemId(int position) {
        return getItemIntId(position);
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        CustomGridItemView itemView = getCheckableView(position, view, parent);
        // The first cell of the auto-scan grid (its add-job cell) is never checkable.
        if (itemView instanceof TopAutoScanGridItemView && 0 == position) {
            itemView.setCheckable(false);
        } else {
            itemView.setCheckable(this.isCheckable());
            if (this.isCheckable()) {
                itemView.setChecked(this.isChecked(position));
            }
        }
        return itemView;
    }

    /**
     * getItem must return non-null here, because a null item throws on hashCode.
     */
    private int getItemIntId(int position) {
        return getItem(position).hashCode();
    }

    public boolean[] getItemCheckedState() {
        int size = this.getCount();
        boolean[] ret = new boolean[size];
        for (int i = 0; i < size; i++) {
            ret[i] = this.isChecked(i);
        }
        return ret;
    }

    public int getCheckedItemCount() {
        int ret = 0;
        int size = this.getCount();
        for (int i = 0; size > i; i++) {
            if (this.isChecked(i)) {
                ret++;
            }
        }
        return ret;
    }

    public boolean isCheckable() {
        return this.mCheckable;
    }

    /**
     * Turning check mode on clears the marks of every current item; turning it off keeps the
     * stored marks, which isChecked hides while the mode is off.
     */
    public void setCheckable(boolean mode) {
        this.mCheckable = mode;
        if (mode) {
            for (int i = 0; i < this.getCount(); i++) {
                this.mChecks.put(getItemIntId(i), false);
            }
        }
    }

    /**
     * Outside check mode this is always false, so toggle then stores true without changing what
     * isChecked reports.
     */
    public boolean isChecked(int position) {
        return this.isCheckable() && this.mChecks.get(getItemIntId(position));
    }

    public void setChecked(int position, boolean check) {
        this.mChecks.put(getItemIntId(position), check);
    }

    public void toggle(int position) {
        this.setChecked(position, !this.isChecked(position));
    }

    public abstract CustomGridItemView getCheckableView(int position, View view, ViewGroup parent);
}
