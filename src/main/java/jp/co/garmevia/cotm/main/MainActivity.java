/*
 * Hosts the app's screens as fragments swapped into a single content container, and starts the
 * settings, about and output-progress activities. The first launch shows an introductory fragment
 * and saves a preference flag so later launches go straight to the top screen. Most screen changes
 * replace the content and push onto the back stack, and a back stack listener shows the ActionBar
 * Up button whenever that stack is non-empty. Both the Up button and the hardware back key first
 * offer the event to one registered fragment listener. A flag set when the output activity
 * returns, if auto-finish is enabled, makes the next fragment resume clear the back stack.
 */
package jp.co.garmevia.cotm.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.driver.DriverClientActivity;
import jp.co.garmevia.cotm.output.OutputExecutionDialog;
import jp.co.garmevia.cotm.output.OutputExecutionFragment;
import jp.co.garmevia.cotm.output.OutputProgressActivity;
import jp.co.garmevia.cotm.output.OutputSelectionFragment;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.settings.AboutActivity;
import jp.co.garmevia.cotm.settings.SettingsActivity;
import jp.co.garmevia.cotm.viewer.ViewerFragment;

/**
 * アプリのメイン画面となるクラス
 *
 * {@link DriverClientActivity}をextendsして、各Fragmentの画面遷移を担う。
 * また以下に記載したActionBar設定の実装をしている。
 * - Backstackに応じたHomeボタンの表示制御
 * - BackButton, Overflow押下時の処理の実装など
 *
 */
public class MainActivity extends DriverClientActivity {

    public interface ActivityClientListener {
        /**
         * Backキー/BackButton押下をFragmentで処理するためのInterface
         *
         * @return true: 処理済み, false: 未処理
         */
        boolean onPopFragment();
    }

    // request code
    private static final int REQUEST_CODE_OUTPUT = 0;

    /**
     * Only one listener is held, and each call to setActivityClientListener replaces it. While it
     * is null, back and Up events fall through to the default handling.
     */
    private ActivityClientListener mActivityClientListener = null;

    // 出力処理完了後、auto-finish時にTopへ戻るフラグ
    private boolean mResumeTop = false;

    /**
     * Backキー/BackButton押下を処理するlistenerの設定
     *
     * @see MainActivity#hookTransitToBackStack()
     */
    public void setActivityClientListener(ActivityClientListener listener) {
        mActivityClientListener = listener;
    }

    /**
     * 設定画面への遷移
     *
     */
    public void startSettingsActivity() {
        Intent i = new Intent(getApplication(), SettingsActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.shrink_fade_in, R.anim.shrink_fade_out);
    }

    /**
     * ProgressActivityへの遷移
     *
     * @param intentOutputSetting
     * @param pageInfo
     */
    public void startOutputProgressActivity(Intent intentOutputSetting, PageInfo pageInfo) {
        Intent i = new Intent(getApplication(), OutputProgressActivity.class);
        i.putExtra(OutputProgressActivity.ARGS_OUTPUT, intentOutputSetting);
        // The cast makes Java pick the putExtra(String, Parcelable) overload. The activity's
        // result comes back to onActivityResult under REQUEST_CODE_OUTPUT.
        i.putExtra(OutputProgressActivity.ARGS_PAGES, (Parcelable) pageInfo);
        startActivityForResult(i, REQUEST_CODE_OUTPUT);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * ScannersFragmentをbackstackに積んで、本Fragmentへ遷移する
     */
    public void transitToScannersFragment() {
        ScannersFragment fragment = ScannersFragment.newInstance();
        // The four animations are enter, exit, popEnter and popExit. The grow pair therefore plays
        // only when the user navigates back to the previous screen.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.shrink_fade_in, R.anim.shrink_fade_out,
                R.anim.grow_fade_in, R.anim.grow_fade_out)
                .replace(
                        R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    public void transitToScannersFragmentOverTop() {
        // TopFragmentを表示した上でScannersFragmentをbackstackに積む
        {
            // This replace is not added to the back stack, so TopFragment becomes the root. Its
            // tag lets transitToAddJobFragment and transitToEditJobFragment find it later.
            TopFragment fragment = TopFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, fragment, TopFragment.class.getName()).commit();
        }
        ScannersFragment fragment = ScannersFragment.newInstance();
        // Both commits are queued in order, so TopFragment is in place before ScannersFragment is
        // pushed. Pressing back from the scanners screen then returns to TopFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack(null).commit();
    }

    public void transitToTopFragment() {
        // Passes false, so no custom animation is set.
        transitToTopFragment(false);
    }

    /**
     * Scannerが接続されていない場合に表示される画面
     */
    public void transitToNoScannerFragment() {
        NoScannerFragment fragment = NoScannerFragment.newInstance();
        // The fragment is not added to the back stack, and its tag is what onConfigurationChanged
        // looks up. The Up button stays hidden if the stack is empty.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, NoScannerFragment.class.getName()).commit();
    }

    /**
     * ScannerDetailFragmentをbackstackに積んで、本Fragmentへ遷移する
     */
    public void transitToScannerDetailFragment(ScannerInfo scannerinfo) {
        ScannerDetailFragment fragment = ScannerDetailFragment.newInstance(scannerinfo);
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.shrink_fade_in, R.anim.shrink_fade_out,
                R.anim.grow_fade_in, R.anim.grow_fade_out)
                .replace(
                        R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * ViewerFragmentをbackstackに積んで、本Fragmentへ遷移する
     *
     * @param job
     */
    public void transitToViewerFragment(JobSettingInfo job) {
        ViewerFragment fragment = ViewerFragment.newInstance(job);
        getSupportFragmentManager()
                .beginTransaction()
                // entering/popExit animation
                .setCustomAnimations(0, 0, R.anim.abc_fade_in, R.anim.abc_fade_out)
                .replace(R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * AddJobFragmentをbackstackに積んで、ジョブ設定リストのFragmentから遷移する
     * （既存のカスタムジョブ名と重ならないデフォルトジョブ名を付ける）
     */
    public void transitToAddJobFragment() {
        // The TopFragment found by its tag must be present; otherwise topFragment is null and
        // getJobs() fails.
        TopFragment topFragment = (TopFragment) getSupportFragmentManager()
                .findFragmentByTag(TopFragment.class.getName());
        List<JobSettingInfo> jobs = topFragment.getJobs();
        List<String> customJobNames = new ArrayList<>();
        int count = 0;
        // Counts the jobs with a CUSTOM icon and collects their names, which are the only names
        // the default name must avoid.
        for (int i = 0; i < jobs.size(); i++) {
            JobSettingInfo item = jobs.get(i);
            if (item.getIconType() == JobSettingInfo.IconType.CUSTOM) {
                count++;
                customJobNames.add(item.getName());
            }
        }
        int nextNumber = count + 1;
        AddJobFragment fragment;
        String jobname = getResources().getString(R.string.DefaultJobName) + String.valueOf(nextNumber);
        // Takes the lowest i for which the default name plus i is not already used by a custom
        // job. For example, with custom jobs named prefix+1 and prefix+3, count is 2, prefix+1 is
        // taken and prefix+2 is returned. With count custom names, at least one of the first
        // count+1 candidates is free, so the loop breaks by i == nextNumber.
        for (int i = 1; i <= nextNumber + 1; i++) {
            boolean isUnused = true;
            jobname = getResources().getString(R.string.DefaultJobName) + String.valueOf(i);
            for (String name : customJobNames) {
                if (name.equals(jobname)) {
                    isUnused = false;
                    break;
                }
            }
            if (isUnused) {
                break;
            }
        }
        fragment = AddJobFragment.newInstance(jobname);

        getSupportFragmentManager()
                .beginTransaction()
                // entering/popExit animation
                .setCustomAnimations(0, 0, R.anim.abc_fade_in, R.anim.abc_fade_out)
                .replace(R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * EditJobFragmentをbackstackに積んで、ジョブ設定リストのFragmentから遷移する
     *
     * @param index
     */
    public void transitToEditJobFragment(int index) {
        TopFragment topFragment = (TopFragment) getSupportFragmentManager().findFragmentByTag(TopFragment.class.getName());
        EditJobFragment fragment;
        // The index is the position in TopFragment's job list. It is passed on to EditJobFragment
        // together with the job so the edit can be matched to the same entry.
        JobSettingInfo job = topFragment.getJobItem(index);
        fragment = EditJobFragment.newInstance(job, index);
        getSupportFragmentManager()
                .beginTransaction()
                // entering/popExit animation
                .setCustomAnimations(0, 0, R.anim.abc_fade_in, R.anim.abc_fade_out)
                .replace(R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * OutputSelectionFragmentをbackstackに積んで、本Fragmentへ遷移する
     *
     * 出力対象選択時に使用する
     */
    public void transitToOutputFragmentForSelection(boolean isCustom) {
        OutputSelectionFragment fragment = OutputSelectionFragment.newInstance(isCustom);
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.shrink_fade_in, R.anim.shrink_fade_out,
                R.anim.grow_fade_in, R.anim.grow_fade_out)
                .replace(
                        R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * 出力実行画面へ遷移する
     *
     * isDialogがtrueの場合はダイアログで表示し、
     * falseの場合はOutputExecutionFragmentをbackstackに積んで遷移する
     */
    public void transitToOutputFragmentForExecution(boolean isDialog, PageInfo pageInfo) {
        // DialogFragment.show commits its own transaction without adding to the back stack. The
        // dialog therefore does not affect the Up button state.
        if (isDialog) {
            OutputExecutionDialog dialog = OutputExecutionDialog.newInstance(pageInfo);
            dialog.show(getSupportFragmentManager(), OutputExecutionDialog.class.getName());
        }
        else {
            OutputExecutionFragment fragment = OutputExecutionFragment.newInstance(pageInfo);
            // Unlike the other pushes, this one fades both on entering and when popped.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.abc_fade_in, R.anim.abc_fade_out,
                    R.anim.abc_fade_in, R.anim.abc_fade_out)
                    .replace(
                            R.id.content, fragment)
                    .addToBackStack(null).commit();
        }
    }

    /**
     * 画面のCreate処理
     *
     * - Backstackの変化に対しての，ActionBarでのhome buttonの表示状態の制御
     * - 初回起動時はInitialFragment、それ以外はTopFragmentを表示
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final ActionBar actionbar = getSupportActionBar();
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Keeps the Up button in step with the back stack. It is hidden at the root and shown as
        // soon as at least one entry has been pushed.
        FragmentManager.OnBackStackChangedListener backStackChangedListener
                = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // ActionBar home-button
                if(fragmentManager.getBackStackEntryCount() == 0) {
                    actionbar.setDisplayHomeAsUpEnabled(false);
                }
                else {
                    actionbar.setDisplayHomeAsUpEnabled(true);
                }
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackChangedListener);

        // On recreation the FragmentManager has already restored the fragments and back stack
        // without firing a change event. Calling the listener directly sets the Up button for the
        // restored depth.
        if (savedInstanceState != null) {
            // 復元されたBackstackに合わせてhome buttonの表示を更新
            backStackChangedListener.onBackStackChanged();

        } else {
            // NOTE
            // インスタンス復元時はFragmentManagerにより自動的に実行される
            // のためこの処理はsavedInstanceState == nullの時のみ実行
            if (loadInit() == 0) {
                saveInit(1);
                transitToInitialFragment(false);
            } else {
                transitToTopFragment(false);
            }
        }
    }

    /**
     * Fragment再開時の処理
     *
     * 出力処理完了後、auto-finish有効時はbackstackをすべて破棄してTopへ戻る。
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The flag comes from onActivityResult. It is acted on here, after fragments have resumed,
        // so the pops run once fragment transactions can be executed.
        if (mResumeTop) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // pop all backstack
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            // Each popBackStack call queues one pop. Queuing as many as there are entries returns
            // to the root fragment, TopFragment or InitialFragment, and the listener then hides
            // the Up button.
            for (int i = 0; i < backStackEntryCount; i++) {
                fragmentManager.popBackStack();
            }
            mResumeTop = false;
        }
    }

    /**
     * 画面の一時停止時の処理
     *
     * - 構成変更以外の場合はScannerの選択解除を予約する
     */
    @Override
    public void onPause() {
        // A rotation recreates the activity and should keep the current scanner selection. So the
        // unselect is reserved only when isChangingConfigurationsCompat reports no configuration
        // change.
        if (!isChangingConfigurationsCompat()) {
            reserveUnSelectScanner();
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Action Bar Homeボタン押下イベント
                final FragmentManager fragmentManager = getSupportFragmentManager();
                // With an empty back stack, Up falls through to the default handling. Otherwise
                // the registered fragment may consume it, and if it does not, one entry is popped.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    if( hookTransitToBackStack() ) {
                        return true;
                    }
                    fragmentManager.popBackStack();
                    return true;
                }
                break;

            case R.id.action_about:
                startAboutActivity();
                // After starting the activity, the switch breaks and the result of the superclass
                // handler is returned.
                break;

            case R.id.action_settings:
                startSettingsActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 本体のBackボタン押下実装
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted. If the registered fragment does not consume it, the
        // default key handling runs, including the normal back behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if(hookTransitToBackStack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 画面の向きを変えた時 layoutをかえてくれる
     *
     * @param newConfig the configuration that has changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both lookups rely on the tags set in transitToInitialFragment and
        // transitToNoScannerFragment. Each fragment is updated only while it is visible.
        InitialFragment fragment = (InitialFragment)  getSupportFragmentManager().findFragmentByTag(InitialFragment.class.getName());
        NoScannerFragment fragment2 = (NoScannerFragment)  getSupportFragmentManager().findFragmentByTag(NoScannerFragment.class.getName());
        if(fragment != null && fragment instanceof InitialFragment && fragment.isVisible()) {
            fragment.update(newConfig);
        }
        if(fragment2 != null && fragment2 instanceof NoScannerFragment && fragment2.isVisible()) {
            fragment2.update(newConfig);
        }
    }

    /**
     * 出力処理からの戻り: auto-finish有効時はTopへ戻るフラグを立てる
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code from the output activity counts, including a cancel. Only the request
        // code and the auto-finish setting decide whether the flag is set.
        if (requestCode == REQUEST_CODE_OUTPUT
                && SettingsActivity.getAutoFinish(this)) {
            mResumeTop = true;
        }
    }

    /**
     * [PRIVATE] About画面への遷移
     *
     */
    private void startAboutActivity() {
        Intent i = new Intent(getApplication(), AboutActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.shrink_fade_in, R.anim.shrink_fade_out);
    }

    /**
     * TopFragmentへ遷移
     *
     * isPopBackstackがtrueの場合はフェードアニメーションを設定する
     *
     */
    private void transitToTopFragment(boolean isPopBackstack) {
        TopFragment fragment = TopFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(isPopBackstack) {
            // entering/popExit animation
            transaction = transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
        // This replace is never added to the back stack, and the tag is what the job-editing
        // transitions look up.
        transaction.replace(R.id.content, fragment, TopFragment.class.getName()).commit();
    }

    private void transitToInitialFragment(boolean isPopBackstack) {
        InitialFragment fragment = InitialFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(isPopBackstack) {
            // entering/popExit animation
            transaction = transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
        // The tag is what onConfigurationChanged uses to find this fragment and forward
        // orientation changes to it.
        transaction.replace(R.id.content, fragment, InitialFragment.class.getName()).commit();
    }

    /**
     *
     * Fragment側で未処理のBackstack破棄の処理があれば，
     * その処理のキャンセルを行う．
     * BackstackRemoveをFragment側でhookするためのもの
     *
     * @return true: hooked and canceled, false: else
     */
    private boolean hookTransitToBackStack() {
        // Returns true only when a listener is set and its onPopFragment reports the event as
        // handled. In that case callers skip their own pop.
        if( mActivityClientListener != null && mActivityClientListener.onPopFragment()) {
            return true;
        }
        return false;
    }

    /**
     * 初回起動フラグの読み込み
     */
    private int loadInit() {
        final String PREFERENCE_KEY = getString(R.string.pref_key);
        final String INIT_KEY = getString(R.string.pref_key_init);
        SharedPreferences pref = getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE);
        return pref.getInt(INIT_KEY, 0);
    }

    // Preferencesに"初回起動"を保存
    private void saveInit(int init) {
        final String PREFERENCE_KEY = getString(R.string.pref_key);
        final String INIT_KEY = getString(R.string.pref_key_init);
        SharedPreferences pref = getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE);
        // commit writes synchronously. The first-launch flag is therefore stored before onCreate
        // goes on to show InitialFragment.
        pref.edit().putInt(INIT_KEY, init).commit();
    }
}
