/*
 * Shows the scanned pages of a session and runs the scans that add to them. The pages appear in
 * one of two child fragments, a pager or a thumbnail grid, which are swapped in the same frame. A
 * scan goes through the activity's driver, or through a WebApiClient for scanners with no product
 * id; that client's callbacks are posted to the main thread. Pages live in mPages, which is saved
 * through the activity after each change and on pause. loadPages rebuilds mPages from the
 * activity's saved page info plus the image files in the scanned directory. The progress, cancel,
 * error and back-confirm dialogs are child fragments, found again by tag after recreation.
 */
package jp.co.garmevia.cotm.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.driver.DriverClientActivity;
import jp.co.garmevia.cotm.driver.ProductList;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.FileEx;
import jp.co.garmevia.cotm.util.ImageLoader;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.webapi.WebApiClient;
import jp.co.garmevia.cotm.widget.ConfirmDialog;
import jp.co.garmevia.cotm.widget.CustomProgressDialog;
import jp.co.garmevia.cotm.widget.FooterView;

public class ViewerFragment extends Fragment implements MainActivity.ActivityClientListener, DriverClientActivity.DriverClientListener {
    private static final String TAG = ViewerFragment.class.getSimpleName();

    private static final String TAG_DIALOG_SCANNING = "scanning";
    private static final String TAG_DIALOG_CANCELING = "canceling";
    private static final String TAG_DIALOG_CONFIRM = "confirm";
    private static final String TAG_DIALOG_ERROR = "error";
    private static final String TAG_ARGS_JOB = ViewerFragment.class.getName() + ".TAG_ARGS_JOB";
    private static final String TAG_FRAGMENT_PAGER = ViewerFragment.class.getName() + ".TAG_FRAGMENT_PAGER";
    private static final String TAG_FRAGMENT_THUMBNAIL = ViewerFragment.class.getName() + ".TAG_FRAGMENT_THUMBNAIL";

    Handler guiThreadHandler;
    private boolean mTablet = false;
    private ImageLoader mPagerImageLoader = null;
    private ImageLoader mThumbnailImageLoader = null;
    /**
     * loadPages replaces this instance on every resume rather than editing it, and the children
     * receive the current instance through updatePages.
     */
    private PageInfo mPages = new PageInfo();
    /**
     * A null job means the viewer opened without one: no scan starts by itself and the scan footer
     * is hidden.
     */
    private JobSettingInfo mJob = null;
    /**
     * When non-null, output starts by itself after a scan that ends with NOPAPER.
     */
    private Intent mOutput = null;
    private FooterView mScanFooter;
    private FooterView mMiscFooter;
    /**
     * Each web-API startScan creates a new one; the field stays null until the first such scan.
     */
    private WebApiClient mWebApiClient = null;
    /**
     * True from onSaveInstanceState until the next onCreate, onResume or web-API startScan. While
     * true, web-API finish callbacks are dropped, and onResume catches up by checking isScanning
     * and reloading the pages.
     */
    private boolean mBackground = false;

    /**
     * Holds the pager or thumbnail child now in the frame, or null if neither is found after
     * recreation. Footer rotate and delete clicks and updatePages do nothing while it is null.
     */
    private ViewerFragmentCallback mCurrentFragment = null;

    /**
     * The job is optional, but an arguments bundle is always set, so onCreate can call
     * getArguments() and read a null job.
     */
    public static ViewerFragment newInstance(JobSettingInfo job) {
        ViewerFragment fragment = new ViewerFragment();

        // Set arguments
        Bundle args = new Bundle();
        if (job != null)
            args.putParcelable(ViewerFragment.TAG_ARGS_JOB, job);
        fragment.setArguments(args);

        return fragment;
    }

    public ImageLoader getPagerImageLoader() {
        return mPagerImageLoader;
    }

    public ImageLoader getThumbnailImageLoader() {
        return mThumbnailImageLoader;
    }

    /**
     * Rotates each listed index in turn and saves the result through the activity at once. It
     * returns mPages itself, the same instance the fragment keeps.
     */
    public PageInfo rotatePages(List<Integer> pos) {
        for (Integer p : pos) {
            mPages.rotate(p);
        }
        ((MainActivity) getActivity()).savePageInfo(mPages);

        return mPages;
    }

    /**
     * Sorts the caller's list in place. A page whose file cannot be deleted is only logged and is
     * still removed from the list. Example: for [1, 3], index 3 is removed first, so index 1 still
     * names the same page. In ascending order, removing 1 first would shift the page meant by 3
     * down to index 2.
     */
    public PageInfo deletePages(List<Integer> pos) {
        // Sorting indexes by descending in order to avoid page index change by page delete
        Collections.sort(pos, Collections.reverseOrder());

        // Remove page files and remove page info from list
        for (Integer p : pos) {
            File imgFile = new File(mPages.getPath(p));
            if (!imgFile.delete())
                Log.e(TAG, "deletePages() cannot delete : " + mPages.getPath(p));
            mPages.remove(p);
        }
        ((MainActivity) getActivity()).savePageInfo(mPages);

        return mPages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance always sets an arguments bundle, so getArguments() is non-null here; the job
        // and its output may each be null.
        mJob = getArguments().getParcelable(ViewerFragment.TAG_ARGS_JOB);
        mOutput = mJob == null ? null : mJob.getOutput();

        // The pager and the thumbnails get separate loaders with their own named caches of 10 *
        // 1024 * 1024 each. Both are flushed on pause and closed on destroy.
        mPagerImageLoader = new ImageLoader(getActivity());
        mPagerImageLoader.setCache(getActivity(), "pager", 10 * 1024 * 1024);
        mThumbnailImageLoader = new ImageLoader(getActivity());
        mThumbnailImageLoader.setCache(getActivity(), "thumbnail", 10 * 1024 * 1024);

        mBackground = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final MainActivity main = (MainActivity) getActivity();
        // A null productPID selects the web-API path and a non-null one the driver path. The
        // scanning dialog is shown up front only on the driver path; on the web-API path it
        // appears when the client reports progress 0.
        ScannerInfo scanner = main.loadSelectedScanner();
        final Integer productPID = ProductList.getScannerProductId(scanner.getProductName());

        mTablet = getResources().getBoolean(R.bool.config_isTablet);

        // Setup footer
        mScanFooter = (FooterView) view.findViewById(R.id.scanView);
        mScanFooter.setOnClickListener(new FooterView.OnClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onCenterClick() {
                if (productPID != null) {
                    showScanningDialog();
                }
                // Stays disabled until onFinishScan, or until onResume finds the scan no longer
                // running. A scan that fails to start enables it again at once.
                mScanFooter.setEnabled(false);
                int error = startScan(main.getScannedDirectory());
                if (ErrorCode.isError(error)) {
                    mScanFooter.setEnabled(true);
                    showErrorDialog(error);
                }
            }

            @Override
            public void onRightClick() {
            }
        });
        mMiscFooter = (FooterView) view.findViewById(R.id.footerView);
        // Left rotates and right deletes the selected pages of the current child; center hands all
        // pages to the output screen.
        mMiscFooter.setOnClickListener(new FooterView.OnClickListener() {
            @Override
            public void onLeftClick() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.rotatePages();
                }
            }

            @Override
            public void onCenterClick() {
                ((MainActivity) getActivity()).transitToOutputFragmentForExecution(mTablet, mPages);
            }

            @Override
            public void onRightClick() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.deletePages();
                }
            }
        });
        if (mJob != null) {
            // A scan starts by itself only on a first creation with a job and no pages held, so
            // recreating the fragment does not start a second scan.
            if (savedInstanceState == null && mPages.size() == 0) {
                if (productPID != null) {
                    showScanningDialog();
                }
                int error = startScan(main.getScannedDirectory());
                if (ErrorCode.isError(error)) {
                    showErrorDialog(error);
                }
            }
        } else {
            // Without a job there is no scan setting to use, so the scan footer is taken out of
            // the layout.
            mScanFooter.setVisibility(View.GONE);
        }

        // On first launch, show the thumbnail view if no page was selected last time, otherwise the pager
        if (savedInstanceState == null) {
            // loadSelectedId returns 0 when nothing is stored, so the thumbnail view opens only
            // for a stored negative id.
            int id = loadSelectedId();
            if (id < 0) {
                transitToThumbFragment(0);
            } else {
                transitToPagerFragment(id);
            }
        } else {
            // After recreation, the fragment manager brings back the child fragment and the
            // dialogs. Only the field reference and the listeners must be set again here.
            mCurrentFragment = findRemainViewerFragment();
            loadPages();

            // Restored dialogs get fresh listeners that are bound to this instance.
            ConfirmDialog prevOne = (ConfirmDialog) getChildFragmentManager().findFragmentByTag(TAG_DIALOG_ERROR);
            if (prevOne != null) {
                prepareErrorDialog(prevOne);
            }

            prevOne = (ConfirmDialog) getChildFragmentManager().findFragmentByTag(TAG_DIALOG_CONFIRM);
            if (prevOne != null) {
                prepareConfirmDialog(prevOne);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared here so that web-API finish callbacks arriving while the fragment is visible are
        // handled again.
        mBackground = false;

        // Attach driver client listener
        MainActivity activity = (MainActivity) getActivity();
        // Activity scan and page callbacks reach this fragment only between onResume and onPause.
        activity.setDriverClientListener(this);
        activity.setActivityClientListener(this);

        String scannerName = activity.loadSelectedScanner().getProductName();
        Integer productPID = ProductList.getScannerProductId(scannerName);
        // A finish that came while paused, or after state was saved, was not applied. So the
        // dialogs and the scan footer are matched to the scanner's current state here.
        if (productPID == null) {
            if (mWebApiClient != null) {
                // If scanning has been already finished, hide Scanning dialog
                if (!mWebApiClient.isScanning()) {
                    dismissScanningDialog();
                    mScanFooter.setEnabled(true);
                }

                // If cancel has been already finished, hide Cancel dialog
                if (!mWebApiClient.isCanceling()) {
                    dismissCancelDialog();
                }
            }
        } else {
            // If scanning has been already finished, hide Scanning dialog
            if (!activity.isScanning()) {
                dismissScanningDialog();
                mScanFooter.setEnabled(true);
            }

            // If cancel has been already finished, hide Cancel dialog
            if (!activity.isCanceling()) {
                dismissCancelDialog();
            }
        }

        // Reloads from the activity's saved page info and the scanned directory, which picks up
        // images written while paused and selects the stored page.
        loadPages();
    }

    @Override
    public void onPause() {
        // Detach driver client listener
        MainActivity activity = (MainActivity) getActivity();
        // Clearing the listeners stops activity callbacks until the next onResume.
        activity.setDriverClientListener(null);
        activity.setActivityClientListener(null);

        // save pageinfo to cache
        activity.savePageInfo(mPages);

        super.onPause();
        // The caches are flushed on every pause but closed only in onDestroy, so they stay in use
        // across pause and resume.
        mPagerImageLoader.flushCache();
        mThumbnailImageLoader.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPagerImageLoader.closeCache();
        mThumbnailImageLoader.closeCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // After this point, finish callbacks are skipped, since they would show dialogs and commit
        // fragments; onResume reconciles the state instead.
        mBackground = true;
    }

    /**
     * Returns true to consume a back press. The thumbnail child first gets the chance to use it to
     * clear its selection; after that, any unexported page raises the confirm dialog. Returning
     * false lets the back stack pop.
     */
    @Override
    public boolean onPopFragment() {
        // If thumbnail is selecting, release selection and update view
        if (mCurrentFragment instanceof ViewerThumbFragment) {
            ViewerThumbFragment thumb = (ViewerThumbFragment) mCurrentFragment;
            if (thumb.onPopFragment()) {
                return true;
            }
        }

        // If not exported images exist, confirm before popping ViewFragment
        if (!mPages.isAllPageExported()) {
            showConfirmDialog();
            return true;
        }

        return false;
    }

    @Override
    public void onReadImage(String path) {
        // Each page read on the driver path is appended and made current as the last index; for
        // example, the fifth page read selects index 4.
        PageInfo.Page p = new PageInfo.Page(path);
        mPages.put(p);
        updatePages(mPages, mPages.size() - 1);
    }

    @Override
    public void onFinishScan(int error) {
        // Re-enabled first, so scanning can be started again whatever dialog follows.
        mScanFooter.setEnabled(true);

        // Sort adding list in filename order
        String[] scans = FileEx.listImageFullPaths(((MainActivity) getActivity()).getScannedDirectory());
        // String.compareTo orders paths character by character, so scan10.jpg sorts before
        // scan2.jpg; only names of equal width sort in numeric order.
        Arrays.sort(scans, new Comparator<String>() {
            @Override
            public int compare(String p1, String p2) {
                return p1.compareTo(p2);
            }
        });

        // Put pages on memory
        for (String path : scans) {
            PageInfo.Page p = new PageInfo.Page(path);
            mPages.put(p);
        }

        // Save pages info
        updatePages(mPages, mPages.size() - 1);
        ((MainActivity) getActivity()).savePageInfo(mPages);

        // NOPAPER is treated as the normal end of a scan. Any other code opens the error dialog,
        // which also dismisses the scanning and cancel dialogs.
        if (error != ErrorCode.NOPAPER.intValue()) {
            // In case of error
            showErrorDialog(error);
        } else {
            // In case of successful end
            dismissScanningDialog();

            // Start output if the job has an output setting
            if (mOutput != null) {
                ((MainActivity) getActivity()).startOutputProgressActivity(mOutput, mPages);
            }
        }
    }

    @Override
    public void onChangeConnectedScanner(ScannerInfo[] scanners) {

    }

    @Override
    public void onPreLoaded(int id, ScannerInfo scanner) {

    }

    private void showScanningDialog() {
        CustomProgressDialog newFragment;
        // A driver FeedMode* value of "Single" selects the waiting-for-paper message. Any other
        // value, null included, gives the plain waiting message.
        if ("Single".equals(((DriverClientActivity)getActivity()).getParam("FeedMode*"))) {
            newFragment = CustomProgressDialog.newInstance(R.string.viewer_dialog_scan, R.string.viewer_dialog_waiting_paper, android.R.string.cancel);
        } else {
            newFragment = CustomProgressDialog.newInstance(R.string.viewer_dialog_scan, R.string.viewer_dialog_waiting, android.R.string.cancel);
        }
        // The dialog's cancel button leads to showCancelDialog, which also dismisses this dialog.
        newFragment.setOnCancelClickListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showCancelDialog();
            }
        });
        // Shown at once, so that a start that fails, or a finish that follows right away, finds it
        // to dismiss.
        newFragment.showNow(getChildFragmentManager(), TAG_DIALOG_SCANNING);
        // Keeps the screen on while scanning; dismissScanningDialog clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showCancelDialog() {
        ScannerInfo selectedScanner = ((MainActivity)getActivity()).loadSelectedScanner();
        String selectedScannerName = selectedScanner.getProductName();
        Integer productPID = ProductList.getScannerProductId(selectedScannerName);
        // The web-API path cancels both the activity and the client and shows no canceling dialog.
        // The driver path shows one, which onResume or showErrorDialog dismisses once canceling
        // has ended.
        if (productPID == null) {
            ((MainActivity)getActivity()).cancel();
            if (mWebApiClient != null) {
                mWebApiClient.cancel();
            }
        } else {
            CustomProgressDialog newFragment = CustomProgressDialog.newInstance(0, R.string.viewer_dialog_canceling, 0);
            newFragment.show(getChildFragmentManager(), TAG_DIALOG_CANCELING);

            ((MainActivity)getActivity()).cancel();
        }
        dismissScanningDialog();
    }

    public void showErrorDialog(int errorCode) {
        // Two fallbacks apply. An empty message becomes the generic soft-error text, and code
        // -99999 always uses the download message, whatever the lookup returned.
        String message = ((MainActivity) getActivity()).getErrorMessage(errorCode);

        if (message.length() == 0) {
            // Fall back to the generic error message
            message = getResources().getString(R.string.error_softerror);
        }

        if (errorCode == -99999) {
            message = getResources().getString(R.string.ErrorDownload);
        }
        showErrorDialog(message);

        // Any error ends both progress dialogs, including the one shown for a scan that failed to
        // start.
        dismissScanningDialog();
        dismissCancelDialog();
    }

    private void showErrorDialog(String message) {
        ConfirmDialog newFragment = ConfirmDialog.newInstance(getResources(), null, message, android.R.string.ok, 0);
        prepareErrorDialog(newFragment);
        newFragment.show(getChildFragmentManager(), TAG_DIALOG_ERROR);
    }

    private void prepareErrorDialog(ConfirmDialog dialog) {
        dialog.setOnConfirmResultListener(new ConfirmDialog.OnConfirmResultListener() {

            @Override
            public void onResult(boolean isPositive) {
                // if any image can't appear, return last fragment(Top or Job)
                if (mPages.size() == 0) {
                    // Pops from the manager that holds this fragment, not from the child manager.
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    private void showConfirmDialog() {
        ConfirmDialog newFragment = ConfirmDialog.newInstance(getResources(), 0, R.string.viewer_dialog_back_confirm_message, R.string.viewer_dialog_back_confirm_detail, android.R.string.ok, android.R.string.cancel);
        prepareConfirmDialog(newFragment);
        newFragment.show(getChildFragmentManager(), TAG_DIALOG_CONFIRM);
    }

    private void prepareConfirmDialog(ConfirmDialog dialog) {
        dialog.setOnConfirmResultListener(new ConfirmDialog.OnConfirmResultListener() {
            @Override
            public void onResult(boolean isPositive) {
                if (isPositive) {
                    // Every page is marked exported before popping, so onPopFragment does not ask
                    // again about the same pages.
                    for (int i = 0; i < mPages.size(); ++i) {
                        mPages.setExported(i);
                    }
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    private void dismissScanningDialog() {
        // The keep-screen-on flag is cleared even when no scanning dialog is found.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DialogFragment prev = (DialogFragment) getChildFragmentManager().findFragmentByTag(TAG_DIALOG_SCANNING);
        if (prev != null) {
            prev.dismiss();
        }
    }

    private void dismissCancelDialog() {
        DialogFragment prev = (DialogFragment) getChildFragmentManager().findFragmentByTag(TAG_DIALOG_CANCELING);
        if (prev != null) {
            prev.dismiss();
        }
    }

    public void transitToPagerFragment(int selectedId) {
        ViewerPagerFragment newFragment = ViewerPagerFragment.newInstance();
        // commit() only schedules the swap, while mCurrentFragment and updatePages take effect at
        // once.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_viewer, newFragment, TAG_FRAGMENT_PAGER)
                .commit();

        mCurrentFragment = newFragment;
        updatePages(mPages, selectedId);
        setFooterModeVisibleAll();
    }

    public void transitToThumbFragment(int selectedId) {
        // Change the fragment with smooth zoom
        ViewerThumbFragment newFragment = ViewerThumbFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, R.anim.zoom_out)
                .replace(R.id.frame_viewer, newFragment, TAG_FRAGMENT_THUMBNAIL)
                .commit();

        mCurrentFragment = newFragment;
        updatePages(mPages, selectedId);
        // The thumbnail view opens with both footers in their non-action-mode layout.
        setFooterModeActionModeEnabled(false);
    }

    private ViewerFragmentCallback findRemainViewerFragment() {
        // The pager tag is checked first, so the pager wins if both tags are present. Each branch
        // also restores the footer layout of its view.
        android.support.v4.app.Fragment remainPagerFragment = getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT_PAGER);
        if (remainPagerFragment != null) {
            setFooterModeVisibleAll();
            return (ViewerFragmentCallback) remainPagerFragment;
        } else {
            android.support.v4.app.Fragment remainThumbFragment = getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT_THUMBNAIL);
            if (remainThumbFragment != null) {
                setFooterModeActionModeEnabled(false);
                return (ViewerFragmentCallback) remainThumbFragment;
            }
        }

        Log.e(TAG, "findRemainViewerFragment() no fragment found");
        return null;
    }

    private void loadPages() {
        MainActivity activity = (MainActivity)getActivity();

        // Get pages (include pages by pageinfo cache)
        mPages = activity.loadPageInfo();

        // Sort adding list in filename order
        String[] scans = FileEx.listImageFullPaths(activity.getScannedDirectory());
        Arrays.sort(scans, new Comparator<String>() {
            @Override
            public int compare(String p1, String p2) {
                return p1.compareTo(p2);
            }
        });

        // Put pages on memory
        for (String path : scans) {
            PageInfo.Page pp = new PageInfo.Page(path);
            mPages.put(pp);
        }

        // Passes on the stored selection; a negative stored id falls back to 0.
        int id = loadSelectedId();
        if (id < 0) {
            updatePages(mPages, 0);
        } else {
            updatePages(mPages, id);
        }
    }

    private void updatePages(PageInfo pages, int selectContent) {
        if (mCurrentFragment != null) {
            mCurrentFragment.updatePages(pages, selectContent);
        }
    }

    private void setFooterModeVisibleAll() {
        // Tablets hide the second and third buttons of the misc footer, while phones show them.
        int grayOut = mTablet ? View.INVISIBLE: View.VISIBLE;

        // scanView
        mScanFooter.setButtonVisibilities(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);

        // footerView
        mMiscFooter.setButtonVisibilities(View.VISIBLE, grayOut, grayOut);
        mMiscFooter.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.actionbar_background));
    }

    public void setFooterModeActionModeEnabled(boolean isActionModePager) {
        int grayOut = mTablet ? View.INVISIBLE: View.VISIBLE;

        // Pager action mode hides every scan-footer button and the first misc button; on phones
        // the misc footer also takes the contextual background.
        if (isActionModePager) {
            // scanView
            mScanFooter.setButtonVisibilities(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);

            // footerView
            mMiscFooter.setButtonVisibilities(View.INVISIBLE, grayOut, grayOut);
            if (!mTablet) {
                mMiscFooter.setBackgroundResource(R.drawable.actionbar_contextual_bottom);
            }
        } else {
            // scanView
            mScanFooter.setButtonVisibilities(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);

            // footerView
            mMiscFooter.setButtonVisibilities(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
            mMiscFooter.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.actionbar_background));
        }
    }

    // Connect each scanner and driver
    private int startScan(final File destDirectory) {
        MainActivity activity = (MainActivity) getActivity();

        // Check output directory
        File outputDirectory = FileEx.createDirectoryIfNotExists(destDirectory);
        // A directory that cannot be created is reported as NOSDCARD before any scanner is
        // touched.
        if (outputDirectory == null)
            return ErrorCode.NOSDCARD.intValue();

        ScanSettingInfo scanSetting = null;
        if (mJob != null) {
            scanSetting = mJob.getSetting();
        }
        ScannerInfo scanner = activity.loadSelectedScanner();
        String scannerName = scanner.getProductName();
        Integer productPID = ProductList.getScannerProductId(scannerName);
        if (productPID == null) {
            // Scanners without a product id are driven through the web API
            mWebApiClient = new WebApiClient(activity, scanner, scanSetting, mOutput, destDirectory.getAbsolutePath());
            mWebApiClient.setListener(createListener());
            // Success is returned as soon as the client starts; pages and the finish then arrive
            // through the listener.
            mWebApiClient.executeScan();
            // Cleared so that the finish callback of this scan is handled.
            mBackground = false;
        } else {
            // On the driver path, a start error is returned for the caller to show. Pages and the
            // finish arrive later through onReadImage and onFinishScan.
            int error = activity.scan(destDirectory.getAbsolutePath(), scanSetting);
            if (ErrorCode.isError(error)) {
                Log.w(TAG, "StartScanTask#doInBackground() scan return " + error);
                return error;
            }
        }

        return ErrorCode.SUCCESS.intValue();
    }

    private int loadSelectedId() {
        String prefKey = getString(R.string.pref_key);
        String prefKeySelectedPage = getString(R.string.pref_key_view_selected_page);
        SharedPreferences pref = getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // Returns 0 when no page was stored.
        return pref.getInt(prefKeySelectedPage, 0);
    }

    /**
     * Children found by tag are cast to this type, so both the pager and the thumbnail fragments
     * must implement it.
     */
    public interface ViewerFragmentCallback {
        void updatePages(PageInfo pages, int selectContent);
        void rotatePages();
        void deletePages();
    }

    /**
     * Each callback is posted to a main-looper handler, so every PageInfo and UI change runs on the
     * main thread, in the order the client reported it.
     */
    private WebApiClient.ScanListener createListener() {
        final Handler handler = new Handler(Looper.getMainLooper());

        return new WebApiClient.ScanListener() {
            @Override
            public void onProgress(final int progress){
                handler.post(new Runnable(){
                    public void run() {
                        // Only a progress value of 0 opens the scanning dialog; any other value is
                        // ignored.
                        if(progress == 0) {
                            showScanningDialog();
                        }
                    }
                });
            }

            @Override
            public void onReadImage2(final String scannedImagePath){
                handler.post(new Runnable(){
                    public void run() {
                        // Pages are added here without refreshing the child view; the view is
                        // refreshed in onFinishScan, or by loadPages on the next resume.
                        PageInfo.Page pp = new PageInfo.Page(scannedImagePath);
                        mPages.put(pp);
                    }
                });
            }

            @Override
            public void onFinishScan2(final int errorCode) {
                handler.post(new Runnable(){
                    public void run() {
                        // Skipped after onSaveInstanceState; onResume then dismisses the dialog
                        // and reloads the pages instead.
                        if (!mBackground) {
                            onFinishScan(errorCode);
                        }
                    }
                });
            }
        };
    }
}
