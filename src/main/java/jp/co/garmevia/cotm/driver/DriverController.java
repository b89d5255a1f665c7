/*
 * Controls a scanner driver service over Android binder IPC and keeps a local copy of the
 * service's state to decide which requests to forward. startService binds to DriverService; on
 * connection the controller registers mCallback with a lock id, then asks for the current state
 * and the connected scanners. The callback methods update the cached fields (state, connected
 * scanners, preloaded scanner) and then pass each event to the DriverListener. Public operations
 * such as select, preloadIfHasNot, scan and cancel first check for a pending unselect and the
 * cached state, then call private wrappers that call the service and advance the cached state only
 * on success. An unselect requested while the driver is busy is stored and run when onPreLoaded or
 * onFinishScan arrives, and stopService unregisters, unbinds and clears the state.
 */
package jp.co.garmevia.cotm.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import java.util.Arrays;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.data.ScannableSettingInfo;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.IDriverCallback;
import jp.co.garmevia.cotm.sdk.IDriverService;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.sdk.StateCode;
import jp.co.garmevia.cotm.util.Log;

/**
 * スキャナ 操作コントローラ.
 */
class DriverController {

    private static final String TAG = "DriverController";

    /**
     * Text of the error_softerror string resource, read by the first startService call;
     * getErrorMessage returns it when the service is absent or the remote call fails, so it is
     * null there if startService has never run.
     */
    private String mUnknownError = null;

    /**
     * Receives the driver events after the controller has updated its own fields; each method is
     * called from the matching IDriverCallback method, and only while a listener is set.
     */
    public interface DriverListener {
        void onChangeConnectedScanner(ScannerInfo[] info);

        void onPreLoaded(int result, ScannerInfo info);

        void onReadImage(String fileName);

        void onFinishScan(int result);
    }

    private DriverListener mListener;

    /**
     * Last known driver state. Null means unknown: before the first onStateInquired, after
     * disconnection and after stopService. Every state-checked public operation returns DRIVERBUSY
     * while it is null. Callbacks set it, and the private wrappers set it when a service call
     * succeeds.
     */
    private StateCode mSenderState = null;
    /**
     * Lock id of an unselect requested while the driver was PRELOADING, SCANNING or CANCELING.
     * While it is non-null, select, preloadIfHasNot, resetShading, unloadIfLoaded, scan and cancel
     * return DRIVERBUSY; onPreLoaded and onFinishScan run the unselect with this id and then clear
     * it.
     */
    private Integer mUnSelectReservationId = null;
    /**
     * Starts as an empty array and is reset to one on disconnect and in stopService, so callers
     * get an empty array rather than null until the service reports scanners.
     */
    private ScannerInfo[] mLastConnectedScanners = new ScannerInfo[0];
    /**
     * Scanner of the last successful preload. Cleared when it leaves the connected list, when a
     * different scanner is selected, when unSelectScanner succeeds, or when preloadIfHasNot finds
     * that it is not the selected scanner.
     */
    private ScannerInfo mPreLoadedScanner = null;
    /**
     * first is the ScannerInfo of the last successful selectScanner; second is the scannable
     * setting list built for it by storeScannableSettingInfo. Stays null until a selection
     * succeeds.
     */
    private Pair<ScannerInfo, ScannableSettingInfo> mSelectedScannerSetting = null;

    private ServiceConnection mConnection = null;
    private IDriverService mService = null;
    /**
     * Binder callback registered in onServiceConnected. Each method updates the cached fields
     * before passing the event to mListener, so a listener that calls back into the controller
     * sees the new state.
     */
    private IDriverCallback mCallback = new IDriverCallback.Stub() {
        @Override
        public void onStateInquired(int stateCode, int errorCode) throws RemoteException {
            // errorCode is ignored here; only the state is cached.
            mSenderState = StateCode.valueOf(stateCode);
            Log.d(TAG, "onStateInquired() " + mSenderState);
        }

        @Override
        public void onChangeConnectedScanner(ScannerInfo[] info) throws RemoteException {
            Log.d(TAG, "onChangeConnectedScanner()");

            mLastConnectedScanners = info;

            // The preloaded scanner is kept only if isSameScanner matches it against some
            // connected scanner; an empty list leaves isFound false and clears the preload.
            boolean isFound = false;
            for (ScannerInfo scannerInfo : mLastConnectedScanners) {
                if (ScannerInfoEx.isSameScanner(scannerInfo, mPreLoadedScanner)) {
                    isFound = true;
                }
            }
            if (!isFound) {
                Log.d(TAG, "onChangeConnectedScanner() mPreLoadedScanner will be reset");
                mPreLoadedScanner = null;
            }

            if (mListener != null) {
                mListener.onChangeConnectedScanner(info);
            }
        }

        @Override
        public void onPreLoaded(int result, ScannerInfo info) throws RemoteException {
            Log.d(TAG, "onPreLoaded()");

            // Only a successful preload records the scanner, but the state returns to SELECTED for
            // any result, which ends the PRELOADING phase.
            if (ErrorCode.isSuccess(result)) {
                mPreLoadedScanner = info;
            }

            mSenderState = StateCode.SELECTED;
            if (mListener != null) {
                mListener.onPreLoaded(result, info);
            }

            // An unselect reserved during preloading runs now that the preload has ended, after
            // the listener has seen onPreLoaded. The reservation is cleared whether or not
            // unSelectScanner succeeds.
            if (mUnSelectReservationId != null) {
                unSelectScanner(mUnSelectReservationId);
                mUnSelectReservationId = null;
            }
        }

        @Override
        public void onReadImage(String fileName) throws RemoteException {
            Log.d(TAG, "onReadImage()");

            // Each read image sets the cached state to SCANNING, which makes isScanning true and
            // makes cancel forward to cancelScanning.
            mSenderState = StateCode.SCANNING;
            if (mListener != null) {
                mListener.onReadImage(fileName);
            }
        }

        @Override
        public void onFinishScan(int result) throws RemoteException {
            Log.d(TAG, "onFinishScan()");
            // The state returns to SELECTED whatever the result value, so after a finish the
            // driver again accepts scan, select and preloadIfHasNot.
            mSenderState = StateCode.SELECTED;

            if (mListener != null) {
                mListener.onFinishScan(result);
            }

            // Runs a reservation made during SCANNING or CANCELING once the listener has been told
            // of the finish, then clears it.
            if (mUnSelectReservationId != null) {
                unSelectScanner(mUnSelectReservationId);
                mUnSelectReservationId = null;
            }
        }
    };

    /**
     * In order to start driver service, app must call it.
     * @param context target context
     * @param service_data extra data for startService
     * @param lockId lock id
     */
    public void startService(final Context context, Bundle service_data, final int lockId){
        Log.d(TAG, "startService()");
        // Set error message
        if (mUnknownError == null) {
            // Read once from resources, so getErrorMessage has a message even if the service never
            // connects.
            mUnknownError = context.getString(R.string.error_softerror);
        }

        //Connect to service
        if (mService == null) {
            // Binding is skipped once mService is set, that is, after onServiceConnected has run.
            Log.d(TAG, "bindService() Create service");
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected()");
                    // From here mService is non-null, so the wrappers stop taking their
                    // not-connected paths.
                    mService = IDriverService.Stub.asInterface(service);
                    // Register callback and inquire current state
                    try {
                        // The state and scanner-list requests are sent only after registration
                        // succeeds. mSenderState stays null until onStateInquired runs, so a
                        // refused registration leaves every state-checked operation returning
                        // DRIVERBUSY.
                        if (mService.registerCallbackWithLockId(mCallback, lockId)) {
                            mService.inquireState();
                            mService.triggerOnChangeConnectedScanner();
                        } else {
                            Log.e(TAG, "onServiceConnected() Cannot register callback");
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.e(TAG, "onServiceDisconnected() is called");
                    // Clears the cached driver fields so state checks return DRIVERBUSY until a
                    // new connection reports its state; mService and mConnection are left as they
                    // are.
                    mSenderState = null;
                    mUnSelectReservationId = null;
                    mLastConnectedScanners = new ScannerInfo[0];
                    mPreLoadedScanner = null;
                    mSelectedScannerSetting = null;
                }
            };

            // Explicit intent for DriverService; the extras from service_data are copied in only
            // when a bundle is given.
            Intent i = new Intent(context, DriverService.class);
            if (service_data != null) {
                i.putExtras(service_data);
            }
            // BIND_AUTO_CREATE creates the service if it is not running. A false return is only
            // logged and no field is changed.
            if (!context.bindService(i, mConnection, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "bindService returns false.");
            }
        }
    }

    /**
     * Undoes startService: runs a pending unselect, unregisters the callback and unbinds. The
     * unbinding part runs whenever startService created a connection, even if onServiceConnected
     * has not arrived yet.
     */
    public void stopService(final Context context) {
        Log.d(TAG, "stopService()");
        // unbind service with activity, also when it has not connected yet
        if(mConnection != null){
            // A pending unselect is carried out now instead of being dropped; the reservation id
            // itself is cleared at the end of the method.
            if (mUnSelectReservationId != null) {
                unSelectScanner(mUnSelectReservationId);
            }

            try {
                if (mService != null) {
                    // The callback is unregistered before unbinding so the service drops this
                    // controller as a receiver.
                    mService.unregisterCallback(mCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Cleared before unbinding, so wrappers called afterwards take their not-connected
            // paths.
            mService = null;

            context.unbindService(mConnection);
            mConnection = null;
            Log.d(TAG, "onPause() unbindService");
        }
        // These are reset even when there was no connection. mPreLoadedScanner and
        // mSelectedScannerSetting are kept here, unlike in onServiceDisconnected.
        mSenderState = null;
        mUnSelectReservationId = null;
        mLastConnectedScanners = new ScannerInfo[0];
    }

    public void setDriverListener(DriverListener listener) {
        mListener = listener;
    }

    /**
     * Get last connected scanner information .
     * @return scanner information
     */
    public ScannerInfo[] getLastConnectedScanners(){
        // Returns the field itself, so callers see the array object received from the service.
        return mLastConnectedScanners;
    }

    /**
     * Get scannable setting info which is made with sender property
     */
    public ScannableSettingInfo getScannableSettingList() {
        // Null until a selectScanner call has succeeded.
        return (mSelectedScannerSetting == null ? null : mSelectedScannerSetting.second);
    }

    /**
     * Call IDriverService#triggerOnChangeConnectedScanner().
     * @return
     *      True if trigger was handled.
     */
    public boolean triggerOnChangeConnectedScanner() {
        Log.d(TAG, "triggerOnChangeConnectedScanner()");
        try {
            // A null mService surfaces as the NullPointerException caught below, which means not
            // connected; true only means the request reached the service.
            mService.triggerOnChangeConnectedScanner();
            return true;
        } catch (NullPointerException ne) {
            Log.i(TAG, "triggerOnChangeConnectedScanner() DriverService has not been connected.");
            return false;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Changed scanner
     * @param scannerinfo Scanner infomation
     * @param lockId      Lock id
     */
    public int select(ScannerInfo scannerinfo, int lockId){
        Log.d(TAG, "select() " + scannerinfo);
        // A reserved unselect blocks new selections until it has run.
        if (mUnSelectReservationId != null) {
            Log.i(TAG, "select() mUnSelectReservation is true");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        // State unknown: not connected, or no onStateInquired received yet.
        if (mSenderState == null) {
            Log.i(TAG, "select() mSenderState is null");
            return ErrorCode.DRIVERBUSY.intValue();
        }
        // READY and SELECTED forward the selection to the service. Busy states accept only the
        // scanner already held in mSelectedScannerSetting, as a no-op success; any other scanner,
        // or any scanner while none was selected through this controller, gets DRIVERBUSY.
        switch (mSenderState) {
        case READY:
        case SELECTED:
            // On success selectScanner sets SELECTED and updates the preload and setting list; an
            // error code is passed through unchanged.
            int result = selectScanner(scannerinfo, lockId);
            if (ErrorCode.isError(result)) {
                Log.e(TAG, "select() selectScanner return " + result);
                return result;
            }
            break;
        case PRELOADING:
        case SCANNING:
        case CANCELING:
            if (mSelectedScannerSetting == null || !scannerinfo.equals(mSelectedScannerSetting.first)) {
                Log.i(TAG, "select() mSenderState is " + mSenderState);
                return ErrorCode.DRIVERBUSY.intValue();
            }
            break;
        default:
            break;
        }

        Log.d(TAG, "select() selected " + scannerinfo);
        return ErrorCode.SUCCESS.intValue();
    }

    /**
     * Asks the service to preload the selected scanner unless a preload for it already exists.
     * READY, SCANNING and CANCELING are refused with DRIVERBUSY; PRELOADING returns SUCCESS with
     * no call, as a preload is already running.
     */
    public int preloadIfHasNot(int lockId) {
        Log.d(TAG, "preloadIfHasNot()");
        if (mUnSelectReservationId != null) {
            Log.i(TAG, "preloadIfHasNot() mUnSelectReservation is true");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        if (mSenderState == null) {
            Log.i(TAG, "preloadIfHasNot() mSenderState is null");
            return ErrorCode.DRIVERBUSY.intValue();
        }
        switch (mSenderState) {
        case READY:
        case SCANNING:
        case CANCELING:
            Log.i(TAG, "preloadIfHasNot() mSenderState is " + mSenderState);
            return ErrorCode.DRIVERBUSY.intValue();
        case SELECTED:
            // if mPreLoadedScanner exists, callback onPreLoaded()
            if (mPreLoadedScanner != null) {
                if (mSelectedScannerSetting != null && mPreLoadedScanner.equals(mSelectedScannerSetting.first)) {
                    try {
                        // An existing preload for the selected scanner is reported by calling
                        // mCallback.onPreLoaded in this process, with no service call; it sets
                        // SELECTED and notifies the listener, and runs no reservation because the
                        // check at the top guarantees none is pending.
                        mCallback.onPreLoaded(ErrorCode.SUCCESS.intValue(), mPreLoadedScanner);
                        return ErrorCode.SUCCESS.intValue();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return ErrorCode.SOFTERROR.intValue();
                    }
                } else {
                    // The preloaded scanner belongs to another selection, or none was made through
                    // this controller, so drop it and load again.
                    Log.e(TAG, "preloadIfHasNot() mPreLoadedScanner is not same as mSelectedScannerSetting.first");
                    mPreLoadedScanner = null;
                }
            }

            // Both flags are passed as true. On success the cached state becomes PRELOADING and
            // stays so until onPreLoaded sets it back to SELECTED.
            int result = loadScanner(true, true, lockId);
            if (ErrorCode.isError(result)) {
                Log.e(TAG, "preloadIfHasNot() SELECTED preLoadScanner return " + result);
                return result;
            }
            break;
        case PRELOADING:
            Log.i(TAG, "preloadIfHasNot() mSenderState is " + mSenderState);
            break;
        default:
            break;
        }

        return ErrorCode.SUCCESS.intValue();
    }

    /**
     * Unselects at once in SELECTED, defers to the next onPreLoaded or onFinishScan while
     * PRELOADING, SCANNING or CANCELING, and does nothing in READY or an unknown state. Every path
     * returns SUCCESS, even when the immediate unSelectScanner call fails, and a second request
     * while one is pending keeps the first lock id.
     */
    public int reserveUnSelectScanner(int lockId) {
        Log.d(TAG, "reserveUnSelectScanner()");

        if (mUnSelectReservationId != null) {
            return ErrorCode.SUCCESS.intValue();
        }

        if (mSenderState == null) {
            Log.i(TAG, "reserveUnSelectScanner() mSenderState is null");
            return ErrorCode.SUCCESS.intValue();
        }
        switch (mSenderState) {
        case READY:
            break;
        case SELECTED:
            unSelectScanner(lockId);
            break;
        case PRELOADING:
        case SCANNING:
        case CANCELING:
            mUnSelectReservationId = lockId;
            break;
        default:
            break;
        }

        return ErrorCode.SUCCESS.intValue();
    }

    /**
     * Clears shading data through the service only in SELECTED or PRELOADING; READY gives
     * SOFTERROR, SCANNING and CANCELING give DRIVERBUSY. The cached state is not changed by this
     * call.
     */
    public int resetShading(int lockId) {
        Log.d(TAG, "resetShading()");
        if (mUnSelectReservationId != null) {
            Log.e(TAG, "resetShading() with mUnSelectReservationId");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        if (mSenderState == null) {
            Log.i(TAG, "resetShading() mSenderState is null");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        int result = ErrorCode.SUCCESS.intValue();
        switch (mSenderState) {
        case READY:
            Log.e(TAG, "resetShading() with state READY");
            result = ErrorCode.SOFTERROR.intValue();
            break;
        case SELECTED:
        case PRELOADING:
            Log.d(TAG, "resetShading() with state PRELOADING");
            result = clearShadingData(lockId);
            break;
        case SCANNING:
            Log.i(TAG, "resetShading() with state SCANNING");
            result = ErrorCode.DRIVERBUSY.intValue();
            break;
        case CANCELING:
            Log.i(TAG, "resetShading() with state CANCELING");
            result = ErrorCode.DRIVERBUSY.intValue();
            break;
        }
        return result;
    }

    /**
     * Only PRELOADING leads to an unload call, which on success returns the state to SELECTED;
     * READY and SELECTED need no unload and return SUCCESS.
     */
    public int unloadIfLoaded(int lockId) {
        Log.d(TAG, "unloadIfLoaded()");
        if (mUnSelectReservationId != null) {
            Log.e(TAG, "unloadIfLoaded() with mUnSelectReservationId");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        if (mSenderState == null) {
            Log.i(TAG, "unloadIfLoaded() mSenderState is null");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        int result = ErrorCode.SUCCESS.intValue();
        switch (mSenderState) {
        case READY:
            Log.d(TAG, "unloadIfLoaded() with state READY");
            break;
        case SELECTED:
            Log.d(TAG, "unloadIfLoaded() with state SELECTED");
            break;
        case PRELOADING:
            Log.d(TAG, "unloadIfLoaded() with state PRELOADING");
            result = unloadScanner(lockId);
            break;
        case SCANNING:
            Log.i(TAG, "unloadIfLoaded() with state SCANNING");
            result = ErrorCode.DRIVERBUSY.intValue();
            break;
        case CANCELING:
            Log.i(TAG, "unloadIfLoaded() with state CANCELING");
            result = ErrorCode.DRIVERBUSY.intValue();
            break;
        }
        return result;
    }

    /**
     * In SELECTED or PRELOADING, sends the settings with setParam and starts scanning only if that
     * succeeded; with null settings setParam is skipped and the scan starts directly. SCANNING and
     * CANCELING return SUCCESS with no call, and READY returns SOFTERROR.
     */
    public int scan(final String filePath, final ScanSettingInfo scanSettingInfo, final int lockId){
        Log.d(TAG, "scan()");
        if (mUnSelectReservationId != null) {
            Log.e(TAG, "scan() with mUnSelectReservationId");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        if (mSenderState == null) {
            Log.i(TAG, "scan() mSenderState is null");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        int result = ErrorCode.SUCCESS.intValue();
        switch (mSenderState) {
        case READY:
            Log.e(TAG, "scan() with state READY");
            result = ErrorCode.SOFTERROR.intValue();
            break;
        case SELECTED:
        case PRELOADING:
            if (scanSettingInfo != null) {
                // The service receives scanSettingInfo.toString(), so that method's output is the
                // parameter string it must parse.
                result = setParam(scanSettingInfo.toString(), lockId);
            }
            if (ErrorCode.isSuccess(result)) {
                result = startScanning(filePath, lockId);
            } else {
                Log.e(TAG, "scan() setParam return " + result);
            }
            break;
        case SCANNING:
            Log.i(TAG, "scan() with state SCANNING");
            break;
        case CANCELING:
            Log.i(TAG, "scan() with state CANCELING");
            break;
        }
        return result;
    }
    /**
     * Only SCANNING forwards a cancel; success moves the state to CANCELING until onFinishScan
     * sets SELECTED. Every other state returns SUCCESS with no call.
     */
    public int cancel(int lockId){
        Log.d(TAG, "cancel()");
        if (mUnSelectReservationId != null) {
            Log.e(TAG, "scan() with mUnSelectReservationId");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        if (mSenderState == null) {
            Log.i(TAG, "scan() mSenderState is null");
            return ErrorCode.DRIVERBUSY.intValue();
        }

        int result = ErrorCode.SUCCESS.intValue();
        switch (mSenderState) {
        case READY:
        case SELECTED:
        case PRELOADING:
            Log.i(TAG, "scan() with state " + mSenderState);
            break;
        case SCANNING:
            result = cancelScanning(lockId);
            Log.i(TAG, "scan() with state SCANNING");
            break;
        case CANCELING:
            Log.i(TAG, "scan() with state " + mSenderState);
            break;
        }
        return result;
    }

    public boolean isScanning() {
        return (mSenderState != null && mSenderState == StateCode.SCANNING);
    }

    public boolean isCanceling() {
        return (mSenderState != null && mSenderState == StateCode.CANCELING);
    }

    /**
     * Returns null when the service is not connected or the remote call fails.
     */
    public String getParam(String params){
        try {
            return mService.getParam(params);
        } catch (NullPointerException ne) {
            Log.w(TAG, "getParam() DriverService has not been connected.");
            return null;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Falls back to mUnknownError, which is null if startService has never run.
     */
    public String getErrorMessage(int errorCode) {
        if (mService == null) {
            Log.w(TAG, "getErrorMessage() DriverService has not been connected.");
            return mUnknownError;
        }

        try {
            return mService.getErrorMessage(errorCode);
        } catch (RemoteException e) {
            e.printStackTrace();
            return mUnknownError;
        }
    }

    /**
     * Only the connection is checked, not the driver state; the arguments go to the service
     * unchanged and its result is returned as is.
     */
    public int createPdf(String pdfFilename, String[] imageFilename, int[] rotateInfo) {
        if (mService == null) {
            Log.w(TAG, "DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        }

        try {
            return mService.createPdfWithRotate(pdfFilename, imageFilename, rotateInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Same pattern as createPdf: connection check only, service result returned unchanged,
     * SOFTERROR when not connected or on remote failure.
     */
    public int rotateJpg(final String sourceFile, final String destFile, final int rotate) {
        if (mService == null) {
            Log.w(TAG, "DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        }

        try {
            return mService.rotateJpg(sourceFile, destFile, rotate);
        } catch (RemoteException e) {
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * On success sets SELECTED, drops a preload that belongs to another scanner and refreshes
     * mSelectedScannerSetting. A null service maps to DRIVERBUSY, an IllegalArgumentException or
     * RemoteException to SOFTERROR.
     */
    private int selectScanner(ScannerInfo scannerInfo, int lockId) {
        Log.d(TAG, "selectScanner()");
        try {
            int result = mService.selectScannerWithLockId(scannerInfo, lockId);
            if (ErrorCode.isSuccess(result)) {
                mSenderState = StateCode.SELECTED;
                // When mPreLoadedScanner is null the equals check is false and the field is simply
                // set to null again.
                if (!scannerInfo.equals(mPreLoadedScanner)) {
                    Log.d(TAG, "selectScanner() mPreLoadedScanner will be reset");
                    mPreLoadedScanner = null;
                }
                // The setting list is rebuilt only when the product name changes. A different unit
                // of the same product keeps the old list with the new ScannerInfo.
                if (mSelectedScannerSetting == null
                        || !mSelectedScannerSetting.first.getProductName().equals(scannerInfo.getProductName())) {
                    Log.d(TAG, "selectScanner() mSelectedScannerSetting will be reset");
                    // Runs after the service accepted the selection, and builds the list from
                    // getParam replies for the newly selected scanner.
                    storeScannableSettingInfo(scannerInfo);
                } else {
                    mSelectedScannerSetting = new Pair<ScannerInfo, ScannableSettingInfo>(scannerInfo, mSelectedScannerSetting.second);
                }
            }
            return result;
        } catch (NullPointerException ne) {
            Log.w(TAG, "selectScanner() DriverService has not been connected.");
            return ErrorCode.DRIVERBUSY.intValue();
        } catch (IllegalArgumentException ne) {
            Log.e(TAG, "selectScanner() return error.");
            return ErrorCode.SOFTERROR.intValue();
        }catch (RemoteException e){
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * The unselect is done with the service's unload call; on success the state is set to SELECTED
     * and the preload is forgotten, while mSelectedScannerSetting is left as it is.
     */
    private int unSelectScanner(int lockId) {
        Log.d(TAG, "unSelectScanner()");
        try {
            int result = mService.unloadScannerWithLockId(lockId);
            if (ErrorCode.isSuccess(result)) {
                mSenderState = StateCode.SELECTED;
                mPreLoadedScanner = null;
            }
            return result;
        } catch (NullPointerException ne) {
            Log.w(TAG, "unloadScanner() DriverService has not been connected.");
            return ErrorCode.DRIVERBUSY.intValue();
        }catch (RemoteException e){
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * On success only the cached state moves to PRELOADING; the preload outcome itself arrives
     * through onPreLoaded.
     */
    private int loadScanner(boolean isShadingOnly, boolean isSetParam, int lockId) {
        Log.d(TAG, "loadScanner()");
        try {
            int result = mService.loadScannerWithLockId(isShadingOnly, isSetParam, lockId);
            if (ErrorCode.isSuccess(result)) {
                mSenderState = StateCode.PRELOADING;
            }
            return result;
        } catch (NullPointerException ne) {
            Log.w(TAG, "loadScanner() DriverService has not been connected.");
            return ErrorCode.DRIVERBUSY.intValue();
        }catch (RemoteException e){
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    private int unloadScanner(int lockId) {
        Log.d(TAG, "unloadScanner()");
        try {
            int result = mService.unloadScannerWithLockId(lockId);
            if (ErrorCode.isSuccess(result)) {
                mSenderState = StateCode.SELECTED;
            }
            return result;
        } catch (NullPointerException ne) {
            Log.w(TAG, "unloadScanner() DriverService has not been connected.");
            return ErrorCode.DRIVERBUSY.intValue();
        }catch (RemoteException e){
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Unlike the other wrappers, a missing service gives SOFTERROR rather than DRIVERBUSY, and the
     * cached state is never changed.
     */
    private int clearShadingData(int lockId) {
        Log.d(TAG, "clearShadingData()");
        try {
            return mService.clearShadingDataWithLockId(lockId);
        } catch (NullPointerException ne) {
            Log.w(TAG, "clearShadingData() DriverService has not been connected.");
            return ErrorCode.SOFTERROR.intValue();
        }catch (RemoteException e){
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Success sets SCANNING at once, before any onReadImage arrives, so a cancel made right after
     * scan is forwarded to the service.
     */
    private int startScanning(String fileName, int lockId) {
        Log.d(TAG, "startScanning()");
        try {
            int result = mService.startScanningWithLockId(fileName, lockId);
            if (ErrorCode.isSuccess(result)) {
                mSenderState = StateCode.SCANNING;
            }
            return result;
        } catch (NullPointerException ne) {
            Log.w(TAG, "startScan() DriverService has not been connected.");
            return ErrorCode.DRIVERBUSY.intValue();
        }catch (RemoteException e){
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * CANCELING holds until onFinishScan sets SELECTED; during it scan and cancel return SUCCESS
     * without calling the service.
     */
    private int cancelScanning(int lockId) {
        Log.d(TAG, "cancelScanning()");
        try {
            int result = mService.cancelScanningWithLockId(lockId);
            if (ErrorCode.isSuccess(result)) {
                mSenderState = StateCode.CANCELING;
            }
            return result;
        } catch (NullPointerException ne) {
            Log.w(TAG, "cancelScanning() DriverService has not been connected.");
            return ErrorCode.DRIVERBUSY.intValue();
        }catch (RemoteException e){
            e.printStackTrace();
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    /**
     * Both failure cases fall through to the single SOFTERROR return at the end.
     */
    private int setParam(String params, int lockId){
        try {
            return mService.setParamWithLockId(params, lockId);
        } catch (NullPointerException ne) {
            Log.w(TAG, "setParam() DriverService has not been connected.");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ErrorCode.SOFTERROR.intValue();
    }

    /**
     * Builds the setting list from the service's replies: the code reads the reply to "#" as item
     * names separated by ";", and the reply to item + "#" as that item's values in the form
     * "<v1,v2,...>". A value reply not wrapped in angle brackets adds no tag for that item.
     */
    private void storeScannableSettingInfo(ScannerInfo info) {
        ScannableSettingInfo settingInfo = new ScannableSettingInfo();

        String scannableItems = getParam("#");
        // A null or empty reply, including null when the service is not connected, falls back to
        // the built-in four items and their values.
        if (scannableItems == null || scannableItems.equals("")) {
            // sender does not report scannable items: use the default list
            scannableItems = "Mode;Size;Resolution;Side";
            for (String key : scannableItems.split(";")) {
                String values;

                if (key.equals("Mode")) {
                    values = "<Color,Gray,Binary>";
                } else if (key.equals("Size")) {
                    values = "<Auto,LETTER,A4>";
                } else if (key.equals("Resolution")) {
                    values = "<300dpi,150dpi>";
                } else if (key.equals("Side")) {
                    values = "<BlankSkip,Duplex,Simplex>";
                } else {
                    values = "";
                }

                // Example: "<300dpi,150dpi>" loses its brackets and splits into the list [300dpi,
                // 150dpi], added under Resolution. The empty string of the else branch fails this
                // check, so a key without built-in values adds nothing.
                if (values.startsWith("<") && values.endsWith(">")) {
                    settingInfo.addTag(key,
                            Arrays.asList(values.substring(1, values.length() - 1).split(",")));
                }
            }
        } else {
            // query the selectable values of each reported item
            for (String item : scannableItems.split(";")) {
                String values = getParam(item + "#");
                if (values.startsWith("<") && values.endsWith(">")) {
                    settingInfo.addTag(item,
                            Arrays.asList(values.substring(1, values.length() - 1).split(",")));
                }
            }
        }

        // The new pair replaces any earlier list, even when only the built-in defaults were used.
        mSelectedScannerSetting = new Pair<ScannerInfo, ScannableSettingInfo>(info, settingInfo);

    }
}
