/*
 * Feeds the auto-scan job list to the grid: each position maps straight to an index of the held
 * list, and each panel shows the job's name and an icon. The fragment replaces or edits the list
 * through the job methods and must call notifyDataSetChanged itself, since none of them do. The
 * enabled flag only stores the scan button state for the fragment to read.
 */
package jp.co.garmevia.cotm.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.output.OutputIntentUtil;
import jp.co.garmevia.cotm.widget.CustomGridItemView;
import jp.co.garmevia.cotm.widget.CustomGridViewAdapter;

/**
 * 自動スキャン用アダプタ.
 *
 */
class TopAutoScanGridAdapter extends CustomGridViewAdapter {
    /**
     * インフレータ.
     */
    private final LayoutInflater mInflater;

    /**
     * パッケージマネージャ.
     */
    private final PackageManager mPackageManager;

    /**
     * 自動スキャンジョブ一覧.
     */
    private List<JobSettingInfo> mJobs = new ArrayList<>();

    /**
     * Scanボタン状態.
     */
    private boolean mEnabled = false;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public TopAutoScanGridAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mPackageManager = context.getPackageManager();
    }

    /**
     * 自動スキャンジョブ一覧をセットする.
     * @param jobs 自動スキャンジョブ一覧
     */
    public void setJobs(List<JobSettingInfo> jobs) {
        // Keeps the given list itself, so getJobs later returns that same list with every later
        // change.
        mJobs = jobs;
    }

    /**
     * Scanボタン状態をセットする.
     * @param enabled scanボタン状態
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Scanボタン状態を取得する.
     * @return Scanボタン状態
     */
    public boolean getEnabled() {
        return mEnabled;
    }

    /**
     * 自動スキャンジョブを削除する.
     * @param index インデックス
     */
    public void removeJob(int index) {
        // index must be inside the list; the jobs after it shift down by one.
        mJobs.remove(index);
    }

    /**
     * 自動スキャンジョブを追加する.
     * @param setting 自動スキャンジョブ
     */
    public void addJob(JobSettingInfo setting) {
        mJobs.add(setting);
    }

    /**
     * 自動スキャンジョブを上書き保存する.
     * @param setting 自動スキャンジョブ
     * @param index 上書きインデックス
     */
    public void saveJob(JobSettingInfo setting, int index) {
        // Replaces in place; index must already exist, so this cannot append.
        mJobs.set(index, setting);
    }

    /**
     * 自動スキャンジョブ一覧を取得する.
     * @return 自動スキャンジョブ一覧
     */
    public List<JobSettingInfo> getJobs() {
        return mJobs;
    }

    @Override
    public int getCount() {
        return mJobs.size();
    }

    @Override
    public Object getItem(int position) {
        return mJobs.get(position);
    }

    @Override
    public CustomGridItemView
            getCheckableView(int position, View view, ViewGroup parent) {
        TopAutoScanGridItemView itemView;
        // A recycled view is reused as is; the cast below needs the grid_item_top_auto layout root
        // to be a TopAutoScanGridItemView.
        if (view == null) {
            // convert viewがnullの場合のみinflate()
            view = mInflater.inflate(R.layout.grid_item_top_auto, parent, false);
        }

        itemView = (TopAutoScanGridItemView)view;
        JobSettingInfo jobItem = (JobSettingInfo)getItem(position);
        itemView.setTitle(jobItem.getName());
        // Title and icon are set on every call, so a recycled panel never keeps a previous job's
        // values.
        setDrawableToPanel(itemView, jobItem);

        return itemView;
    }

    /**
     * 自動スキャンパネルにアイコンドロワブルを追加する.
     * @param convertView タップされたビューの自動スキャンパネル
     * @param jobSettingInfo アイコンを取得するジョブ
     */
    private void setDrawableToPanel(TopAutoScanGridItemView convertView,
                                    JobSettingInfo jobSettingInfo) {
        //アプリアイコンを設定する
        boolean isCustom = jobSettingInfo.getIconType() == JobSettingInfo.IconType.CUSTOM;
        Intent intent = jobSettingInfo.getOutput();
        // Custom-icon jobs whose output is a share intent show the icon of the activity that
        // intent resolves to, without the scan badge; if nothing resolves, the resource icon below
        // is used.
        if (isCustom && intent != null && OutputIntentUtil.isShare(intent)) {
            //OutputIntentが設定されている場合
            ResolveInfo resolveInfo =
                mPackageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                convertView.setIcon(resolveInfo.loadIcon(mPackageManager),
                        false);
                return;
            }
        }

        // NEW jobs show their drawable without the scan badge; every other type shows it.
        if (jobSettingInfo.getIconType() == JobSettingInfo.IconType.NEW) {
            convertView.setIcon(
                JobSettingInfo.convertToDrawableId(jobSettingInfo.getIconType()), false);
        } else {
            convertView.setIcon(
                    JobSettingInfo.convertToDrawableId(jobSettingInfo.getIconType()),
                    true);
        }
    }
}
