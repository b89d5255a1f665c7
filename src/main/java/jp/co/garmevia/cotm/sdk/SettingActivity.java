/*
 * Hosts a scanner settings screen that another app starts for a result, adding a
 * SelectScannerAdapter-backed spinner above the settings list. Choosing a row selects that
 * scanner, refreshes the settings fields and saves the choice for the calling package; a new
 * connected-scanner list refills the adapter and tries to keep the previous choice. Tapping a
 * row's icon preloads that scanner behind a tagged loading dialog, which the preload callback
 * replaces with a scanner-info or error dialog. Closing the screen returns the chosen scanner id
 * and a parameter string to the caller, releases the selection and stops DriverService.
 */
package jp.co.garmevia.cotm.sdk;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.DriverService;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.widget.ConfirmDialog;
import jp.co.garmevia.cotm.widget.CustomProgressDialog;

public class SettingActivity extends AbsSettingActivity 
    implements View.OnClickListener, DialogInterface.OnDismissListener {
    
    private static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * Fragment tags; onPause, onSaveInstanceState and onPreLoadedWithStateAll find the dialogs
     * only through these strings.
     */
    private static final String KEY_DIALOG_LOADING = "loading";
    private static final String KEY_DIALOG_ERROR = "error";
    private static final String KEY_DIALOG_SCANNER_INFO = "scanner_info";
    
    /**
     * Calling package, read lazily by getCallingPackageName and kept once it is non-null.
     */
    private String mCallingPackageId;
    private Spinner mScannerSpinner;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SelectScannerAdapter adapter = new SelectScannerAdapter(this);
        adapter.setOnClickScannerDetailListener(new SelectScannerAdapter.OnClickScannerDetailListener() {
            @Override
            public void onClickScannerDetail(ScannerInfo si) {
                showPreloadDialog(si);
            }
        });
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.activity_setting);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Before Honeycomb the spinner is built with a themed context so its popup uses the
        // SdkSpinnerPopup style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Creates a default instance
            mScannerSpinner = new Spinner(this);
        } else {
            // Creates a default instance for the designated Theme
            ContextThemeWrapper contextThemeWrapper =
                    new ContextThemeWrapper(this, R.style.SdkSpinnerPopup);
            mScannerSpinner = new Spinner(contextThemeWrapper);
        }
        mScannerSpinner.setAdapter(adapter);
        mScannerSpinner.setLayoutParams(lp);
        mScannerSpinner.setAdapter(adapter);
        mScannerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                ScannerInfo scannerInfo = null;
                try {
                    scannerInfo = (ScannerInfo) adapterView.getItemAtPosition(position);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // selectScanner runs first because renewSetField reads values from the
                    // selected scanner; the choice is saved only after both succeed.
                    selectScanner(scannerInfo);
                    renewSetField();  // There is a parameter that obtained from the scanner.
                    saveSelectedScanner(getCallingPackage(), scannerInfo);
                } catch (NullPointerException e) {
                    Log.w(TAG, "onCreate() " + e.toString());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                ; // NOP
            }
        });
        // Inserting at the settings list's own index places the spinner directly above that list.
        ll.addView(mScannerSpinner, ll.indexOfChild(getSettingsList()));
        
        // getCallingPackage is null unless the activity was started for a result, so any other
        // launch fails here after the views are built.
        if (getCallingPackage() == null) {
            throw new ActivityNotFoundException("This activity must be started with startActivityForResult(Intent, int).");
        }

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        SelectScannerAdapter adapter = (SelectScannerAdapter) mScannerSpinner.getAdapter();
        // Resets the adapter to the last saved scanner for this caller, so the spinner shows that
        // name with a progress bar until a new list arrives.
        adapter.initialize(loadSelectedScannerInfo(getCallingPackageName()));
        adapter.notifyDataSetChanged();
        
        triggerOnChangeConnectedScanner();
    }
    
    @Override
    protected void onPause() {
        // release the preloaded scanner while the loading or scanner info dialog exists.
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment loading = (DialogFragment) fm.findFragmentByTag(KEY_DIALOG_LOADING);
        DialogFragment scannerInfo = (DialogFragment) fm.findFragmentByTag(KEY_DIALOG_SCANNER_INFO);
        // Either dialog means a scanner may have been preloaded, so it is released before the
        // activity leaves the foreground.
        if (loading != null || scannerInfo != null) {
            unloadScanner();
        }
        super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // dismiss selectable dialog for use onPause() safely.
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment loading = (DialogFragment) fm.findFragmentByTag(KEY_DIALOG_LOADING);
        // Both dialogs are dismissed before super saves state, so they are not restored, and any
        // later preload callback finds no loading dialog and does nothing.
        if (loading != null) {
            loading.dismiss();
        }
        DialogFragment scannerInfo = (DialogFragment) fm.findFragmentByTag(KEY_DIALOG_SCANNER_INFO);
        if (scannerInfo != null) {
            scannerInfo.dismiss();
        }
        super.onSaveInstanceState(outState);
    }
    
    /*************************************************************
     * event listener                                            *
     *************************************************************/
    // OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // remove cached shading data.
        case R.id.shading:
            clearShadingData();
            break;
        
        default:
            break;
        }
    }
    
    // OnDismissListener
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also called directly with a null dialog after a failed preload; it releases the
        // preloaded scanner and then asks for the connected list again.
        unloadScanner();
        triggerOnChangeConnectedScanner();
    }
    
    // Override Abstract
    @Override
    protected void onConnectDriverWithStateReady() {
        startService(new Intent(getApplicationContext(), DriverService.class));
        
        // Selects the current spinner row; on success it continues as if a selected-state callback
        // had reported SUCCESS.
        ScannerInfo scannerInfo = (ScannerInfo) mScannerSpinner.getSelectedItem();
        int result = selectScanner(scannerInfo);
        if (ErrorCode.isSuccess(result)) {
            onConnectDriverWithStateSelected(ErrorCode.SUCCESS.intValue());
        } else {
            showErrorDialog(result);
        }
    }
    
    @Override
    protected void onConnectDriverWithStateSelected(int errorCode) {
        super.onConnectDriverWithStateSelected(errorCode);
        
        startService(new Intent(getApplicationContext(), DriverService.class));
        
        // The spinner becomes visible only when the lock check succeeds; otherwise an error dialog
        // is shown.
        int result = isLockedByMe();
        if (ErrorCode.isSuccess(result)) {
            mScannerSpinner.setVisibility(View.VISIBLE);
        } else {
            showErrorDialog(result);
        }
    }
    
    @Override
    public void onChangeConnectedScanner(ScannerInfo[] scannerInfoArray) {
        super.onChangeConnectedScanner(scannerInfoArray);
        
        // By calling notifyDataSetChanged(),
        // AdapterView event listener "onItemSelected" will invoked.
        ScannerInfo si = (ScannerInfo) mScannerSpinner.getSelectedItem();
        SelectScannerAdapter adapter = (SelectScannerAdapter) mScannerSpinner.getAdapter();
        adapter.setScannerInfos(scannerInfoArray);
        adapter.notifyDataSetChanged();
        
        // Example: B was selected at position 1 and the new list is [B, C], so position 0 is
        // selected; if B is missing, whatever row the spinner now holds is selected and saved
        // explicitly.
        int position = adapter.getPosition(si);
        if (position != -1) {
            mScannerSpinner.setSelection(position);
        } else {
            si = (ScannerInfo) mScannerSpinner.getSelectedItem();
            selectScanner(si);
            renewSetField();
            saveSelectedScanner(getCallingPackage(), si);
        }
    }
    
    @Override
    protected void onPreLoadedWithStateAll(int errorCode, ScannerInfo scannerInfo) {
        FragmentManager fm = getSupportFragmentManager();
        // Acts only while the loading dialog exists, so a callback that arrives after the dialog
        // was dismissed is ignored.
        DialogFragment loading = (DialogFragment) fm.findFragmentByTag(KEY_DIALOG_LOADING);
        if (loading != null) {
            Log.d(TAG, "onPreLoaded() showScannerInfo");
            if (ErrorCode.isSuccess(errorCode)) {
                showScannerInfoDialog(scannerInfo);
            } else {
                showErrorDialog(errorCode);
                // On failure the preloaded scanner is released and the list requested again, as a
                // user dismissal would do.
                onDismiss(null);
            }
            
            loading.dismiss();
        }
    }
    
    @Override
    protected String getCallingPackageName() {
        if (mCallingPackageId == null) {
            mCallingPackageId = getCallingPackage();
        }
        return mCallingPackageId;
    }
    
    @Override
    protected boolean backToCallingActivity() {
        // The result is set before finish so the caller receives it; the scanner is then released
        // and DriverService stopped.
        setResult(RESULT_OK, makeResult());
        unselectScanner();
        stopService(new Intent(getApplicationContext(), DriverService.class));
        finish();
        return true;
    }
    
    private Intent makeResult() {
        Intent intent = new Intent();
        
        ScannerInfo scannerInfo = (ScannerInfo) mScannerSpinner.getSelectedItem();
        if (scannerInfo != null) {
            // Extras are keyed by this class's name plus a suffix; the scanner id is added only
            // when a row is selected, and the parameter only when getParam returns non-null.
            intent.putExtra(SettingActivity.class.getName() + ".selectScanner", scannerInfo.getScannerId());
        }
        String param = getParam("#*");
        if (param != null) {
            intent.putExtra(SettingActivity.class.getName() + ".setParam", param);
        }
        
        return intent;
    }
    
    // Override Abstract
    @Override
    protected boolean isEnabledHomeButton() {
        return false;
    }
    
    @Override
    protected boolean isSpecialItem(ItemData item) {
        return false;
    }
    
    @Override
    protected void setSpecialItemView(ViewHolder holder, ItemData data) {
        return;
    }
    
    @Override
    protected void showSpecialItemPicker(AdapterView<?> parent, int position) {
        return;
    }
    
    private void showPreloadDialog(ScannerInfo scannerInfo) {
        // preload the scanner. 
        CustomProgressDialog spinner = CustomProgressDialog.newInstance(R.string.sdk_dialog_scanner_info, R.string.viewer_dialog_waiting, 0);
        // Shown, and added at once, before loading starts, because the completion callback acts
        // only while this tagged dialog exists. On success it stays open until that callback.
        spinner.showNow(getSupportFragmentManager(), KEY_DIALOG_LOADING);
        
        try {
            // runs on the UI thread.
            int result = selectScanner(scannerInfo);
            if (ErrorCode.isSuccess(result)) {
                // On success nothing more happens here; the loading dialog stays open until
                // onPreLoadedWithStateAll receives the result.
                result = loadScanner(false);
                if (ErrorCode.isSuccess(result)) {
                    // success.
                    return;
                }
            } 
            // A failed select or load goes through the same callback with an empty ScannerInfo,
            // which shows the error, releases the scanner and dismisses the loading dialog.
            onPreLoadedWithStateAll(result, new ScannerInfo("", "", "", "", "", ""));
        } catch (NullPointerException e) {
            Log.w(TAG, "showPreloadDialog() " + e.toString());
        }
    }
    
    private void showErrorDialog(int errorCode) {
        // show error.
        String message = getErrorMessage(errorCode);
        ConfirmDialog dlg = ConfirmDialog.newInstance(getResources(), null, message);
        // Tagged "error", a tag that onPause and onSaveInstanceState do not look up, so this
        // dialog is left as it is.
        dlg.show(getSupportFragmentManager(), KEY_DIALOG_ERROR); 
    }
}
