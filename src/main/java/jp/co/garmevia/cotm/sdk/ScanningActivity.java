package jp.co.garmevia.cotm.sdk;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import jp.co.garmevia.cotm.driver.DriverService;
import jp.co.garmevia.cotm.util.FileEx;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.widget.ConfirmDialog;
import jp.co.garmevia.cotm.widget.CustomProgressDialog;

/**
 * Headless scan screen driven by scan service state callbacks. Every path ends in an error dialog
 * or finishAndSetResult(), which returns the sorted image paths.
 */
public class ScanningActivity extends DriverClientActivity {
    private static final String TAG = "ScanningActivity";

    //DialogTags
    private static final String KEY_DIALOG_PREPARING = "preparing";
    private static final String KEY_DIALOG_SCANNING = "scanning";
    private static final String KEY_DIALOG_CANCELING = "canceling";
    private static final String KEY_DIALOG_ERROR = "error";

    private boolean mWillScanWithAutoSelectionScanner = false;

    private static final int PERMISSIONS_REQUEST = 0;

    private boolean mPermissionHasSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // An empty view, so only the dialog fragments are visible.
        View dummyView = new View(this);
        setContentView(dummyView);
        getSupportActionBar().hide();
        startService(new Intent().setClassName("jp.co.garmevia.cotm", DriverService.class.getName()));

        // On a fresh start the prepare dialog is shown. After re-creation the restored scanning
        // dialog needs its cancel listener attached again.
        if (savedInstanceState == null) {
            mPermissionHasSelected = false;
            showPrepareDialog();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(KEY_DIALOG_SCANNING);
            if (fragment instanceof CustomProgressDialog) {
                prepareScanProgressDialog((CustomProgressDialog)fragment);
            }
        }
    }

    /**
     * Get the directory where the scan service app puts a scanned image file.
     * The directory is taken from the Intent that started this Activity.
     *
     * @return the directory where a scanned image file will be put, or null if the caller did not set one
     */
    @Override
    protected File getScannedDirectory() {
        String scannedDir = IDriverIntent.getScannedDirectoryFromIntent(getIntent());
        if (scannedDir == null) {
            // Caller Application dose not set a target directory
            Log.w(TAG, "getScannerDirectory() Caller Application dose not set a target directory!");
            return null;
        }

        // A directory that does not exist is still returned; it is only logged.
        File file = new File(scannedDir);
        if (!file.exists()) {
            Log.w(TAG, "getScannerDirectory() Caller Application dose not set a valid target directory!");
        }

        return file;
    }

    /**
     * Called when we connected to the scan service app via AIDL and that scan service app has been Standby.
     * An empty device id in the ScannerInfo selects the scanner automatically.
     */
    @Override
    protected void onConnectDriverWithStateReady() {
        Log.d(TAG, "onConnectDriverWithStateReady()");
        ScannerInfo scannerInfo = getScannerInfo();

        // An empty device id means the scanner is chosen later in onChangeConnectedScanner().
        if (scannerInfo.getDeviceId().length() == 0) {
            // Auto scanner selection
            mWillScanWithAutoSelectionScanner = true;
            triggerOnChangeConnectedScanner();
        }
        else {
            selectScannerAndShowUI(scannerInfo);
        }
    }

    private ScannerInfo getScannerInfo() {
        ScannerInfo scannerInfo = IDriverIntent.getScannerInfoFromIntent(getIntent());
        if (scannerInfo == null) {
            // Caller Application dose not set a ScannerId
            Log.w(TAG, "getScannerInfo() Caller Application dose not set a ScannerInfo!");
            // Falls back to the selection saved for the calling package. getCallingPackage() is
            // null unless this activity was started for a result.
            scannerInfo = loadSelectedScannerInfo(getCallingPackage());
        }

        return scannerInfo;
    }

    private void selectScannerAndShowUI(ScannerInfo scannerInfo) {
        int selectResult = selectScanner(scannerInfo);
        if (ErrorCode.isSuccess(selectResult)) {
            setParamAndScanIfPermitted();
        }
        else {
            showErrorDialogIfNeeded(selectResult);
        }
    }

    /**
     * Called when we connected to the scan service app via AIDL and that scan service app has been Selected.
     * @param state drawoutState : the lock-state of scanner
     */
    @Override
    protected void onConnectDriverWithStateSelected(int state) {
        Log.d(TAG, "onConnectDriverWithStateSelected()");
        // The lock is checked before the reported state, so a lock held by another app is reported
        // first.
        int lockResult = isLockedByMe();
        if (ErrorCode.isError(lockResult)) {
            showErrorDialogIfNeeded(lockResult);
        }
        else if (ErrorCode.isError(state)) {
            showErrorDialogIfNeeded(state);
        }
        else {
            setParamAndScanIfPermitted();
        }
    }

    private void setParamAndScanIfPermitted() {
        if (ActivityCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The first denial leads to a permission request. Once the user has answered, a
            // missing grant shows the NOSDCARD error.
            if (mPermissionHasSelected) {
                showErrorDialogIfNeeded(ErrorCode.NOSDCARD.intValue());
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
            }
        } else {
            setParamAndScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grant array comes from an interrupted request. It is ignored and the flag stays
        // false, so the next attempt asks again.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setParamAndScan();
            } else {
                showErrorDialogIfNeeded(ErrorCode.NOSDCARD.intValue());
            }
            mPermissionHasSelected = true;
        }
    }

    private void setParamAndScan() {
        String scanSettings = IDriverIntent.getScanSettingsFromIntent(getIntent());
        // Scan settings are optional; without them the scanner keeps its current parameters.
        if (scanSettings != null) {
            Log.d(TAG, "setParamAndScan() setParam:" + scanSettings);
            setParam(scanSettings);
        }

        int startResult = startScan();
        if (ErrorCode.isError(startResult)) {
            showErrorDialogIfNeeded(startResult);
        }
        else {
            showScanProgressDialog();
        }
    }

    /**
     * Called when we connected to the scan service app via AIDL and the scan service app does PreLoad for your target Scanner.
     * @param state drawoutState : the lock-state of scanner
     */
    @Override
    protected void onConnectDriverWithStatePreLoading(int state) {
        Log.d(TAG, "onConnectDriverWithStatePreLoading()");

        // The lock is queried only when the preload state itself succeeded.
        if (ErrorCode.isSuccess(state)) {
            // Check if the scanner is locked by this app
            state = isLockedByMe();
        }

        if (ErrorCode.isError(state)) {
            showErrorDialogIfNeeded(state);
        }
    }

    /**
     * Called when we connected to the scan service app via AIDL and that scan service app has been Scanning.
     */
    @Override
    protected void onConnectDriverWithStateScanning() {
        Log.d(TAG, "onConnectDriverWithStateScanning()");
        int lockResult = isLockedByMe();
        if (ErrorCode.isError(lockResult)) {
            showErrorDialogIfNeeded(lockResult);
        }
        else {
            showScanProgressDialog();
        }
    }

    /**
     * Called when we connected to the scan service app via AIDL and that scan service app has been Canceling.
     */
    @Override
    protected void onConnectDriverWithStateCanceling() {
        Log.d(TAG, "onConnectDriverWithStateCanceling()");
        int lockResult = isLockedByMe();
        if (ErrorCode.isError(lockResult)) {
            showErrorDialogIfNeeded(lockResult);
        }
        else {
            showScanCancelDialog();
        }
    }

    /**
     * Called when AutoScannerSelection has changed connected scanners.
     * @param scanners : currently connected scanners.
     */
    @Override
    protected void onChangeConnectedScanner(ScannerInfo[] scanners) {
        Log.d(TAG, "onChangeConnectedScanner()");
        if (mWillScanWithAutoSelectionScanner) {
            // Cleared first, so only the first scanner list after connecting is used. The first
            // scanner with the same product name wins.
            mWillScanWithAutoSelectionScanner = false;
            ScannerInfo scannerInfo = getScannerInfo();
            for (ScannerInfo info : scanners) {
                if (scannerInfo.getProductName().equals(info.getProductName())) {
                    selectScannerAndShowUI(info);
                    return;
                }
            }
            // NODEVICE is never a success code, so the error dialog is shown directly.
            showErrorDialog(ErrorCode.NODEVICE.intValue());
        }
    }

    /**
     * Called when the scan service app has done PreLoad for your target Scanner.
     * @param drawoutState lock-state of target Scanner. This may represents that another App has locked target Scanner already.
     * @param scannerInfo target Scanner
     */
    @Override
    protected void onPreLoadedWithStateAll(int drawoutState, ScannerInfo scannerInfo) {
        Log.d(TAG, "onPreLoaded");
        // A finished preload continues exactly like connecting in the Selected state.
        onConnectDriverWithStateSelected(drawoutState);
    }

    /**
     * Called when we scanned a sheet of paper and the scan service app wrote a TemporaryFile of an image file.
     * @param filepath full path of a TemporaryFile written by the scan service app.
     */
    @Override
    protected void onReadImage(String filepath) {
        Log.d(TAG, "onReadImage()");
        showScanProgressDialog();
    }

    /**
     * Called when scanning was finished by the scan service app via AIDL.
     * This method may be called by many reasons such as errors, user operations, empty paper.
     * We must to show an error message to user when the error has occurred and so should finish this App.
     * We should finish this App when errorCode is either ErrorCode.SUCCESS or ErrorCode.NOPAPER.
     * Finish this App by calling finishAndSetResult()
     * @param errorCode code of error
     */
    @Override
    protected void onFinishScan(int errorCode) {
        Log.d(TAG, "onFinishScan()");
        // Undoes the keep-screen-on flag added when the progress dialog was shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showErrorDialogIfNeeded(errorCode);
    }

    private void showErrorDialogIfNeeded(int errorCode) {
        // Running out of paper is a normal end of a scan batch, not an error.
        if (errorCode == ErrorCode.NOPAPER.intValue() || errorCode == ErrorCode.SUCCESS.intValue()) {
            finishAndSetResult();
        }
        else {
            showErrorDialog(errorCode);
        }
    }

    private void finishAndSetResult() {
        // The service is stopped only if the scanner was released.
        if (unselectScanner() == ErrorCode.SUCCESS.intValue()) {
            stopService(new Intent().setClassName("jp.co.garmevia.cotm", DriverService.class.getName()));
        }
        setResult(RESULT_OK, makeResult());
        finish();
    }
    /**
     * Get the Intent containing scanned image paths
     *
     * @return the Intent containing scanned image paths
     */
    private Intent makeResult() {
        final String[] imagePaths = FileEx.listImageFullPaths(getScannedDirectory());

        // Plain lexicographic order: "img10.jpg" sorts before "img2.jpg".
        Arrays.sort(imagePaths, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        Intent data = new Intent();
        // The caller reads the image paths from this extra key.
        data.putExtra("jp.co.garmevia.cotm.sdk.ScanningActivity.images", imagePaths);
        return data;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(this, "The process for Back key haven't implemented.", Toast.LENGTH_LONG).show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showPrepareDialog() {
        CustomProgressDialog.newInstance(
                jp.co.garmevia.cotm.R.string.viewer_dialog_detect,
                jp.co.garmevia.cotm.R.string.viewer_dialog_detecting, 0).show(
                getSupportFragmentManager(), KEY_DIALOG_PREPARING);
    }

    private void showScanProgressDialog() {
        // Image callbacks call this repeatedly, so an existing dialog is kept. An open cancel
        // dialog takes precedence over scan progress.
        if (getSupportFragmentManager().findFragmentByTag(KEY_DIALOG_SCANNING) != null) {
            Log.d(TAG, "ScanProgressDialog is already shown");
            return;
        }

        if (getSupportFragmentManager().findFragmentByTag(KEY_DIALOG_CANCELING) != null) {
            Log.d(TAG, "CancelDialog is shown. We should not show ScanProgressDialog");
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // In "Single" feed mode the dialog says it is waiting for paper.
        String mode = getParam("FeedMode*");
        CustomProgressDialog dialog = CustomProgressDialog.newInstance(
                jp.co.garmevia.cotm.R.string.viewer_dialog_scan,
                mode.equals("Single") ?
                jp.co.garmevia.cotm.R.string.viewer_dialog_waiting_paper :
                jp.co.garmevia.cotm.R.string.viewer_dialog_waiting,
                android.R.string.cancel);
        prepareScanProgressDialog(dialog);

        dialog.show(getSupportFragmentManager(), KEY_DIALOG_SCANNING);

        // The prepare dialog is dismissed only after the progress dialog has been shown.
        DialogFragment fragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag(KEY_DIALOG_PREPARING);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    private void prepareScanProgressDialog(CustomProgressDialog dialog) {
        dialog.setOnCancelClickListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The canceling dialog is shown before the cancel request, so it is in place when
                // the Canceling state arrives.
                showScanCancelDialog();
                cancelScanning();
            }
        });
    }

    private void showScanCancelDialog() {
        CustomProgressDialog.newInstance(
                0,
                jp.co.garmevia.cotm.R.string.viewer_dialog_canceling, 0).show(
                getSupportFragmentManager(), KEY_DIALOG_CANCELING);
    }

    private void showErrorDialog(int errorCode) {
        String errMessage = getErrorMessage(errorCode);

        ConfirmDialog dialog = ConfirmDialog.newInstance(getResources(), "", errMessage, android.R.string.ok, 0);
        dialog.setOnConfirmResultListener(new ConfirmDialog.OnConfirmResultListener() {
            @Override
            public void onResult(boolean ok) {
                if (ok) {
                    // Confirming any error always releases the scanner and finishes with the
                    // images scanned so far.
                    finishAndSetResult();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), KEY_DIALOG_ERROR);

        // The error dialog replaces every progress dialog that is still open.
        DialogFragment fragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag(KEY_DIALOG_PREPARING);
        if (fragment != null) {
            fragment.dismiss();
        }

        fragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag(KEY_DIALOG_SCANNING);
        if (fragment != null) {
            fragment.dismiss();
        }

        fragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag(KEY_DIALOG_CANCELING);
        if (fragment != null) {
            fragment.dismiss();
        }
    }
}
