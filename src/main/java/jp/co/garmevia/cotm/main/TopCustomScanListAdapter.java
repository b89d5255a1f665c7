/*
 * Feeds a ScannableSettingInfo and the current job setting to an ExpandableListView. Group
 * positions below the tag count are setting tags whose children are the allowed values, the
 * position equal to the tag count is a separator, and the next one is the output row. The adapter
 * holds the editable job ScanSettingInfo and output Intent: setJob sets them, selectChild changes
 * the setting, and getters expose both for saving and building jobs. Group rows and the output row
 * share one view class, while the separator uses another, and the recycling checks in the row
 * builders depend on that split.
 */
package jp.co.garmevia.cotm.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.data.ScannableSettingInfo;
import jp.co.garmevia.cotm.output.OutputIntentUtil;
import jp.co.garmevia.cotm.util.Translator;
import jp.co.garmevia.cotm.widget.CustomListItem2View;
import jp.co.garmevia.cotm.widget.CustomListItemView;

class TopCustomScanListAdapter extends BaseExpandableListAdapter {

    private final Resources mResource;
    private final LayoutInflater mInflater;
    private final PackageManager mPackageManager;
    /**
     * Maps setting key strings read from resources to icon ids for four known keys; getDrawable
     * yields 0 for any other key.
     */
    private final Map<String, Integer> mDrawableMap = new HashMap<>();

    /**
     * Starts non-null so the count methods work before setScannableSettingInfo is called.
     */
    private ScannableSettingInfo mScannableSettingInfo = new ScannableSettingInfo();
    /**
     * Null until setJob runs; getGroupItemView and getChildView read it, so setJob must come
     * before the list draws setting rows.
     */
    private ScanSettingInfo mJobScanSetting = null;
    private Intent mJobOutput = null;

    public TopCustomScanListAdapter(final Activity activity) {
        super();

        mResource = activity.getResources();
        mInflater = LayoutInflater.from(activity);
        mPackageManager = activity.getPackageManager();

        mDrawableMap.put(mResource.getString(R.string.driver_key_settings_mode), R.drawable.ic_colormode);
        mDrawableMap.put(mResource.getString(R.string.driver_key_settings_size), R.drawable.ic_scansize);
        mDrawableMap.put(mResource.getString(R.string.driver_key_settings_resolution), R.drawable.ic_resolution);
        mDrawableMap.put(mResource.getString(R.string.driver_key_settings_side), R.drawable.ic_scanside);
    }

    public void setScannableSettingInfo(final ScannableSettingInfo info) {
        mScannableSettingInfo = info;
    }

    public void setJob(final ScanSettingInfo scanSetting, final Intent output) {
        // The stored setting is fixed against the current scannable info, so
        // setScannableSettingInfo has to be called first.
        mJobScanSetting = ScanSettingInfo.newFixedScanSettingInfo(scanSetting, mScannableSettingInfo);
        mJobOutput = output;
    }

    public ScanSettingInfo getJobScanSetting() {
        return mJobScanSetting;
    }

    public Intent getJobOutput() {
        return mJobOutput;
    }

    public void selectChild(final int groupPosition, final int childPosition) {
        ScannableSettingInfo.Tag tag = mScannableSettingInfo.getTag(groupPosition);
        // The tag name is the setting key, and the value at childPosition replaces whatever that
        // key held.
        mJobScanSetting.putSetting(tag.getName(), tag.getValue(childPosition));
    }

    /**
     * With four tags the list has six groups: positions 0 to 3 are settings, 4 is the separator
     * and 5 is the output row.
     */
    @Override
    public int getGroupCount() {
        // Tag個数 + セパレータ + 出力
        return mScannableSettingInfo.getTagSize() + 1 + 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Separator and output rows report no children, which the fragment uses to treat taps on
        // them as plain clicks.
        if (groupPosition < mScannableSettingInfo.getTagSize()) {
            return mScannableSettingInfo.getValueSize(groupPosition);
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition < mScannableSettingInfo.getTagSize()) {
            return mScannableSettingInfo.getTag(groupPosition);
        } else {
            // Both the separator and the output position fall here, returning a value-less Tag
            // named after the output intent's package.
            String name = mJobOutput.getPackage();
            ArrayList<String> values = new ArrayList<String>();
            return new ScannableSettingInfo.Tag(name, values);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The list only asks for children of groups that have some, so groupPosition here is
        // always a tag position.
        return mScannableSettingInfo.getValue(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from string hashes to back hasStableIds: tag name for setting rows, and for the
        // separator and output rows the output title, or 0 when no output is set.
        if (groupPosition < mScannableSettingInfo.getTagSize()) {
            return mScannableSettingInfo.getTag(groupPosition).getName().hashCode();
        } else {
            if (mJobOutput == null) {
                return 0;
            } else {
                return getOutputName().hashCode();
            }
        }

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mScannableSettingInfo.getValue(groupPosition, childPosition).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Tag個数と同義
        int tagSize = mScannableSettingInfo.getTagSize();
        // Dispatches by position: setting tags first, then the single separator, then the output
        // row.
        if (groupPosition < tagSize) {
            return getGroupItemView(groupPosition, isExpanded, convertView, parent);
        }
        if (groupPosition == tagSize) {
            return getSeparatorView(convertView, parent);
        }
        return getOutputItemView(convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled child view is reused as is, since every child row uses the same layout.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_top_custom_child, parent, false);
        }

        final String tagName = mScannableSettingInfo.getName(groupPosition);
        final String value = mScannableSettingInfo.getValue(groupPosition, childPosition);
        // The check mark shows when this value equals the job's current setting for the tag, so
        // selectChild followed by a redraw moves it.
        boolean checked = value.equals(mJobScanSetting.getSetting(tagName));

        // テキストおよびチェックマークを設定する
        CustomListItemView v = (CustomListItemView)convertView;
        v.setTitle(Translator.getString(mResource, value));
        v.setChecked(checked);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View getGroupItemView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Setting and output rows are both CustomListItem2View and may recycle each other's views;
        // a recycled separator fails this check and is inflated anew.
        if ((convertView == null) ||
            !(convertView instanceof CustomListItem2View)) {
            convertView = mInflater.inflate(R.layout.list_item_top_custom_group, parent, false);
        }

        final String tagName = mScannableSettingInfo.getName(groupPosition);
        int icon = getDrawable(tagName);
        String value = mJobScanSetting.getSetting(tagName);

        CustomListItem2View v = (CustomListItem2View)convertView;
        v.setDrawable(icon);
        v.setTitle(Translator.getString(mResource, tagName));
        v.setValue(Translator.getString(mResource, value));

        if (isExpanded) {
            v.setIndicator(R.drawable.indicator_expanded);
        } else {
            v.setIndicator(R.drawable.indicator_closed);
        }

        return convertView;
    }

    private View getSeparatorView(View convertView, ViewGroup parent) {
        if ((convertView == null) ||
            (convertView instanceof CustomListItem2View)) {
            convertView = mInflater.inflate(R.layout.list_item_top_custom_separator, parent, false);
        }

        convertView.setBackgroundResource(R.drawable.item_static);
        return convertView;
    }

    private View getOutputItemView(View convertView, ViewGroup parent) {

        String packageLabel = null;
        Drawable drawable = null;
        String typeLabel = null;

        if ((convertView == null) ||
            !(convertView instanceof CustomListItem2View)) {
            convertView = mInflater.inflate(R.layout.list_item_top_custom_output, parent, false);
        }

        CustomListItem2View v = (CustomListItem2View)convertView;
        v.setTitle(getOutputName());
        v.setIndicator(0);

        if (mJobOutput == null) {
            packageLabel = mResource.getString(R.string.top_setting_output_no_registered);
        } else {

            ResolveInfo resolveInfo = null;
            // Share intents are resolved against default-only activities. One that cannot be
            // resolved is replaced in mJobOutput itself, so getJobOutput returns the PDF save
            // intent from then on.
            if (OutputIntentUtil.isShare(mJobOutput)) {
                resolveInfo = mPackageManager.resolveActivity(mJobOutput, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo == null) {
                    // 出力先が解決できない場合は、デフォルトのPDF保存に置き換える
                    mJobOutput = OutputIntentUtil.newPdfSaveIntent();
                }
            }

            // 出力先のアイコンと表示名を更新する
            if (resolveInfo != null) {
                // Icon and label come from the resolved app; intents that are not shares, or that
                // were replaced, get the save label and no icon.
                drawable = resolveInfo.loadIcon(mPackageManager);
                packageLabel = resolveInfo.loadLabel(mPackageManager).toString();
            } else {
                packageLabel = mResource.getString(R.string.save);
            }
            // A type suffix is added only for PDF or JPEG output, giving a value such as "label
            // (type)"; otherwise, or with no output, the label stands alone.
            if (OutputIntentUtil.isPdf(mJobOutput)) {
                typeLabel = mResource.getString(R.string.pdf);
            } else if (OutputIntentUtil.isJpeg(mJobOutput)) {
                typeLabel = mResource.getString(R.string.jpeg);
            }
        }

        if (typeLabel == null) {
            v.setValue(packageLabel);
        } else {
            v.setValue(String.format("%s (%s)", packageLabel, typeLabel));
        }

        v.setDrawable(drawable);
        return convertView;
    }

    private int getDrawable(String name) {
        // Unknown keys map to 0 rather than null, so the caller always gets an int.
        Integer id = mDrawableMap.get(name);
        return id != null ? id : 0;
    }

    /**
     * This title is shown on the output row and also hashed for its group id.
     */
    private String getOutputName() {
        return mResource.getString(R.string.top_setting_output);
    }
}
