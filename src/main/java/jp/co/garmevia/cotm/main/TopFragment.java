/*
 * Hosts the top screen: a scanner button that shows the selected scanner and its connection state,
 * and a tabbed ViewPager whose page 0 is TopAutoScanFragment and page 1 is TopCustomScanFragment.
 * While resumed it is the activity's driver-client listener, so connection changes arrive in
 * onChangeConnectedScanner. That method selects and preloads the chosen scanner, refreshes the
 * custom page and sets the button state. The selected scanner lives in the button's tag, set from
 * the activity in onResume, and the current page index is kept in SharedPreferences across pauses.
 * Other screens reach the auto-scan jobs through the public methods, which fetch page 0 with
 * instantiateItem.
 */
package jp.co.garmevia.cotm.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.driver.DriverClientActivity;
import jp.co.garmevia.cotm.driver.ScannerInfoEx;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.FileEx;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.widget.CustomSlidingTab;

public class TopFragment extends Fragment implements DriverClientActivity.DriverClientListener {

    private static final String TAG = "TopFragment";

    /**
     * These stay null until onViewCreated, which onChangeConnectedScanner checks before touching
     * them.
     */
    private ScannerButton mScanner = null;
    private ViewPager mViewPager = null;
    private TopPagerAdapter mAdapter = null;

    public static TopFragment newInstance() { return new TopFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Resources resources = getResources();

        // スキャナボタンを設定する
        mScanner = (ScannerButton)view.findViewById(R.id.scannerButton);
        mScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends any action mode on the auto-scan page before leaving for the scanner list.
                finishActionMode();
                ((MainActivity) getActivity()).transitToScannersFragment();
            }
        });

        // ビューページャーと装飾を設定する
        mAdapter = new TopPagerAdapter(getChildFragmentManager(), resources);
        mViewPager = (ViewPager)view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mAdapter);

        final CustomSlidingTab tab = (CustomSlidingTab)view.findViewById(R.id.slidingTabs);
        tab.setViewPager(mViewPager);
        // Only page selection matters here, to update the title and end action mode; the other
        // callbacks do nothing.
        tab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateViewsDependOnPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        // Registered only while resumed; onPause clears the listener so no callbacks reach a
        // paused fragment.
        activity.setDriverClientListener(this);

        // ページ位置を復帰する
        int pageId = loadTopPageId();
        // The title is updated directly because setting the pager to the page it already shows
        // fires no page-selected callback.
        mViewPager.setCurrentItem(pageId);
        updateViewsDependOnPage(pageId);

        // 選択中のスキャナーを設定する
        ScannerInfo info = activity.loadSelectedScanner();
        // The scanner is stored in the button's tag first, because onChangeConnectedScanner reads
        // it back from there.
        setSelectedScanner(info);

        ScannerInfo[] infos = activity.getLastConnectedScanners();
        onChangeConnectedScanner(infos);

        // 未エクスポートのページがある場合はビューア画面に遷移する
        if (!activity.loadPageInfo().isAllPageExported()) {
            // Pages not yet exported send the user straight to the viewer with no job; otherwise
            // the leftover page-info and scanned directories are deleted.
            activity.transitToViewerFragment(null);
        } else {
            FileEx.removeDirectory(activity.getPageInfoDir());
            FileEx.removeDirectory(activity.getScannedDirectory());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity activity = (MainActivity)getActivity();
        activity.setDriverClientListener(null);

        // ページ位置を保存する
        saveTopPageId(mViewPager.getCurrentItem());
    }

    // 接続中のスキャナーが変化した
    @Override
    public void onChangeConnectedScanner(ScannerInfo[] devices) {

        MainActivity activity = (MainActivity)getActivity();
        // If the views are not built yet, the change is handed back to the activity through
        // triggerOnChangeConnectedScanner instead of being applied.
        if ((mScanner == null) || (mViewPager == null) || (mAdapter == null)) {
            Log.i(TAG, "onChangeConnectedScanner() View is not created");
            activity.triggerOnChangeConnectedScanner();
            return;
        }

        ScannerInfo selected = getSelectedScanner();
        // With no selected scanner the button keeps the STATE_NONE set by setSelectedScanner.
        if (selected == null) {
            return;
        }

        // 選択中のスキャナーを選択する
        int error = activity.select(selected);
        if (ErrorCode.isError(error)) {
            Log.i(TAG, "onChangeConnectedScanner() View is not created");
            activity.triggerOnChangeConnectedScanner();
            return;
        }

        // カスタムスキャンの設定更新
        TopCustomScanFragment fragment = (TopCustomScanFragment)mAdapter.instantiateItem(mViewPager, 1);
        fragment.notifyDataSetChanged();

        // The first device matching the selected scanner decides the state: used over Wi-Fi gives
        // STATE_USED, a successful preload gives STATE_CONNECTED, and a failed preload gives
        // STATE_USED or STATE_DISCONNECTED. If no device matches, the state falls through to
        // disconnected.
        for (ScannerInfo info : devices) {
            if (ScannerInfoEx.isSameScanner(selected, info)) {

                // Wi-Fi経由で使用中
                if (ScannerInfoEx.getWifiUsed(info) != null) {
                    mScanner.setStatus(ScannerButton.Status.STATE_USED);
                    return;
                }

                // スキャナーのロードを試みる
                error = activity.preloadIfHasNot();
                if (ErrorCode.isSuccess(error)) {
                    // 選択中スキャナーに接続している
                    mScanner.setStatus(ScannerButton.Status.STATE_CONNECTED);
                    return;
                }

                Log.i(TAG, "onChangeConnectedScanner() selectAndPreloadIfHasNot return " + error);
                if (error == ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue()) {
                    // 失敗した原因が他クライアントの使用中
                    mScanner.setStatus(ScannerButton.Status.STATE_USED);
                } else {
                    mScanner.setStatus(ScannerButton.Status.STATE_DISCONNECTED);
                }
                activity.triggerOnChangeConnectedScanner();
                return;
            }
        }

        // 選択中スキャナーに接続していない
        mScanner.setStatus(ScannerButton.Status.STATE_DISCONNECTED);
    }

    @Override
    public void onPreLoaded(int errorCode, ScannerInfo info) {
        Log.d(TAG, "onPreLoaded()");

        // Only the used-by-another code changes the button; other preload results are ignored
        // here.
        if (errorCode == ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue()) {
            mScanner.setStatus(ScannerButton.Status.STATE_USED);
        }
    }

    @Override
    public void onReadImage(String imagePath) {
        Log.w(TAG, "onReadImage()");
    }

    @Override
    public void onFinishScan(int errorCode) {
        Log.w(TAG, "onFinishScan()");
    }

    public boolean enabledScanButton() {
        // True whenever a scanner is selected, connected or not; in this class only a null scanner
        // in setSelectedScanner sets STATE_NONE.
        return (mScanner.getStatus() != ScannerButton.Status.STATE_NONE);
    }

    public void addJobToAutoScan(JobSettingInfo info) {
        // Adds the job on the auto-scan page, saves the whole job list through the activity, then
        // shows that page.
        TopAutoScanFragment fragment = (TopAutoScanFragment)mAdapter.instantiateItem(mViewPager, 0);
        if (fragment != null) {
            fragment.addJob(info);
            ((MainActivity) getActivity()).saveAutoScanJobs(fragment.getJobs());

            mViewPager.setCurrentItem(0);
        }
    }

    public void saveJobToAutoScan(JobSettingInfo info, int position) {
        // Same flow as addJobToAutoScan, but it replaces the job at position instead of appending.
        TopAutoScanFragment fragment = (TopAutoScanFragment)mAdapter.instantiateItem(mViewPager, 0);
        if (fragment != null) {
            fragment.saveJob(info, position);
            ((MainActivity) getActivity()).saveAutoScanJobs(fragment.getJobs());

            mViewPager.setCurrentItem(0);
        }
    }

    public JobSettingInfo getJobItem(int index) {
        JobSettingInfo ret = null;

        // Returns null when page 0 cannot be obtained.
        TopAutoScanFragment fragment = (TopAutoScanFragment)mAdapter.instantiateItem(mViewPager, 0);
        if (fragment != null) {
            ret = fragment.getJobItem(index);
        }

        return ret;
    }

    public List<JobSettingInfo> getJobs() {
        List<JobSettingInfo> ret = null;

        TopAutoScanFragment fragment = (TopAutoScanFragment)mAdapter.instantiateItem(mViewPager, 0);
        if (fragment != null) {
            ret = fragment.getJobs();
        }

        return ret;
    }

    // 選択中のスキャナーを設定する
    private void setSelectedScanner(ScannerInfo scanner) {
        if (scanner == null) {
            // Clears the tag too, so onChangeConnectedScanner finds no scanner to select.
            mScanner.setTag(null);
            mScanner.setStatus(ScannerButton.Status.STATE_NONE);
        } else {
            // Wi-Fi details, when present, follow the product name on the button text.
            String wifiInfo = ScannerInfoEx.getWifiInfo(scanner);
            if (wifiInfo != null) {
                mScanner.setText(scanner.getProductName() + " " + wifiInfo);
            } else {
                mScanner.setText(scanner.getProductName());
            }
            mScanner.setTag(scanner);
            // A newly set scanner starts as disconnected until onChangeConnectedScanner finds it
            // among the connected devices.
            mScanner.setStatus(ScannerButton.Status.STATE_DISCONNECTED);
        }
    }

    // 選択中のスキャナーを取得する
    private ScannerInfo getSelectedScanner() {
        if (mScanner == null) {
            return null;
        }
        return (ScannerInfo)mScanner.getTag();
    }

    private void updateViewsDependOnPage(int position) {

        // タイトル名を更新する
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // The action bar title comes from the pager adapter's page title for the shown position.
        CharSequence title = mViewPager.getAdapter().getPageTitle(position);
        activity.getSupportActionBar().setTitle(title);

        // カスタムスキャンのページに切り替わった場合にはアクションモードを終了する
        if (position == 1) {
            finishActionMode();
        }
    }

    private void finishActionMode() {
        Object object = mAdapter.instantiateItem(mViewPager, 0);
        // The type check guards against instantiateItem returning something other than the
        // auto-scan page.
        if (object instanceof TopAutoScanFragment) {
            ((TopAutoScanFragment)object).finishActionMode();
        }
    }

    private int loadTopPageId() {
        String prefKey = getString(R.string.pref_key);
        String keyTopPageId = getString(R.string.pref_key_top_page_id);
        SharedPreferences preferences = getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // Defaults to page 0, the auto-scan page, when nothing has been saved.
        return preferences.getInt(keyTopPageId, 0);
    }

    private void saveTopPageId(int pageId) {
        String prefKey = getString(R.string.pref_key);
        String keyTopPageId = getString(R.string.pref_key_top_page_id);
        SharedPreferences preferences = getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // commit writes synchronously, so the page index is stored before onPause returns.
        preferences.edit().putInt(keyTopPageId, pageId).commit();
    }
}
