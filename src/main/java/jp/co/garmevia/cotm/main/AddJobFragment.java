package jp.co.garmevia.cotm.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.List;
import java.util.Locale;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.data.ScannableSettingInfo;
import jp.co.garmevia.cotm.driver.DriverClientApplication;
import jp.co.garmevia.cotm.driver.DriverPreference;
import jp.co.garmevia.cotm.widget.ConfirmDialog;
import jp.co.garmevia.cotm.widget.FooterView;

/**
 * 自動スキャンジョブの追加画面.
 *
 * The job's name (an EditText), its scan settings (one expandable group per scannable tag, as on
 * the custom-scan page) and its output. The footer's center button saves the job into the
 * auto-scan job list and pops back.
 *
 * While the screen is open, the job being edited lives in the "scan job" preferences
 * (DriverPreference.load/saveScanJobScanSetting, loadScanJobOutput), because that is where
 * OutputSelectionFragment.newInstance(false) stores the chosen output.
 *
 * {@link EditJobFragment} reuses this screen for an existing job.
 */
public class AddJobFragment extends Fragment {

    private static final String ARGS_JOB_NAME = AddJobFragment.class.getName() + ".ARGS_JOB_NAME";
    private static final String KEY_JOB_NAME = AddJobFragment.class.getName() + ".KEY_JOB_NAME";

    private EditText mNameView = null;
    private ExpandableListView mList = null;
    private TopCustomScanListAdapter mAdapter = null;
    private FooterView mFooterView = null;

    /* 編集中のジョブ名 (ビューが破棄されている間も保持する) */
    private String mJobName = "";

    /**
     * インスタンス生成.
     * @param defaultJobName 初期表示するジョブ名
     */
    public static AddJobFragment newInstance(String defaultJobName) {
        AddJobFragment fragment = new AddJobFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_JOB_NAME, defaultJobName);
        fragment.setArguments(args);
        return fragment;
    }

    //--------------------------------------------------------------
    // points that EditJobFragment overrides
    //--------------------------------------------------------------

    /**
     * 画面を開いた時のジョブ. 追加時は既定のスキャン設定で出力なし
     */
    JobSettingInfo createInitialJob() {
        String name = getArguments() == null ? "" : getArguments().getString(ARGS_JOB_NAME, "");
        ScanSettingInfo setting = ScanSettingInfo.newDefaultScanSettingInfo(getResources(), Locale.getDefault());
        return new JobSettingInfo(name, JobSettingInfo.IconType.CUSTOM, setting, null);
    }

    /**
     * 保存するジョブのアイコン. 追加したジョブは CUSTOM
     */
    JobSettingInfo.IconType getJobIconType() {
        return JobSettingInfo.IconType.CUSTOM;
    }

    /**
     * ジョブ一覧にジョブを書き込む. 追加時は末尾に追加する
     *
     * @param jobs 保存済みのジョブ一覧 (先頭は追加用パネル)
     */
    void storeJob(List<JobSettingInfo> jobs, JobSettingInfo job) {
        jobs.add(job);
    }

    int getTitleId() {
        return R.string.AddJob;
    }

    //--------------------------------------------------------------
    // lifecycle
    //--------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // Fresh screen: the job is copied into the scan-job preferences, where the output
            // selection screen reads and writes it. On recreation those preferences already hold
            // the edits.
            JobSettingInfo job = createInitialJob();
            mJobName = job.getName();

            DriverPreference pref = getDriverPreference();
            pref.saveScanJobScanSetting(job.getSetting());
            // The stored output is replaced even when it is null, so a stale one does not come back
            // when the user switches output on.
            pref.saveScanJobOutput(job.getOutput());
            pref.saveScanJobOutputEnabled(job.getOutput() != null);
        } else {
            mJobName = savedInstanceState.getString(KEY_JOB_NAME, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_job, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mNameView = (EditText) view.findViewById(R.id.editText);
        mNameView.setText(mJobName);

        mAdapter = new TopCustomScanListAdapter(getActivity());
        mList = (ExpandableListView) view.findViewById(R.id.listView);
        mList.setAdapter(mAdapter);
        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Setting groups toggle their value list; the last group is the output row. The
                // separator does nothing.
                if (mAdapter.getChildrenCount(groupPosition) > 0) {
                    if (mList.isGroupExpanded(groupPosition)) {
                        mList.collapseGroup(groupPosition);
                    } else {
                        mList.expandGroup(groupPosition);
                    }
                } else if (groupPosition == mAdapter.getGroupCount() - 1) {
                    saveEditingState();
                    ((MainActivity) getActivity()).transitToOutputFragmentForSelection(false);
                }
                return true;
            }
        });
        mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // 開くグループは一つだけ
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
                mAdapter.selectChild(groupPosition, childPosition);
                mAdapter.notifyDataSetChanged();
                mList.collapseGroup(groupPosition);

                getDriverPreference().saveScanJobScanSetting(mAdapter.getJobScanSetting());
                return true;
            }
        });

        mFooterView = (FooterView) view.findViewById(R.id.footerView);
        mFooterView.setOnClickListener(new FooterView.OnClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onCenterClick() {
                saveJob();
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitleId());
        }

        // Reloads on every resume, so an output chosen on the output screen shows up.
        updateScanSettings();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveEditingState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNameView != null) {
            mJobName = mNameView.getText().toString();
        }
        outState.putString(KEY_JOB_NAME, mJobName);
    }

    @Override
    public void onDestroyView() {
        if (mNameView != null) {
            mJobName = mNameView.getText().toString();
        }
        hideSoftInput();
        super.onDestroyView();
    }

    //--------------------------------------------------------------
    // private
    //--------------------------------------------------------------

    private DriverPreference getDriverPreference() {
        DriverClientApplication application = (DriverClientApplication) getActivity().getApplication();
        return application.getDriverPreferences();
    }

    private void saveEditingState() {
        if (mNameView != null) {
            mJobName = mNameView.getText().toString();
        }
        if (mAdapter != null && mAdapter.getJobScanSetting() != null) {
            getDriverPreference().saveScanJobScanSetting(mAdapter.getJobScanSetting());
        }
    }

    /**
     * Without scanner info, a minimal scannable set is built from the job's setting itself.
     */
    private void updateScanSettings() {
        MainActivity activity = (MainActivity) getActivity();
        DriverPreference pref = getDriverPreference();
        ScanSettingInfo setting = pref.loadScanJobScanSetting();
        Intent output = pref.loadScanJobOutput();
        ScannableSettingInfo info = activity.getScannableSettingList();
        if (info == null) {
            info = ScannableSettingInfo.newMinimumScannableSettingInfo(setting);
        }

        // Must come before setJob, which fixes the job against the scannable info set here.
        mAdapter.setScannableSettingInfo(info);
        mAdapter.setJob(setting, output);
    }

    /**
     * ジョブを一覧に保存して前の画面に戻る
     */
    private void saveJob() {
        String name = mNameView.getText().toString().trim();
        if (name.length() == 0) {
            showErrorDialog(R.string.job_error_no_name);
            return;
        }
        // Binary with JPEG output is refused, as on the custom-scan page.
        if (!TopCustomScanFragment.checkScanSettingsValidation(getResources(), mAdapter)) {
            showErrorDialog(R.string.top_custom_error_binary_jpeg);
            return;
        }

        JobSettingInfo job = new JobSettingInfo(name, getJobIconType(),
                mAdapter.getJobScanSetting(), mAdapter.getJobOutput());

        // The job list page saved its list when it was left (TopAutoScanFragment.onPause) and
        // reloads it when it comes back (onResume), so the stored list is the one to change.
        MainActivity activity = (MainActivity) getActivity();
        List<JobSettingInfo> jobs = activity.loadAutoScanJobs();
        storeJob(jobs, job);
        activity.saveAutoScanJobs(jobs);

        hideSoftInput();
        getFragmentManager().popBackStack();
    }

    private void showErrorDialog(int resId) {
        ConfirmDialog dialog = ConfirmDialog.newInstance(getResources(), 0, resId, android.R.string.ok, 0);
        dialog.show(getChildFragmentManager(), ConfirmDialog.class.getName());
    }

    private void hideSoftInput() {
        if (mNameView == null || getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mNameView.getWindowToken(), 0);
        }
    }
}
