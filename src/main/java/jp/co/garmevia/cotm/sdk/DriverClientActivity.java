package jp.co.garmevia.cotm.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.DriverService;
import jp.co.garmevia.cotm.driver.ProductList;
import jp.co.garmevia.cotm.driver.ScannerInfoEx;
import jp.co.garmevia.cotm.util.FileEx;
import jp.co.garmevia.cotm.util.Log;

/**
 * Driver Client Activity for classes of Connect on the Move. \n
 * In case to communicate with an image scanner, inherit this class.
 * 
 */
public abstract class DriverClientActivity extends AppCompatActivity {

    /**
     * Logger Tag
     */
    private static final String TAG = "DriverClientActivity";

    /**
     * The folder name used to store scanned images
     */
    private static final String SCANNED_FOLDER_NAME = "app";

    /**
     * Current driver state as known by this client
     */
    private StateCode mState = null;


    /**
     * Driver Service Object
     */
    private IDriverService mService = null;

    /**
     * Callback from Driver
     */
    private IDriverCallback mCallback = new IDriverCallback.Stub() {

        /**
         * Stop the process to inform the state of the device, after completion, and
         * displays the current state of the device's
         *
         * @param stateCode current state code value
         * @param errorCode Last error code
         */
        @Override
        public void onStateInquired(final int stateCode, final int errorCode) throws RemoteException {
            Log.d(TAG, "onStateInquired()");
            // Binder callbacks arrive on a binder thread, so each one is posted to the UI thread
            // before the subclass hook runs. The parameters are final so the Runnable can capture
            // them.
            runOnUiThread (new Runnable() {
                public void run() {
                Log.d(TAG, "onStateInquired() onStateInquired");
                DriverClientActivity.this.onStateInquired(stateCode, errorCode);}});
        }

        /**
         * Load process completed, and displays a list of connected scanner device
         *
         * @param scannerInfo list of connected scanner device information
         */
        @Override
        public void onChangeConnectedScanner(final ScannerInfo[] scannerInfo) throws RemoteException {
            Log.d(TAG, "onChangeConnectedScanner()");
            runOnUiThread (new Runnable() {
                public void run() {
                Log.d(TAG, "onChangeConnectedScanner() onChangeConnectedScanner");
                DriverClientActivity.this.onChangeConnectedScanner(scannerInfo);}});
        }

        /**
         * Load the process completion scanner and loads the data version
         *
         * @param errorCode Last error code
         * @param scannerInfo Loaded scanner
         */
        @Override
        public void onPreLoaded(final int errorCode, final ScannerInfo scannerInfo) throws RemoteException {
            Log.d(TAG, "onPreLoaded()");
            runOnUiThread (new Runnable() {
                public void run() {
                Log.d(TAG, "onPreLoaded() onPreLoaded");
                DriverClientActivity.this.onPreLoaded(errorCode, scannerInfo);}});
        }

        /**
         * Scanning, and displays a scanned image information
         *
         * @param scannedImagePath scanned image path
         */
        @Override
        public void onReadImage(final String scannedImagePath) throws RemoteException {
            Log.d(TAG, "onReadImage()");
            runOnUiThread (new Runnable() {
                public void run() {
                Log.d(TAG, "onReadImage() onReadImage");
                DriverClientActivity.this.onReadImage(scannedImagePath);}});
        }

        /**
         * Show the normal/error scan completion information
         *
         * @param errorCode Last error code(or Success)
         */
        @Override
        public void onFinishScan(final int errorCode) throws RemoteException {
            Log.d(TAG, "onFinishScan()");
            runOnUiThread (new Runnable() {
                public void run() {
                Log.d(TAG, "onFinishScan() onFinishScan");
                DriverClientActivity.this.onFinishScan(errorCode);}});
        }
    };

    /**
     * The callback when the service is bound.
     */
    private ServiceConnection mConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected()");
            mService = IDriverService.Stub.asInterface(service);
            // The inquiry and the scanner trigger are sent only after registration succeeds,
            // because their results come back only through mCallback. If registration fails, no
            // state report arrives and mState keeps its previous value, which is null on a fresh
            // activity.
            try {
                // callback registration
                if (mService.registerCallbackWithLockId(mCallback, mLockId) == true) {
                    // Application state inquiry
                    mService.inquireState();
                    // Check scanner status
                    mService.triggerOnChangeConnectedScanner();
                } else {
                    Log.e(TAG, "onServiceConnected() Cannot register callback");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // clear the connection
            Log.d(TAG, "onServiceDisconnected() mService = null");
            // Once the connection is lost, every wrapper that uses mService directly fails with
            // NullPointerException and returns SOFTERROR or null. The callback is not unregistered
            // here.
            mService = null;
        }
    };

    /**
     * Lock id identifying this client at the driver
     */
    private int mLockId;

    /**
     * Initializes the activity and derives the lock id
     *
     * @see android.app.Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base class
        super.onCreate(savedInstanceState);

        // The caller's package is non-null only when this activity was started for a result.
        // String.hashCode gives the same value for the same name on every run, so the same package
        // keeps the same lock id across restarts and across instances.
        String callingPackage = getCallingPackage();
        if (callingPackage != null) {
            // Started by another app: lock id from the caller's package
            mLockId = callingPackage.hashCode();
        } else {
            // Started directly: lock id from the own package
            mLockId = getPackageName().hashCode();
        }
    }

    /**
     * Treatment of the resumed state
     */
    @Override
    protected void onResume() {
        // Base class
        super.onResume();
        // Bind to the driver service
        if (!bindService(new Intent(getApplicationContext(), DriverService.class), mConnection, Context.BIND_AUTO_CREATE)) {
            // Bind processing fails
            Log.e(TAG,"bindService returns false.");
        }
        Log.d(TAG, "onResume() bindService");
    }

    /**
     * Treatment is the state of suspension
     */
    @Override
    protected void onPause() {
        // Base class
        super.onPause();
        // Service connection is closed
        if (null != mService) {
            // The callback is unregistered before unbinding so the driver stops calling into a
            // paused activity. mService is cleared before unbindService, so wrappers called after
            // this point take their not-connected path.
            try {
                // Unregister the callback from Driver
                Log.d(TAG, "onPause() Service.unregisterCallback");
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // for unbind
            mService = null;
        }
        // Unbind the service bound in onResume, also when it has not connected or has gone
        unbindService(mConnection);
        Log.d(TAG, "onPause() unbindService");
    }

    protected void triggerOnChangeConnectedScanner() {
        // A null mService surfaces as a NullPointerException that is caught and only logged. The
        // caller gets no result and no callback.
        try {
            // Scanner state obtained request
            Log.d(TAG, "triggerOnChangeConnectedScanner() mService.triggerOnChangeConnectedScanner");
            mService.triggerOnChangeConnectedScanner();
        } catch (NullPointerException e) {
            Log.i(TAG, "triggerOnChangeConnectedScanner() DriverService has not been connected.");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Select the scanner to be used
     *
     * @param scannerInfo ScannerInfo pointer to be used
     * @return Error Code
     */
    protected int selectScanner(ScannerInfo scannerInfo) {
        // Select and lock the scanner to be used
        try {
            Log.d(TAG, "selectScanner() mService.selectScannerWithLockId");
            // mState is this client's own mirror of the driver state. Each wrapper moves it only
            // when the driver reports success, and a failure leaves it untouched.
            int ret = mService.selectScannerWithLockId(scannerInfo, mLockId);
            if (ErrorCode.isSuccess(ret)) {
                mState = StateCode.SELECTED;
            }
            return ret;
        } catch (NullPointerException e) {
            Log.w(TAG, "selectScanner() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "selectScanner() return error.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Unselect the scanner on Java
     *
     * @return Error Code
     */
    protected int unselectScanner() {
        try {
            Log.d(TAG, "unselectScanner() mService.unselectScannerWithLockId");
            int ret = mService.unselectScannerWithLockId(mLockId);
            if (ErrorCode.isSuccess(ret)) {
                mState = StateCode.READY;
            }
            return ret;
        } catch (NullPointerException e) {
            Log.w(TAG, "unselectScanner() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Get the current pre-loaded ScannerInfo
     *
     * @return loaded scanner information, or null on failure
     */
    protected ScannerInfo getLoadedScanner() {
        // Acquisition version pre-loaded scanner
        try {
            // Sending a request to Driver
            Log.d(TAG, "getLoadedScanner()");
            // This only queries the driver and does not change mState.
            return mService.getLoadedScanner();
        } catch (NullPointerException e) {
            Log.w(TAG, "preLoadScanner() DriverService has not been connected.");
            return null;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pre-load the selected scanner
     *
     * @return Error Code
     */
    protected int preLoadScanner() {
        try {
            // Sending a request to Driver
            Log.d(TAG, "preLoadScanner() mService.preLoadScannerWithLockId");
            int ret = mService.preLoadScannerWithLockId(mLockId);
            if (ErrorCode.isSuccess(ret)) {
                mState = StateCode.PRELOADING;
            }
            return ret;
        } catch (NullPointerException e) {
            Log.w(TAG, "preLoadScanner() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Load the scanner selection
     *
     * @param force If true, reconcile any necessary forced
     * @return Error Code
     */
    protected int loadScanner(boolean force) {
        // Acquisition scanner information
        try {
            // Sending a request to Driver
            Log.d(TAG, "loadScanner() mService.loadScannerWithLockId");
            // The single force flag fills both boolean arguments of the driver call.
            int ret = mService.loadScannerWithLockId(force, force, mLockId);
            if (ErrorCode.isSuccess(ret)) {
                // A successful full load enters PRELOADING, the same as preLoadScanner.
                // onPreLoaded later moves the state to SELECTED.
                mState = StateCode.PRELOADING;
            }
            return ret;
        } catch (NullPointerException e) {
            Log.w(TAG, "loadScanner() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Unload the version of the scanner
     *
     * @return Error Code
     */
    protected int unloadScanner() {
        try {
            // Sending a request to Driver
            Log.d(TAG, "unloadScanner() mService.unloadScannerWithLockId");
            int ret = mService.unloadScannerWithLockId(mLockId);
            if (ErrorCode.isSuccess(ret)) {
                mState = StateCode.SELECTED;
            }
            return ret;
        } catch (NullPointerException e) {
            Log.w(TAG, "unloadScanner() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Unload the scanner version is selected, was unselect
     *
     * @return Error Code
     */
    protected int unloadAndUnlockScanner() {
        // Unload the scanner and release the selection
        try {
            // Sending a request to Driver
            Log.d(TAG, "unloadAndUnlockScanner() mService.unloadScannerWithLockId");
            int ret = mService.unloadAndUnselectScannerWithLockId(mLockId);
            if (ErrorCode.isSuccess(ret)) {
                mState = StateCode.READY;
            }
            return ret;
        } catch (NullPointerException e) {
            Log.w(TAG, "unloadAndUnlockScanner() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Shading data on the flush of the pre-load scanner
     *
     * @return Error Code
     */
    protected int clearShadingData() {
        // Shading data flush
        try {
            // Sending a request to Driver
            Log.d(TAG, "clearShadingData() mService.clearShadingDataWithLockId");
            // Clearing shading data does not change mState.
            return mService.clearShadingDataWithLockId(mLockId);
        } catch (NullPointerException e) {
            Log.w(TAG, "clearShadingData() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Starts a scan
     *
     * @return Error Code
     */
    protected int startScan() {
        // Get scan folder
        File path = getScannedDirectory();

        // If no scan directory is available, an empty path is passed to the driver instead of
        // null.
        String savePath = "";
        if (path != null) {
            savePath = path.getPath();
        }

        // Call the Driver's startScan
        Log.d(TAG, "startScan() mService.startScanningWithLockId");
        try {
            // Sending a request to Driver
            int ret = mService.startScanningWithLockId(savePath, mLockId);
            if (ErrorCode.isSuccess(ret)) {
                // The finish hook does not change mState, so it stays SCANNING until a later
                // successful call or a state report moves it.
                mState = StateCode.SCANNING;
            }
            return ret;
        } catch (NullPointerException e) {
            Log.w(TAG, "startScan() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }

    }

    /**
     * Cancel the scan
     *
     * @return Error Code
     */
    protected int cancelScanning() {
        // scanning is canceled
        try {
            // Sending a request to Driver
            Log.d(TAG, "cancelScanning() mService.cancelScanningWithLockId");
            // CANCELING persists until a later successful call or a state report replaces it.
            int ret = mService.cancelScanningWithLockId(mLockId);
            if (ErrorCode.isSuccess(ret)) {
                mState = StateCode.CANCELING;
            }
            return ret;
        } catch (NullPointerException e) {
            Log.w(TAG, "cancelScanning() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Get the value of the parameters of Driver
     *
     * @param key parameter name
     * @return Parameter value
     */
    public String getParam(String key) {
        try {
            // Returns null both when not connected and when the remote call fails.
            return mService.getParam(key);
        } catch (NullPointerException e) {
            Log.w(TAG, "getParam() DriverService has not been connected.");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set the value to the Driver parameters
     *
     * @param param parameter information
     * @return Error Code
     */
    public int setParam(String param) {
        try {
            // Returns SOFTERROR when not connected or when the remote call fails. Otherwise the
            // driver's code is passed through unchanged.
            return mService.setParamWithLockId(param, mLockId);
        } catch (NullPointerException e) {
            Log.w(TAG, "setParam() DriverService has not been connected.");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ErrorCode.SOFTERROR.intValue();
    }

    /**
     * Get the message corresponding to an error code
     *
     * @param code Error Code
     * @return Error Message
     */
    protected String getErrorMessage(int code) {
        // Call the Driver's getErrorMessage
        IDriverService service = mService;
        // mService is copied to a local once, so a disconnect on another thread cannot null it
        // between the check and the call.
        if (service == null) {
            Log.w(TAG, "getErrorMessage() DriverService has not been connected.");
            // An empty message, not null, is returned when not connected.
            return "";
        }
        String message;
        try {
            message = service.getErrorMessage(code);
        } catch (RemoteException e) {
            e.printStackTrace();
            message = "";
        }
        return message;
    }

    /**
     * Create a PDF file from the image
     *
     * @param pdfFilePath PDF file path
     * @param pdfImageFilePathArray PDF Image file path
     * @return error code
     */
    public int createPdf(String pdfFilePath, String[] pdfImageFilePathArray) {
        IDriverService service = mService;
        if (service == null) {
            Log.w(TAG, "DriverService has not been connected.");
            // The PDF call goes through the driver, so it also needs a live connection.
            return ErrorCode.SOFTERROR.intValue();
        }
        int ret;
        try {
            // Call the Driver's createPdf
            ret = service.createPdf(pdfFilePath, pdfImageFilePathArray);
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
        return ret;
    }

    /**
     * Checks whether the driver is locked by this client
     * @return SUCCESS : locked by this client
     * DRIVERBUSY : not connected or not locked by this client
     * SOFTERROR : communication error
     */
    public int isLockedByMe() {
        try {
            IDriverService service = mService;
            // Having no connection counts as DRIVERBUSY, the same as the lock being held
            // elsewhere. Only a failed remote call gives SOFTERROR.
            if (service == null || !service.isLockedByMeWithLockId(mLockId)) {
                return ErrorCode.DRIVERBUSY.intValue();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
        return ErrorCode.SUCCESS.intValue();
    }

    /**
     * Stop the process to inform the state of the device, after completion, and
     * determines the state of the device's
     *
     * @param code device state code
     * @param errorCode Last error code
     */
    private void onStateInquired(int code, int errorCode) {
        // Runnables that were posted before onPause run after mService has been cleared, so a
        // state report that arrives late is dropped and mState is left unchanged.
        if (mService == null) {
            Log.w(TAG, "onStateInquired() mService is null");
            return;
        }
        // The state reported by the driver overrides whatever this client last recorded locally.
        mState = StateCode.valueOf(code);

        // A state with no case here is stored but triggers no hook.
        switch (mState) {
        case READY:
            onConnectDriverWithStateReady();
            break;
        case SELECTED:
            onConnectDriverWithStateSelected(errorCode);
            break;
        case PRELOADING:
            onConnectDriverWithStatePreLoading(errorCode);
            break;
        case SCANNING:
            onConnectDriverWithStateScanning();
            break;
        case CANCELING:
            onConnectDriverWithStateCanceling();
            break;
        }
    }

    /**
     * Put the processing is executed when the device is READY
     */
    protected void onConnectDriverWithStateReady() {
        // put the processing is executed when the device is READY
        Log.e(TAG, "onConnectDriverWithStateReady()");
    }

    /**
     * Put the processing is executed when the device is SELECTED
     * @param errorCode Last error code
     */
    protected void onConnectDriverWithStateSelected(int errorCode) {
        // put the processing is executed when the device is SELECTED
        Log.e(TAG, "onConnectDriverWithStateReady()");
    }

    /**
     * Put the processing is executed when the device is PRELOADING
     * @param errorCode Last error code
     */
    protected void onConnectDriverWithStatePreLoading(int errorCode) {
        // put the processing is executed when the device is PRELOADING
        Log.e(TAG, "onConnectDriverWithStatePreLoading()");
    }

    /**
     * Put the processing is executed when the device is SCANNING
     */
    protected void onConnectDriverWithStateScanning() {
        // put the processing is executed when the device is SCANNING
        Log.e(TAG, "onConnectDriverWithStateScanning()");
    }

    /**
     * Put the processing is executed when the device is CANCELING
     */
    protected void onConnectDriverWithStateCanceling() {
        // put the processing is executed when the device is CANCELING
        Log.e(TAG, "onConnectDriverWithStateCanceling()");
    }

    /**
     * Put the processing to be performed when the connected scanner is changed
     */
    protected void onChangeConnectedScanner(ScannerInfo [] scannerInfos) {
        // mState is null until the first state report or a successful driver call. Scanner-change
        // events that arrive before then are logged and dropped.
        if (mState == null) {
            Log.w(TAG, "onChangeConnectedScanner() mState is null");
            return;
        }

        switch (mState) {
        case READY:
            onChangeConnectedScannerWithStateReady(scannerInfos);
            break;
        case SELECTED:
            onChangeConnectedScannerWithStateSelected(scannerInfos);
            break;
        case PRELOADING:
            onChangeConnectedScannerWithStatePreLoading(scannerInfos);
            break;
        case SCANNING:
            onChangeConnectedScannerWithStateScanning(scannerInfos);
            break;
        case CANCELING:
            onChangeConnectedScannerWithStateCanceling(scannerInfos);
            break;
        }
    }

    /**
     * Put the processing is executed when the device is READY
     */
    protected void onChangeConnectedScannerWithStateReady(ScannerInfo [] scannerInfos) {
        // put the processing is executed when the device is READY
        Log.e(TAG, "onChangeConnectedScannerWithStateReady()");

    }

    /**
     * Put the processing is executed when the device is SELECTED
     */
    protected void onChangeConnectedScannerWithStateSelected(ScannerInfo [] scannerInfos) {
        // put the processing is executed when the device is SELECTED
        Log.e(TAG, "onChangeConnectedScannerWithStateSelected()");
    }

    /**
     * Put the processing is executed when the device is PRELOADING
     */
    protected void onChangeConnectedScannerWithStatePreLoading(ScannerInfo [] scannerInfos) {
        // put the processing is executed when the device is PRELOADING
        Log.e(TAG, "onChangeConnectedScannerWithStatePreLoading()");
    }

    /**
     * Put the processing is executed when the device is SCANNING
     */
    protected void onChangeConnectedScannerWithStateScanning(ScannerInfo [] scannerInfos) {
        // put the processing is executed when the device is SCANNING
        Log.e(TAG, "onChangeConnectedScannerWithStateScanning()");
    }

    /**
     * Put the processing is executed when the device is CANCELING
     */
    protected void onChangeConnectedScannerWithStateCanceling(ScannerInfo [] scannerInfos) {
        // put the processing is executed when the device is CANCELING
        Log.e(TAG, "onChangeConnectedScannerWithStateCanceling()");
    }

    /**
     * Load processing completed scanner
     *
     * @param scannerInfo loaded scanner information. Null if failed to load.
     */
    private void onPreLoaded(int errorCode, ScannerInfo scannerInfo) {
        // A load result is ignored until a state is known. Otherwise, success and failure both
        // move mState back to SELECTED before the hook runs.
        if (mState == null) {
            Log.w(TAG, "onChangeConnectedScanner() mState is null");
            return;
        }
        // Loading finished (success or failure): back to SELECTED
        mState = StateCode.SELECTED;
        onPreLoadedWithStateAll(errorCode, scannerInfo);
    }

    /**
     * Put the processing is executed when completion of acquisition.
     *
     * @param errorCode Last error code(or Success)
     * @param scannerInfo loaded scanner information. Null if failed to load.
     */
    protected void onPreLoadedWithStateAll(int errorCode, ScannerInfo scannerInfo) {
        // put the processing is executed when completion of acquisition.
    }

    /**
     * Put the processing is executed when the scan process is completed(normal, error).
     *
     * @param errorCode Last error code(or Success)
     */
    protected void onFinishScan(int errorCode) {
        // put the processing is executed when the scan process is completed(normal, error).
    }

    /**
     * Put the processing is executed when the acquisition of the scanned image.
     *
     * @param scannedImagePath scanned image path(when failed to scan, path is null)
     */
    protected void onReadImage(String scannedImagePath) {
        // put the processing is executed when the acquisition of the scanned image.
    }

    /**
     * Equipment to display information in a dialog
     *
     * @param scannerInfo scanner whose information is shown
     */
    protected void showScannerInfoDialog(ScannerInfo scannerInfo) {
        Resources res = getResources();

        final StringBuilder sb = new StringBuilder();

        // The reply to an empty key is searched for parameter names. The roller and pad counts are
        // fetched and shown only when their names appear in that reply (none without a reply).
        String msg = getParam("");

        String name = getParam("ScannerId*");
        String deviceId = scannerInfo.getDeviceId();

        String totalCount = getParam("TotalCount*");
        String rollerCount = null;
        if (msg != null && msg.contains("RollerCount")) {
            rollerCount = getParam("RollerCount*");
        }
        String padCount = null;
        if (msg != null && msg.contains("PadCount")) {
            padCount = getParam("PadCount*");
        }

        sb.append("\n");
        sb.append(res.getString(R.string.scanner));
        sb.append(" : ");
        sb.append(name);

        // Wi-Fi scanners show an IP and a MAC address. Any other scanner shows its device id
        // instead.
        if (ScannerInfoEx.isScannerInfoWifi(scannerInfo)) {
            sb.append("\n");
            sb.append(res.getString(R.string.scanner_detail_ip));
            sb.append(" : ");
            sb.append(ScannerInfoEx.getWifiIp(scannerInfo));
            sb.append("\n");
            sb.append(res.getString(R.string.scanner_detail_mac));
            sb.append(" : ");
            sb.append(ScannerInfoEx.getWifiMac(scannerInfo));
        } else {
            sb.append("\n");
            sb.append("ID");
            sb.append(" : ");
            sb.append(deviceId);
        }

        sb.append("\n");
        sb.append(res.getString(R.string.scanner_detail_scan_count));
        sb.append(" : ");
        sb.append(totalCount);

        if (rollerCount != null) {
            sb.append("\n");
            sb.append(res.getString(R.string.scanner_detail_roller_count));
            sb.append(" : ");
            sb.append(rollerCount);
        }
        if (padCount != null) {
            sb.append("\n");
            sb.append(res.getString(R.string.scanner_detail_pad_count));
            sb.append(" : ");
            sb.append(padCount);
        }

        // display in a dialog
        ScannerInfoDialogFragment fragment = ScannerInfoDialogFragment.newInstance(sb.toString());
        // Using the class name as the tag lets the fragment manager find this dialog again by that
        // name.
        fragment.show(getSupportFragmentManager(), ScannerInfoDialogFragment.class.getName());
    }

    /**
     * Create the specified directory (or reuse if existing) and return it.
     * @return the directory for scanned images
     */
    protected File getScannedDirectory() {
        File storageDir = getExternalFilesDir(null);
        // Scanned images go into the "app" folder under the app-specific external files directory.
        File scannedDir = new File(storageDir, SCANNED_FOLDER_NAME);
        scannedDir = FileEx.createDirectoryIfNotExists(scannedDir);
        return scannedDir;
    }

    /**
     * Save the connected scanner.
     * @param scannerName preferences name
     * @param scannerInfo scanner to save
     */
    protected void saveSelectedScanner(String scannerName, ScannerInfo scannerInfo) {
        SharedPreferences prefs = getDriverPreferences(scannerName);
        SharedPreferences.Editor editor = prefs.edit();
        /* Please save the necessary data in it. */
        editor.putString("product", scannerInfo.getProductName());
        editor.putString("mac",     scannerInfo.getMac());
        editor.putString("device",  scannerInfo.getDeviceId());
        editor.putString("serial",  scannerInfo.getSerial());
        editor.putString("host",    scannerInfo.getHost());
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }

    /**
     * Read the saved scanner information.
     * @param scannerName preferences name
     * @return the saved scanner information
     */
    protected ScannerInfo loadSelectedScannerInfo(String scannerName) {
        SharedPreferences prefs = getDriverPreferences(scannerName);
        /* Read saved scanner information. */
        String product  = prefs.getString("product", ProductList.getDefaultProduct());
        String mac      = prefs.getString("mac",     "");
        String deviceid = prefs.getString("device",  "");
        String serial   = prefs.getString("serial",  "");
        String host     = prefs.getString("host",    "");
        return new ScannerInfo(product, deviceid, mac, deviceid, serial, host);
    }

    /**
     * Save the scanner configuration.
     * @param scannerName preferences name
     * @param settingName setting name
     * @param settings settings string
     */
    protected void saveDriverSettings(String scannerName, String settingName, String settings) {
        // The file name joins both names with a dot. For example, scanner "S1" with setting
        // "batch" is stored in "S1.batch".
        SharedPreferences prefs = getDriverPreferences(scannerName + "." + settingName);
        SharedPreferences.Editor editor = prefs.edit();
        /* Save the necessary scanner configuration. */
        editor.putString("settings", settings);
        editor.commit();
    }

    /**
     * Read the scanner configuration.
     * @param scannerName preferences name
     * @param settingName setting name
     * @return the saved settings, or the defaults if none are saved
     */
    protected String loadDriverSettings(String scannerName, String settingName) {
        // Settings are looked up in this order: the per-setting file, then the "settings" key of
        // the scanner's own file, then the locale defaults. An empty saved string counts as
        // absent.
        SharedPreferences prefs = getDriverPreferences(scannerName + "." + settingName);
        /* Read saved scanner configuration. */
        String settings = prefs.getString("settings", "");
        if (settings.length() == 0) {
            prefs = getDriverPreferences(scannerName);
            settings = prefs.getString("settings", "");
            if (settings.length() == 0) {
                settings = defaultSettings();
            }
        }
        return settings;
    }

    private String defaultSettings() {
        // The country comes from the default locale. JP gives
        // "Mode=Color;Resolution=300dpi;Size=A4;Side=Simplex". US gives
        // "Mode=Gray;Resolution=150dpi;Size=LETTER;Side=Simplex".
        String country = Locale.getDefault().getCountry();
        // The longest result is Gray with 150dpi and LETTER at 52 characters, which fits within 64
        // without growing the buffer.
        StringBuilder sb = new StringBuilder(64);
        if (country.equals("JP")) {
            sb.append("Mode=Color;");
            sb.append("Resolution=300dpi;");
        } else {
            sb.append("Mode=Gray;");
            sb.append("Resolution=150dpi;");
        }
        // LETTER is used only for US and CA. Every other country, including an empty country code,
        // gets A4.
        if (country.equals("US") || country.equals("CA")) {
            sb.append("Size=LETTER;");
        } else {
            sb.append("Size=A4;");
        }
        // Entries are separated by semicolons, and the last entry has no trailing semicolon.
        sb.append("Side=Simplex");
        return sb.toString();
    }

    private SharedPreferences getDriverPreferences(String scannerName) {
        SharedPreferences prefs;
        // A scanner name equal to this app's package name is redirected to the shared
        // "preferences" file instead of a file named after the package.
        if (scannerName.equals(getPackageName())) {
            prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences(scannerName, MODE_PRIVATE);
        }
        return prefs;
    }

}
