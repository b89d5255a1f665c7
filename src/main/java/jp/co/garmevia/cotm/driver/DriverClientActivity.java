/*
 * Base activity that passes scanner-driver calls to the DriverController shared through
 * DriverClientApplication, and passes stored settings to and from DriverPreference. onCreate
 * computes a lock id from the calling package, or from this package, and connects the controller;
 * most driver calls carry that id. Between onResumeFragments and onPause, a controller listener
 * reposts each driver event onto the UI thread for the subclass's DriverClientListener. onDestroy
 * releases the controller unless the activity is being recreated for a configuration change. Page
 * info is cached in a fixed file under the cache directory, and static helpers let code without an
 * activity use it.
 */
package jp.co.garmevia.cotm.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.List;

import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.data.ScannableSettingInfo;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.FileEx;
import jp.co.garmevia.cotm.util.Log;

public class DriverClientActivity extends AppCompatActivity {

    private static final String TAG = "DriverClientActivity";

    /**
     * Assigned in onCreate, and every driver and preference method dereferences it, so none of
     * them may be called before onCreate.
     */
    private DriverClientApplication mApplication;

    /**
     * Set only in onRetainCustomNonConfigurationInstance and read only on pre-Honeycomb devices,
     * where the platform's isChangingConfigurations is unavailable.
     */
    private boolean isConfigChange = false;

    /**
     * May be null; each relayed event checks it on the UI thread, so events that arrive with no
     * listener are dropped.
     */
    private DriverClientListener mListener;

    /**
     * Stays 0 until onCreate replaces it with a package-name hash; it is then passed to
     * connectDriverController and to every controller call that takes a lock id.
     */
    private int mLockId = 0;

    /**
     * While the activity is resumed, each callback runs on the UI thread with the values the
     * controller reported.
     */
    public interface DriverClientListener {
        void onReadImage(final String scannedImagePath);

        void onChangeConnectedScanner(final ScannerInfo[] scanners);

        void onFinishScan(final int errCd);

        void onPreLoaded(final int errCd, final ScannerInfo scannerInfo);
    }

    public void setDriverClientListener(DriverClientListener listener) {
        mListener = listener;
    }

    public ScannerInfo[] getLastConnectedScanners() {
        return mApplication.getDriverController().getLastConnectedScanners();
    }

    public ScannableSettingInfo getScannableSettingList() {
        return mApplication.getDriverController().getScannableSettingList();
    }

    public void triggerOnChangeConnectedScanner() {
        mApplication.getDriverController().triggerOnChangeConnectedScanner();
    }

    public int select( final ScannerInfo scanner ) {
        return mApplication.getDriverController().select(scanner, mLockId);
    }

    public int preloadIfHasNot()
    {
        return mApplication.getDriverController().preloadIfHasNot(mLockId);
    }

    /**
     * スキャナの選択を解除する.
     */
    public int reserveUnSelectScanner()
    {
        return mApplication.getDriverController().reserveUnSelectScanner(mLockId);
    }

    public int resetShading() {
        return mApplication.getDriverController().resetShading(mLockId);
    }

    public int unloadIfLoaded() {
        return mApplication.getDriverController().unloadIfLoaded(mLockId);
    }

    /**
     * Passes a null scan setting, so how that case is handled is left to the controller.
     */
    public int scan(final String filePath) {
        return mApplication.getDriverController().scan(filePath, null, mLockId);
    }

    public int scan( final String filePath, final ScanSettingInfo scanSetting ) {
        return mApplication.getDriverController().scan(filePath, scanSetting, mLockId);
    }

    public int cancel() {
        return mApplication.getDriverController().cancel(mLockId);
    }

    public boolean isScanning()
    {
        return mApplication.getDriverController().isScanning();
    }

    public boolean isCanceling() {
        return mApplication.getDriverController().isCanceling();
    }

    public String getParam( String key ) {
        return mApplication.getDriverController().getParam(key);
    }

    public String getErrorMessage(int errCd) {
        return mApplication.getDriverController().getErrorMessage(errCd);
    }

    /**
     * getPackageName() equals the package DriverPreference compares against, so this reads the
     * main pref_key file, not a per-package file; it returns null when no product name was saved.
     */
    public ScannerInfo loadSelectedScanner() {
        DriverPreference pref = mApplication.getDriverPreferences();
        return pref.loadSelectedScanner(getPackageName());
    }

    /**
     * The scanner must be non-null, because DriverPreference reads each of its fields before a
     * blocking commit.
     */
    public void saveSelectedScanner(ScannerInfo scanner) {
        DriverPreference pref = mApplication.getDriverPreferences();
        pref.saveSelectedScanner(getPackageName(), scanner);
    }

    /**
     * The first entry of the returned list is always the built-in add-job placeholder, not a
     * stored job.
     */
    public List<JobSettingInfo> loadAutoScanJobs() {
        DriverPreference pref = mApplication.getDriverPreferences();
        return pref.loadAutoScanJobs();
    }

    public void saveAutoScanJobs(List<JobSettingInfo> jobs) {
        DriverPreference pref = mApplication.getDriverPreferences();
        pref.saveAutoScanJobs(jobs);
    }

    public ScanSettingInfo loadCustomScanJobScanSetting() {
        DriverPreference pref = mApplication.getDriverPreferences();
        return pref.loadCustomScanJobScanSetting();
    }

    public void saveCustomScanJobScanSetting(ScanSettingInfo scanSetting) {
        DriverPreference pref = mApplication.getDriverPreferences();
        pref.saveCustomScanJobScanSetting(scanSetting);
    }

    /**
     * Returns null unless the custom-job output flag was saved as true and a parsable intent URI
     * is stored.
     */
    public Intent loadCustomScanJobOutput() {
        DriverPreference pref = mApplication.getDriverPreferences();
        return pref.loadCustomScanJobOutput();
    }

    /**
     * Same rule as loadCustomScanJobOutput, but for the favorite job's keys.
     */
    public Intent loadScanJobOutput()
    {
        return mApplication.getDriverPreferences().loadScanJobOutput();
    }

    public void saveCustomScanJobOutputEnabled(boolean enable) {
        DriverPreference pref = mApplication.getDriverPreferences();
        pref.saveCustomScanJobOutputEnabled(enable);
    }

    public void saveCustomScanJobOutput(Intent output) {
        DriverPreference pref = mApplication.getDriverPreferences();
        pref.saveCustomScanJobOutput(output);
    }

    public void saveScanJobOutputEnabled(boolean enable) {
        DriverPreference pref = mApplication.getDriverPreferences();
        pref.saveScanJobOutputEnabled(enable);
    }
    
    public void saveScanJobOutput(Intent output) {
        DriverPreference pref = mApplication.getDriverPreferences();
        pref.saveScanJobOutput(output);
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage; the returned
     * "app" subdirectory, for example <files>/app, is not created here. Returns null only when
     * neither base directory is available.
     */
    public File getScannedDirectory() {
        File baseDir = getExternalFilesDir(null);
        if( baseDir == null ) {
            baseDir = getFilesDir();
            if( baseDir == null ) {
                return null;
            }
        }
        return new File( baseDir, PATH_SAVE_DIR_NAME );
    }

    private static final String PATH_PAGE_INFO_DIR_NAME = "pages";
    private static final String PATH_PAGE_INFO_FILE_NAME = "info";

    private static final String PATH_SAVE_DIR_NAME = "app";

    /**
     * Static so it works from a Context-less caller; returns true only when ErrorCode.isSuccess
     * accepts the controller's result code.
     */
    public static boolean createPdf( DriverClientApplication app, String pdfPath, String[] jpegPath, int[] pageOrientation )
    {
        int rc = app.getDriverController().createPdf( pdfPath, jpegPath, pageOrientation );
        return ErrorCode.isSuccess(rc);
    }

    /**
     * Same pattern as createPdf: the controller's code is reduced to a success flag.
     */
    public static boolean rotateJpg( DriverClientApplication app, String srcFile, String destFile, int degree )
    {
        int rc = app.getDriverController().rotateJpg( srcFile, destFile, degree );
        return ErrorCode.isSuccess(rc);
    }

    /**
     * Prefers the external cache and falls back to the internal cache, giving <cache>/pages; it
     * does not create the directory, and it returns null only when neither cache is available.
     */
    public static File getPageInfoDir(Context context)
    {
        File extCacheDir = context.getExternalCacheDir();
        if( extCacheDir == null ){
            extCacheDir = context.getCacheDir();
            if( extCacheDir == null ){
                return null;
            }
        }
        return new File( extCacheDir, PATH_PAGE_INFO_DIR_NAME );
    }

    /**
     * Creates the pages directory before writing <cache>/pages/info; any failure is logged and the
     * method returns without throwing.
     */
    public static void savePageInfo(Context context, PageInfo pageInfo) {
        File cacheDir = FileEx.createDirectoryIfNotExists(getPageInfoDir(context));
        if (cacheDir == null) {
            Log.w(TAG, "savePageInfo() cache dir cannot created");
            return;
        }

        File cacheFile = getPageInfoFile(context);
        if (cacheFile == null) {
            Log.w(TAG, "savePageInfo() cache file cannot created");
            return;
        }

        PageInfo.savePageInfo(pageInfo, cacheFile);
    }

    /**
     * Builds the path <cache>/pages/info from the same directory lookup, so load and save always
     * agree on the location.
     */
    private static File getPageInfoFile(Context context)
    {
        File cacheDir = getPageInfoDir(context);
        if (cacheDir == null) {
            return null;
        }
        return new File( cacheDir, PATH_PAGE_INFO_FILE_NAME );
    }

    public File getPageInfoDir()
    {
        return getPageInfoDir(this);
    }

    public void savePageInfo(PageInfo pageInfo) {
        savePageInfo( this, pageInfo );
    }

    /**
     * Reads from the same path savePageInfo writes to.
     */
    public PageInfo loadPageInfo() {
        return PageInfo.loadPageInfo(getPageInfoFile());
    }

    private File getPageInfoFile()
    {
        return getPageInfoFile(this);
    }

    /**
     * super.onCreate runs first, then the lock id is set before connectDriverController receives
     * it, so the controller starts with the final id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock id is derived from the calling package, or from this package if there is none
        String callingPkgName = getCallingPackage();
        // getCallingPackage is null when the activity was not started for a result; hashing the
        // package name then gives the same id each time for that package.
        if( callingPkgName == null ){
            mLockId = getPackageName().hashCode();
        }else{
            mLockId = callingPkgName.hashCode();
        }

        mApplication = (DriverClientApplication)getApplication();
        // Each connect raises the application's reference count; onDestroy pairs it with a release
        // unless the configuration is changing.
        mApplication.connectDriverController( getIntent().getExtras(), mLockId );
    }

    @Override
    protected void onResumeFragments() {
        // A new listener is installed on each resume and cleared in onPause, so only a resumed
        // activity receives driver events.
        mApplication.getDriverController().setDriverListener(new DriverController.DriverListener() {
            @Override
            public void onChangeConnectedScanner(final ScannerInfo[] scanners) {
                // The controller may call from another thread; the final parameters are captured
                // and delivered on the UI thread, where the listener is checked.
                runOnUiThread( new Runnable() {
                    public void run() {
                        if( mListener != null )
                            mListener.onChangeConnectedScanner(scanners);
                    }
                });
            }

            @Override
            public void onPreLoaded(final int errCd, final ScannerInfo scannerInfo)
            {
                runOnUiThread( new Runnable() {
                    public void run() {
                        if( mListener != null )
                            mListener.onPreLoaded(errCd, scannerInfo);
                    }
                });
            }

            @Override
            public void onReadImage(final String scannedImagePath) {
                runOnUiThread( new Runnable() {
                    public void run() {
                        if( mListener != null )
                            mListener.onReadImage(scannedImagePath);
                    }
                });
            }

            @Override
            public void onFinishScan(final int errCd) {
                runOnUiThread( new Runnable() {
                    public void run() {
                        if( mListener != null )
                            mListener.onFinishScan(errCd);
                    }
                });
            }
        });

        // Called after the listener is installed, so any event this trigger raises reaches the new
        // listener.
        mApplication.getDriverController().triggerOnChangeConnectedScanner();
        super.onResumeFragments();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause; it stops UI-thread reposts aimed at an activity that is no
        // longer in front.
        mApplication.getDriverController().setDriverListener(null);
    }

    /**
     * Records a configuration change for use on Pre-Honeycomb platforms.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Never reset in this class; Honeycomb and later read the platform flag instead.
        isConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releasing only when the activity is not being recreated keeps the controller alive
        // across rotation; the application stops it once its count reaches zero.
        if( !isChangingConfigurationsCompat() ){
            mApplication.releaseDriverController();
        }
    }

    public boolean isChangingConfigurationsCompat()
    {
        // Activity.isChangingConfigurations exists only from API 11 (Honeycomb), so older devices
        // use the flag recorded in onRetainCustomNonConfigurationInstance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return isChangingConfigurations_EarlierThanHoneycomb();
        } else {
            return isChangingConfigurations_HoneycombOrLater();
        }
    }

    /**
     * Method to follow on Pre-Honeycomb platforms.
     */
    private boolean isChangingConfigurations_EarlierThanHoneycomb() {
        return isConfigChange;
    }

    /**
     * Method to follow on Honeycomb platforms and newer.
     */
    private boolean isChangingConfigurations_HoneycombOrLater() {
        return super.isChangingConfigurations();
    }

}
