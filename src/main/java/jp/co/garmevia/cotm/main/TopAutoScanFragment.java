/*
 * Shows the auto-scan jobs as a grid whose first panel opens job creation and whose other panels
 * open the viewer for their job. It also lets the user check panels in an action mode to delete or
 * edit them. The grid adapter holds the job list and check states: it is built in onViewCreated,
 * filled from MainActivity in onResume and saved back to MainActivity in onPause. Checks survive
 * recreation through onSaveInstanceState and are re-applied in onViewCreated, after which onResume
 * skips its reload. Most actions show an error dialog while the adapter's enabled flag, taken from
 * the parent TopFragment, is false.
 */
package jp.co.garmevia.cotm.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.data.ScannableSettingInfo;
import jp.co.garmevia.cotm.widget.ActionModeCompat;
import jp.co.garmevia.cotm.widget.ConfirmDialog;

/**
 * 自動スキャン画面.
 *
 */
public class TopAutoScanFragment extends Fragment {

    /**
     * 他フラグメントと重複しないタグ.<br/>
     * {@link ConfirmDialog} フラグメントに指定する.
     */
    private static final String DIALOG_DELETE =
            TopAutoScanFragment.class.getName() + ".DIALOG_DELETE";   // 削除ダイアログ

    /**
     * 他フラグメントと重複しないキー.<br/>
     * {@link Fragment#onSaveInstanceState(android.os.Bundle)}
     * 実行時にActionModeのチェック状態を渡すためのキー.
     */
    private static final String KEY_ACTION_MODE_CHECKED =
            TopAutoScanFragment.class.getName() + ".KEY_ACTION_MODE_CHECKED";

    /**
     * アダプタ.
     */
    private TopAutoScanGridAdapter mAdapter = null;

    /**
     * アクションモード.<br/>
     * nullの場合はアクションモード外.
     */
    private ActionModeCompat mActionMode = null;

    /**
     * アクションモードのコールバック処理.
     */
    private ActionModeCompat.Callback mActionModeCallback = new ActionModeCompat.Callback() {
        // Creation and preparation both go through updateTitle, so the menu is rebuilt the same
        // way whichever of them runs.
        @Override
        public boolean onCreateActionMode(ActionModeCompat mode, Menu menu) {
            return updateTitle(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionModeCompat mode, Menu menu) {
            return updateTitle(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionModeCompat mode, MenuItem item) {
            // Stays 0 unless the edit branch finds a checked panel.
            int position = 0;
            switch (item.getItemId()) {
                case R.id.action_delete:        // 削除
                    // チェックされている項目を取得
                    List<Integer> checkedPos = new ArrayList<>();
                    // Scans every index from the end; the collected positions are used here only
                    // to tell whether any panel is checked.
                    for(int i = mAdapter.getCount() - 1; i >= 0; --i) {
                        if(mAdapter.isChecked(i)) {
                            checkedPos.add(i);
                        }
                    }

                    // With no panel checked, a short toast is shown instead of the dialog, and the
                    // item still counts as handled.
                    if (checkedPos.size() == 0) {
                        Toast.makeText(
                                getActivity(),
                                R.string.top_auto_action_mode_no_panel,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ConfirmDialog dialog = ConfirmDialog.newInstance(
                                getResources(),
                                0,
                                R.string.viewer_dialog_delete_message_single,
                                R.string.viewer_dialog_delete_confirm_yes,
                                android.R.string.cancel);
                        // The listener that removes the checked jobs is attached before showing;
                        // the same method attaches it again to a restored dialog in onViewCreated.
                        prepareDeleteConfirmDialog(dialog);
                        dialog.show(getChildFragmentManager(), DIALOG_DELETE);
                    }
                    return true;

                case R.id.action_edit:       // 編集
                    // The loop runs downward, so position ends as the lowest checked index; the
                    // edit item is visible only when exactly one panel is checked, so this is that
                    // panel.
                    for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
                        if (mAdapter.isChecked(i)) {
                            position = i;
                        }
                    }

                    // The action mode is finished before the index is handed to MainActivity for
                    // the edit screen.
                    finishActionMode();
                    ((MainActivity)getActivity()).transitToEditJobFragment(position);

                    return true;

                case R.id.action_selectAll:  // 全選択
                    // fullCheck skips index 0, and the mode is then invalidated so the edit item
                    // follows the new check count.
                    fullCheck(true);
                    updateActionMode();
                    return true;

                case R.id.action_selectNone: // 全解除
                    fullCheck(false);
                    updateActionMode();
                    return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionModeCompat mode) {
            // Turns off checkboxes on every panel and clears mActionMode, which isActionMode and
            // the other null checks rely on.
            mAdapter.setCheckable(false);
            mAdapter.notifyDataSetChanged();
            mActionMode = null;
        }

        private boolean updateTitle(ActionModeCompat mode, Menu menu) {
            // The menu is cleared before inflating so repeated calls do not stack duplicate items.
            menu.clear();
            MenuInflater inflater = mode.getMenuInflater();
            int count = mAdapter.getCheckedItemCount();
            mode.setTitle(getString(R.string.TitleChangeJobList));
            inflater.inflate(R.menu.menu_top_auto_context_multi, menu);

            // 選択している個数に応じて編集ボタンを変更
            if (count == 1) {
                    // Edit is offered only for a single checked panel: a count of 1 shows it,
                    // while 0 or 2 hides it.
                    menu.findItem(R.id.action_edit).setVisible(true);
            } else {
                    menu.findItem(R.id.action_edit).setVisible(false);
            }
            return true;
        }
    };

    /**
     * インスタンス生成.
     * @return 自動スキャンフラグメント
     */
    public static TopAutoScanFragment newInstance() {
        return new TopAutoScanFragment();
    }

    /**
     * 自動スキャンジョブを追加する.
     * @param setting 自動スキャンジョブ設定
     */
    public void addJob(JobSettingInfo setting) {
        // mAdapter exists only from onViewCreated onward, so this and the other job accessors need
        // the view to have been created; the new job is appended to the end of the grid.
        mAdapter.addJob(setting);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 自動スキャンジョブを上書き保存する.
     * @param setting 自動スキャンジョブ設定
     * @param index 上書きするインデックス
     */
    public void saveJob(JobSettingInfo setting, int index) {
        // index must lie inside the current list; the job there is replaced in place.
        mAdapter.saveJob(setting, index);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 自動スキャンジョブを取得する.
     * @return 自動スキャンジョブ一覧
     */
    public List<JobSettingInfo> getJobs() {
        return mAdapter.getJobs();
    }

    /**
     * 自動スキャンジョブを取得する.
     * @param index インデックス
     * @return インデックスに対応する自動スキャンジョブ
     */
    public JobSettingInfo getJobItem(int index) {
        // Grid positions equal list indexes, so index 0 here is the first panel.
        return (JobSettingInfo)mAdapter.getItem(index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_top_auto,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // コンテキストを取得
        MainActivity activity = (MainActivity)getActivity();

        // 生成
        mAdapter = new TopAutoScanGridAdapter(activity);

        // get views
        Button emptyView = (Button)view.findViewById(android.R.id.empty);
        // The empty view is a button that opens the settings activity; the grid shows it in place
        // of the panels when the adapter has no items.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).startSettingsActivity();
            }
        });
        GridView gridView = (GridView)view.findViewById(R.id.gridView);
        gridView.setEmptyView(emptyView);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In action mode a tap on any panel but the first toggles its check; position 0
                // reaches the add-job branch even in action mode.
                if (isActionMode() && position != 0) {
                    // ActionMode中の処理
                    // ボタンをクリックした際にチェックが切り替わる
                    mAdapter.toggle(position);
                    mAdapter.notifyDataSetChanged();
                    // Unchecking the last panel ends the action mode; otherwise the mode is
                    // invalidated so its menu follows the new count.
                    if (mAdapter.getCheckedItemCount() == 0) {
                        // すべてのチェックが外れた場合は ActionMode を抜ける
                        finishActionMode();
                    } else {
                        updateActionMode();
                    }

                } else if (position == 0) {
                    // 自動スキャンジョブ追加へ遷移

                    if (mAdapter.getEnabled()) {
                        // Any open action mode is ended before moving to the add-job screen.
                        finishActionMode();
                        ((MainActivity)getActivity()).transitToAddJobFragment();
                    } else {
                        showErrorDialog(R.string.ErrorNoSelectScanner);
                    }

                } else {
                    // 一覧パネルクリックへ遷移

                    if (mAdapter.getEnabled()) {

                        //最後にプレビューした時のスキャナ情報を取得する
                        ScannableSettingInfo settings =
                                ((MainActivity) getActivity()).getScannableSettingList();
                        // When MainActivity has scanner settings, a copy of the job is built whose
                        // scan settings are fixed to that scanner while name, icon and output are
                        // kept; without them the stored job is passed unchanged.
                        if (settings != null) {
                            JobSettingInfo jobSetting =
                                    (JobSettingInfo) parent.getItemAtPosition(position);
                            //プレビューした時のスキャナ情報でスキャン設定を作成
                            ScanSettingInfo scanSettings = ScanSettingInfo.newFixedScanSettingInfo(
                                            jobSetting.getSetting(), settings);
                        jobSetting = new JobSettingInfo(
                                jobSetting.getName(),
                                jobSetting.getIconType(),
                                scanSettings,
                                jobSetting.getOutput());
                            ((MainActivity) getActivity()).transitToViewerFragment(jobSetting);
                        } else {
                            JobSettingInfo jobSetting =
                                    (JobSettingInfo) parent.getItemAtPosition(position);
                            ((MainActivity) getActivity()).transitToViewerFragment(jobSetting);
                        }
                    } else {
                        showErrorDialog(R.string.ErrorNoSelectScanner);
                    }
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press starts the action mode only outside it, away from the first panel
                // and while enabled; returning true consumes the press, so no item click follows
                // it.
                if (!isActionMode() && position != 0 && mAdapter.getEnabled()) {
                    // click item
                    boolean[] checkedItem = new boolean[mAdapter.getCount()];
                    // The array is sized to the current job count, so position is a valid index;
                    // only the pressed panel starts checked.
                    checkedItem[position] = true;
                    startActionMode(checkedItem);
                    updateActionMode();

                    return true;
                }
                return false;
            }
        });

        // 復元
        if (savedInstanceState != null) {
            // ActionMode 復元
            boolean[] checked = savedInstanceState.getBooleanArray(KEY_ACTION_MODE_CHECKED);
            // The key is written only while in action mode, so null means there is no mode to
            // restore.
            if (checked != null) {
                // 状態が存在する時のみ復元
                // 最新のリストを渡す
                mAdapter.setJobs(((MainActivity)getActivity()).loadAutoScanJobs());

                startActionMode(checked);
            }

            // ダイアログインスタンスの復元
            ConfirmDialog deleteDialog = (ConfirmDialog)getChildFragmentManager().findFragmentByTag(DIALOG_DELETE);
            // The child fragment manager may have restored the delete dialog; attaching the
            // listener again lets its confirm delete from this fragment's adapter.
            if(deleteDialog != null) {
                prepareDeleteConfirmDialog(deleteDialog);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 復元された ActionMode が存在する場合は復元ずみ
        if (mActionMode == null) {
            // Reloading only outside action mode keeps the list that restored checks refer to.
            mAdapter.setJobs(((MainActivity)getActivity()).loadAutoScanJobs());
        }

        // The cast requires this fragment to be a child of TopFragment; its scan button state
        // decides whether panels can be used.
        mAdapter.setEnabled(((TopFragment)getParentFragment()).enabledScanButton());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // After the superclass call, the adapter's current list, with any adds, edits and deletes,
        // is handed to MainActivity to save.
        super.onPause();
        ((MainActivity)getActivity()).saveAutoScanJobs(mAdapter.getJobs());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Checks are saved only while the action mode is open.
        if (mActionMode != null) {
            boolean[] checked = mAdapter.getItemCheckedState();
            savedInstanceState.putBooleanArray(KEY_ACTION_MODE_CHECKED, checked);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only menu_top_auto's items in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_top_auto, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // 選択
            case R.id.action_select:
                if (mAdapter.getEnabled()) {
                    // Starts the mode with no panel checked, since null leaves every entry false.
                    startActionMode(null);
                    return true;
                } else {
                    showErrorDialog(R.string.ErrorNoSelectScanner);
                    // Returns false after showing the error, so the selection is not reported as
                    // handled.
                    return false;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * アクションモードを開始する.
     * @param checked 初期チェック値
     */
    private void startActionMode(boolean[] checked) {
        // Does nothing if a mode is already open, so its current checks are not overwritten.
        if(mActionMode == null) {
            // 生成
            int count = mAdapter.getCount();
            boolean[] checkedItem = new boolean[count]; // 配列はfalseで初期化される
            // Lengths can differ if the list changed after saving: a saved array of 5 against 3
            // jobs copies 3 entries, and a saved array of 2 against 4 jobs leaves entries 2 and 3
            // false.
            if(checked != null) {
                // 配列長が異なる場合は短い方に合わせる
                System.arraycopy(checked, 0, checkedItem, 0, Math.min(checked.length, count));
            }

            // 内部状態反映
            mAdapter.setCheckable(true);
            // Starts at 1 so the first panel is never checked.
            for(int i = 1; i < count; ++i) {
                mAdapter.setChecked(i, checkedItem[i]);
            }
            mAdapter.notifyDataSetChanged();

            // actionMode開始
            mActionMode = ActionModeCompat.startActionMode(
                    (AppCompatActivity)getActivity(),
                    mActionModeCallback);
        }
    }

    /**
     * actionModeが呼び出し済みかを取得する.
     * @return actionMode中の際にtrue
     */
    private boolean isActionMode() {
        return (mActionMode != null);
    }

    /**
     * actionModeを終了する.
     */
    public void finishActionMode() {
        if(mActionMode != null) {
            // This only asks the mode to finish; mActionMode itself is set to null only in
            // onDestroyActionMode.
            mActionMode.finish();
        }
    }

    /**
     * actionMode中ならば再描画要求を送る.
     */
    private void updateActionMode() {
        if(mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    /**
     * ActionMode時の全選択、全解除用メソッド.
     * @param checked 全選択時 true / 全解除時 false
     */
    public void fullCheck(boolean checked) {
        // Outside action mode nothing is changed.
        if(mActionMode == null) {
            return;
        }
        // Index 0 is skipped, matching startActionMode.
        for (int i = 1 ; i < mAdapter.getCount(); ++i) {
            mAdapter.setChecked(i, checked);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 削除ダイアログ準備.
     * @param dialog 削除ダイアログ
     */
    private void prepareDeleteConfirmDialog(ConfirmDialog dialog) {
        dialog.setOnConfirmResultListener(new ConfirmDialog.OnConfirmResultListener() {
            @Override
            public void onResult(boolean result) {
                // A negative answer leaves the checks and the mode as they were.
                if (result) {
                    // 降順で削除 ( インデックスの整合性を保つ )
                    for(int i = mAdapter.getCount() - 1; i >= 0; --i) {
                        if(mAdapter.isChecked(i)) {
                            mAdapter.removeJob(i);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // The mode is ended only after the list and the grid are updated.
                    finishActionMode();
                }
            }
        });
    }

    /**
     * エラーダイアログを表示する.
     * @param resourceID エラーメッセージのリソースID
     */
    private void showErrorDialog(int resourceID) {
        // Tagged with the ConfirmDialog class name, apart from DIALOG_DELETE, and labelled with OK
        // as the positive button.
        ConfirmDialog.newInstance(
                getResources(),
                0,
                resourceID,
                android.R.string.ok,
                0)
        .show(getChildFragmentManager(), ConfirmDialog.class.getName());
    }
}
