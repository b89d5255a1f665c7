package jp.co.garmevia.cotm.main;

import android.os.Bundle;

import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;

/**
 * 自動スキャンジョブの編集画面.
 *
 * The add-job screen ({@link AddJobFragment}) prefilled with an existing job. Saving overwrites
 * the job at its index in the auto-scan job list and keeps its icon type.
 */
public class EditJobFragment extends AddJobFragment {

    private static final String ARGS_JOB = EditJobFragment.class.getName() + ".ARGS_JOB";
    private static final String ARGS_INDEX = EditJobFragment.class.getName() + ".ARGS_INDEX";

    /**
     * インスタンス生成.
     * @param job 編集するジョブ
     * @param index ジョブ一覧でのインデックス (0 は追加用パネル)
     */
    public static EditJobFragment newInstance(JobSettingInfo job, int index) {
        EditJobFragment fragment = new EditJobFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_JOB, job);
        args.putInt(ARGS_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    JobSettingInfo createInitialJob() {
        return getJob();
    }

    @Override
    JobSettingInfo.IconType getJobIconType() {
        return getJob().getIconType();
    }

    @Override
    void storeJob(List<JobSettingInfo> jobs, JobSettingInfo job) {
        int index = getArguments().getInt(ARGS_INDEX);
        if (index > 0 && index < jobs.size()) {
            jobs.set(index, job);
        } else {
            // The list changed under this screen; the edit is kept as a new job.
            jobs.add(job);
        }
    }

    @Override
    int getTitleId() {
        return R.string.job_title_edit;
    }

    private JobSettingInfo getJob() {
        return getArguments().getParcelable(ARGS_JOB);
    }
}
