/*
 * Shows one scanner's details and offers a button to clear its shading data. The scanner comes in
 * through the fragment arguments. The details are connection state, address, id and usage
 * counters. onResume registers the fragment as the activity's driver listener and replays the last
 * connected scanner list. onChangeConnectedScanner then looks for the chosen scanner, selects it
 * and requests a preload. onPreLoaded takes an error code and either sets a state or reads
 * counters with getParam to fill the adapter. onPause unregisters the listener. mSelected and
 * mAdapter are shared by all of these callbacks.
 */
package jp.co.garmevia.cotm.main;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.DriverClientActivity;
import jp.co.garmevia.cotm.driver.ProductList;
import jp.co.garmevia.cotm.driver.ScannerInfoEx;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.widget.ConfirmDialog;
import jp.co.garmevia.cotm.widget.LoadingFragment;

/**
 * スキャナー詳細画面を表現します。
 */
public class ScannerDetailFragment extends LoadingFragment implements DriverClientActivity.DriverClientListener {
    private static final String TAG = "ScannerDetailFragment";

    private ScannerDetailListAdapter mAdapter = null;
    /**
     * Starts as the scanner from the arguments. Once the matching entry of a connected list is
     * found, it is replaced by that entry, and later calls use it.
     */
    private ScannerInfo mSelected = null;

    /**
     * ScannerDetailFragmentのインスタンスを生成します。
     * @param scanner 選択されたScanner
     * @return ScannerDetailFragmentインスタンス
     */
    public static ScannerDetailFragment newInstance(ScannerInfo scanner) {
        ScannerDetailFragment fragment = new ScannerDetailFragment();

        Bundle args = new Bundle();
        // Stored in the arguments bundle so the chosen scanner is still there when Android
        // re-creates the fragment.
        args.putParcelable(ARGS_SELECTED_SCANNER, scanner);

        fragment.setArguments(args);
        return fragment;

    }
    //Parameters
    /**
     * 選択されたScanner格納用ARGS.
     */
    private static final String ARGS_SELECTED_SCANNER = ScannerDetailFragment.class.getName() + ".ARGS_SELECTED_SCANNER";

    //Dialog
    /**
     * エラーダイアログのTAG
     */
    private static final String DIALOG_ERROR = ScannerDetailFragment.class.getName() + ".DIALOG_ERROR";
    /**
     * シェーディングデータクリアのダイアログTAG
     */
    private static final String DIALOG_CLEAR_SHADING = ScannerDetailFragment.class.getName() + ".DIALOG_CLEAR_SHADING";

    @Override
    public View onCreateLoadingView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanner_detail,container,false);
    }

    @Override
    public void onLoadingViewCreated(View view, Bundle savedInstanceState){
        MainActivity activity = (MainActivity) getActivity();

        // the ActionBar
        ActionBar ab = activity.getSupportActionBar();
        // A null argument is only logged, and only when an ActionBar exists. The title is set only
        // when both are present.
        mSelected = getArguments().getParcelable(ARGS_SELECTED_SCANNER);
        if (ab != null) {
            if (mSelected != null) {
                ab.setTitle(mSelected.getProductName());
            } else {
                Log.e(TAG, "ARGS_SELECTED_SCANNER is empty");
            }
        } else {
            Log.w(TAG, "Cannot get ActionBar");
        }

        // mAdapter
        if (mAdapter == null) {
            // The adapter is created once per fragment instance, so a rebuilt view keeps the state
            // and info rows already set.
            mAdapter = new ScannerDetailListAdapter(activity);
        }

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

        // button(clear shading data)
        View button = view.findViewById(R.id.button);
        // The clear-shading button stays visible only when ProductList maps the product name to an
        // id and the name is not DR-C225W. A DR-C225W hides the button even if it has an id.
        Integer scannerProductId = ProductList.getScannerProductId(mSelected.getProductName());
        if ("DR-C225W".equals(mSelected.getProductName())) {
            button.setVisibility(View.GONE);
        } else if (scannerProductId == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearShadingDataDialog();
                }
            });
        }

        // dismiss a leftover clear shading dialog
        ConfirmDialog dialog = (ConfirmDialog) getChildFragmentManager().findFragmentByTag(DIALOG_CLEAR_SHADING);
        // A clear-shading confirmation left over from an earlier view is dismissed, so the user
        // must press the button again.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        // registration listener
        activity.setDriverClientListener(this);

        ScannerInfo[] scanners = activity.getLastConnectedScanners();
        // Replays the last known list so the state row updates at once, without waiting for a
        // change event.
        onChangeConnectedScanner(scanners);
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity activity = (MainActivity) getActivity();
        // Clears the listener so driver callbacks stop reaching this fragment while it is paused.
        activity.setDriverClientListener(null);
    }

    @Override
    public void onChangeConnectedScanner(ScannerInfo[] scanners) {
        // Search the selected device
        MainActivity activity = (MainActivity) getActivity();
        // Preload is attempted only if select succeeds. If either call fails, the loop goes on to
        // the remaining entries instead of stopping.
        for (final ScannerInfo scanner : scanners) {
            // connected!
            if (ScannerInfoEx.isSameScanner(scanner, mSelected)) {
                // preload
                mSelected = scanner;
                int err = activity.select(scanner);
                if (ErrorCode.isSuccess(err)) {
                    err = activity.preloadIfHasNot();
                }

                if (ErrorCode.isSuccess(err)) {
                    mAdapter.setStateConnected();
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
        // Reached when no entry matched, or when every matching entry failed to select or preload.
        Log.i(TAG, "onChangeConnectedScanner() scanner not found");

        mAdapter.setStateDisconnected();
        mAdapter.notifyDataSetChanged();

        // Marks the scanner disconnected and asks the activity to refresh the connected scanner
        // list.
        activity.triggerOnChangeConnectedScanner();

    }

    @Override
    public void onPreLoaded(int err, ScannerInfo scanner) {
        MainActivity activity = (MainActivity) getActivity();
        // A null adapter means no view has been built yet. The result is dropped and a list
        // refresh is requested instead.
        if (mAdapter == null) {
            activity.triggerOnChangeConnectedScanner();
            return;
        }

        if (ErrorCode.isError(err)) {
            // Three error cases. "Used by another" sets a used state and then still falls through
            // to read the parameters. Autostart shows the error dialog at most once and leaves the
            // adapter unchanged. Any other error marks the scanner disconnected and requests a
            // refresh.
            if (ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue() == err) {
                // other application is doing scanning
                mAdapter.setStateUsed(ScannerInfoEx.getWifiUsed(scanner));
            } else if (ErrorCode.NODEVICE_BECAUSE_AUTOSTART_ON.intValue() == err) {
                // we will use autostart. so stop my preloading.
                // show error dialog
                boolean isShowing = getChildFragmentManager().findFragmentByTag(DIALOG_ERROR) != null;
                if (isShowing) {
                    // already shown
                } else {
                    showErrorMessage(activity.getErrorMessage(err));
                }
                return;
            } else {
                mAdapter.setStateDisconnected();
                mAdapter.notifyDataSetChanged();
                activity.triggerOnChangeConnectedScanner();
                return;
            }
        }

        // getScanParam
        String param = activity.getParam("");
        Integer scannerProductId = ProductList.getScannerProductId(mSelected.getProductName());
        String id =  scanner.getDeviceId();
        String totalCount = null;
        String rollerCount = null;
        String padCount = null;
        // Counters are read only for products known to ProductList. Otherwise they stay null, and
        // setInfo adds no rows for them.
        if (scannerProductId != null) {
            totalCount = activity.getParam("TotalCount*");
            if (param.contains("RollerCount")) {
                rollerCount = activity.getParam("RollerCount*");
            }
            if (param.contains("PadCount")) {
                padCount = activity.getParam("PadCount*");
            }
        }

        // Information
        String ip = null;
        String mac = null;
        // A Wi-Fi scanner shows IP and MAC and drops the device id. Any other scanner shows only
        // the id, followed by whichever counters were read.
        if (ScannerInfoEx.isScannerInfoWifi(scanner)) {
            ip = ScannerInfoEx.getWifiIp(scanner);
            mac = ScannerInfoEx.getWifiMac(scanner);
            id = null;

        }

        mAdapter.setInfo(ip, mac, id, totalCount, rollerCount, padCount);
        mAdapter.notifyDataSetChanged();
        // The content is revealed only after the info rows have been filled.
        setContentsVisibility(true);
    }

    @Override
    public void onReadImage(String path) {
    }

    @Override
    public void onFinishScan(int err) {
    }

    /**
     * エラーダイアログを表示します。
     * @param message 表示メッセージ
     */
    private void showErrorMessage(String message) {
        ConfirmDialog dialog;
        dialog = ConfirmDialog.newInstance(getResources()
            , null                               // title
            , message                            // message
            , android.R.string.ok                // OK ID
            , 0);                                // Cancel ID
        dialog.setOnConfirmResultListener(new ConfirmDialog.OnConfirmResultListener() {
            @Override
            public void onResult(boolean isOk) {
                // Any answer pops the parent's back stack, which leaves the detail screen after
                // the error.
                getFragmentManager().popBackStack();
            }
        });

        dialog.show(getChildFragmentManager(), DIALOG_ERROR);
    }

    /**
     * データクリアダイアログを表示します。
     */
    private void showClearShadingDataDialog() {
        ConfirmDialog dialog;
        dialog = ConfirmDialog.newInstance(getResources()
            , 0                                                      // title id
            , R.string.scanner_detail_clear_shading_confirm          // message
            , android.R.string.yes                               // OK ID
            , android.R.string.no);                              // CANCEL ID
        dialog.setOnConfirmResultListener(new ConfirmDialog.OnConfirmResultListener() {
            @Override
            public void onResult(boolean isOk) {
                // clear
                if (isOk) {
                    // Shading is reset only on Yes. The toast appears only when the reset
                    // succeeds; a failure shows nothing.
                    int err = ((DriverClientActivity) getActivity()).resetShading();
                    if (ErrorCode.isSuccess(err)) {
                        Toast.makeText(getActivity(), R.string.scanner_detail_clear_shading_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        dialog.show(getChildFragmentManager(), DIALOG_CLEAR_SHADING);
    }
}
