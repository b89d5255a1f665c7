/*
 * Shows the custom-scan page as an expandable list: one group per adjustable scan setting with its
 * allowed values as children, then a separator row and an output row. updateScanSettings loads the
 * stored setting and output from the application's driver preferences and hands them to
 * TopCustomScanListAdapter, which then holds the editable copy. Each child click and each pause
 * writes the adapter's setting back to those preferences. The parent TopFragment decides in
 * onResume whether the list and footer are usable, and calls notifyDataSetChanged when the
 * connected scanner changes. The footer's center button validates the settings and opens the
 * viewer with a new custom job.
 */
package jp.co.garmevia.cotm.main;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.data.ScannableSettingInfo;
import jp.co.garmevia.cotm.driver.DriverClientApplication;
import jp.co.garmevia.cotm.output.OutputIntentUtil;
import jp.co.garmevia.cotm.widget.ConfirmDialog;
import jp.co.garmevia.cotm.widget.FooterView;

public class TopCustomScanFragment extends Fragment {

    /**
     * These view and adapter fields stay null until onViewCreated runs, which is why the helper
     * methods below check them before use.
     */
    private FooterView mFooterView = null;
    private ExpandableListView mList = null;
    private TopCustomScanListAdapter mAdapter = null;

    public static TopCustomScanFragment newInstance() {
        return new TopCustomScanFragment();
    }

    /**
     * Returns early while the adapter is null, because TopFragment can reach this page through
     * instantiateItem before its view exists; otherwise it reloads settings from preferences and
     * redraws.
     */
    public void notifyDataSetChanged() {
        if (mAdapter == null) {
            return;
        }

        updateScanSettings();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu would never be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_custom, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mAdapter = new TopCustomScanListAdapter(getActivity());
        mList = (ExpandableListView)view.findViewById(R.id.listView);
        mList.setAdapter(mAdapter);
        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Setting groups have children and toggle open or closed; the separator and output
                // rows have none, so tapping them opens the output selection screen instead.
                // Returning true stops the list from applying its own toggle on top of this one.
                if (mAdapter.getChildrenCount(groupPosition) > 0) {
                    if (mList.isGroupExpanded(groupPosition)) {
                        mList.collapseGroup(groupPosition);
                    } else {
                        mList.expandGroup(groupPosition);
                    }
                } else {
                    ((MainActivity) getActivity()).transitToOutputFragmentForSelection(true);
                }
                return true;
            }
        });
        mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps at most one group open: expanding any group collapses every other
                // position.
                int groupCount = mAdapter.getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    if (groupPosition != i) {
                        mList.collapseGroup(i);
                    }
                }
            }
        });
        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // selectChild writes the chosen value into the adapter's setting, and the redraw
                // updates both the group's shown value and the check marks. The choice is then
                // saved to preferences at once rather than waiting for onPause.
                mAdapter.selectChild(groupPosition, childPosition);
                mAdapter.notifyDataSetChanged();
                mList.collapseGroup(groupPosition);

                DriverClientApplication application = (DriverClientApplication)getActivity().getApplication();
                application.getDriverPreferences().saveCustomScanJobScanSetting(mAdapter.getJobScanSetting());

                return true;
            }
        });

        mFooterView = (FooterView)view.findViewById(R.id.footerView);
        mFooterView.setOnClickListener(new FooterView.OnClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onCenterClick() {
                // Validation fails only for binary mode combined with JPEG output, which shows an
                // error dialog; otherwise a job with an empty name and the CUSTOM icon is built
                // from the adapter's current setting and output.
                if (checkScanSettingsValidation(getResources(), mAdapter)) {
                    JobSettingInfo job = new JobSettingInfo("", JobSettingInfo.IconType.CUSTOM, mAdapter.getJobScanSetting(), mAdapter.getJobOutput());
                    ((MainActivity) getActivity()).transitToViewerFragment(job);
                } else {
                    showErrorDialog(R.string.top_custom_error_binary_jpeg);
                }
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads setting and output from preferences on every resume, so values saved while this
        // page was hidden are the ones displayed.
        updateScanSettings();

        // This fragment must be hosted as a child of TopFragment for this cast to hold. The scan
        // button reports disabled only when no scanner is selected, and then the list is hidden
        // and the footer disabled.
        TopFragment topFragment = (TopFragment)getParentFragment();
        boolean scanEnabled = topFragment.enabledScanButton();
        setListViewVisibility(scanEnabled);
        setFooterViewEnabled(scanEnabled);
    }

    @Override
    public void onPause() {
        super.onPause();
        DriverClientApplication application = (DriverClientApplication)getActivity().getApplication();
        // Relies on onViewCreated having created the adapter before any pause.
        application.getDriverPreferences().saveCustomScanJobScanSetting(mAdapter.getJobScanSetting());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by other fragments, so only this page's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_top_custom, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false only when the mode setting equals the binary value and the output is a
     * non-null JPEG intent. For example, binary with PDF output gives true, and binary with JPEG
     * gives false. Because equals is called on the binary key, a missing mode setting counts as
     * not binary and passes.
     */
    static boolean checkScanSettingsValidation(Resources res, TopCustomScanListAdapter adapter) {
        String modeKey = res.getString(R.string.driver_key_settings_mode);
        String binaryMode = res.getString(R.string.driver_key_settings_mode_binary);
        ScanSettingInfo scanSetting = adapter.getJobScanSetting();
        Intent output = adapter.getJobOutput();

        if (!binaryMode.equals(scanSetting.getSetting(modeKey))) {
            return true;
        }

        if (null == output || !OutputIntentUtil.isJpeg(output)) {
            return true;
        }

        return false;
    }

    /**
     * Uses the activity's scannable setting list when one exists, otherwise a minimal one built
     * from the stored setting. The scannable info must be set before setJob, because setJob fixes
     * the stored setting against it.
     */
    private void updateScanSettings() {
        MainActivity activity = (MainActivity)getActivity();
        DriverClientApplication application = (DriverClientApplication)activity.getApplication();
        ScanSettingInfo setting = application.getDriverPreferences().loadCustomScanJobScanSetting();
        Intent output = application.getDriverPreferences().loadCustomScanJobOutput();
        ScannableSettingInfo info = activity.getScannableSettingList();
        if (info == null) {
            info = ScannableSettingInfo.newMinimumScannableSettingInfo(setting);
        }

        mAdapter.setScannableSettingInfo(info);
        mAdapter.setJob(setting, output);
    }

    private void showAddJobDialog() {
        // Opens the job dialog with the current setting and output, showing it in the child
        // fragment manager under its class name.
        JobDialog dialog = JobDialog.newInstance(mAdapter.getJobScanSetting(), mAdapter.getJobOutput());
        dialog.show(getChildFragmentManager(), JobDialog.class.getName());
    }

    private void showErrorDialog(int resId) {
        // Shows the message resId with a system OK button as a child dialog.
        ConfirmDialog dialog = ConfirmDialog.newInstance(getResources(), 0, resId, android.R.string.ok, 0);
        dialog.show(getChildFragmentManager(), ConfirmDialog.class.getName());
    }

    private void setFooterViewEnabled(boolean enabled) {
        if (mFooterView != null) {
            mFooterView.setEnabled(enabled);
        }
    }

    private void setListViewVisibility(boolean visible) {
        if (mList == null) {
            return;
        }

        // INVISIBLE keeps the list's layout space, so the page does not reflow when it is hidden.
        if (visible) {
            mList.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.INVISIBLE);
        }
    }
}
