/*
 * Lists the connected scanners and lets the user choose one. Tapping a row saves it through the
 * activity and pops back, while a row's icon opens the detail screen instead. onResume registers
 * the fragment as driver listener, restores the saved selection into the adapter and replays the
 * last connected list. onChangeConnectedScanner then fills the adapter. The search button asks the
 * activity to refresh and hides the content until the next list update shows it again. onPause
 * unregisters the listener.
 */
package jp.co.garmevia.cotm.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.DriverClientActivity;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.widget.LoadingFragment;

/**
 * Scanner一覧画面を表現します。
 */
public class ScannersFragment extends LoadingFragment implements DriverClientActivity.DriverClientListener {
    private static final String TAG = "ScannersFragment";

    private ListView mListView = null;
    private ScannersListAdapter mAdapter = null;

    /**
     * ScannersFragmentのインスタンスを生成します。
     * @return ScannersFragmentインスタンス
     */
    public static ScannersFragment newInstance() {
        return new ScannersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // menus.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateLoadingView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanners, container, false);
    }

    @Override
    public void onLoadingViewCreated(View view, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();
        // ActionBar
        activity.getSupportActionBar().setTitle(R.string.title_scanners);

        // mAdapter
        mAdapter = new ScannersListAdapter(getActivity());
        // A new adapter is made with each view, so the selection is not kept here and is restored
        // in onResume instead.
        mAdapter.setOnDetailClickListener(new ScannersListAdapter.OnDetailClickListener() {
            @Override
            public void onDetailClick(final ScannerInfo selectedScanner) {
                ((MainActivity) getActivity()).transitToScannerDetailFragment(selectedScanner);
            }
        });

        // mListView
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Marks the tapped row checked, saves it through the activity, then pops the back
                // stack to leave this list.
                ScannerInfo scanner = (ScannerInfo) mAdapter.getItem(i);
                mAdapter.selectScanner(scanner);
                mAdapter.notifyDataSetChanged();
                activity.saveSelectedScanner(scanner);
                getFragmentManager().popBackStack();
            }
        });
        // The view with android.R.id.empty is shown whenever the adapter has no scanners.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        // button(search)
        Button btn = (Button) view.findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScannerInfo scanner = mAdapter.getSelectedScanner();
                // Selects the stored scanner only if there is one and its product name is
                // non-empty. The refresh is requested either way, and the content stays hidden
                // until onChangeConnectedScanner shows it.
                if (scanner != null && scanner.getProductName().length() > 0) {
                    activity.select(scanner);
                }

                activity.triggerOnChangeConnectedScanner();
                setContentsVisibility(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        // registration listener
        activity.setDriverClientListener(this);
        // The saved selection is applied before the list is filled, so getView checks the right
        // row.
        ScannerInfo scanner = activity.loadSelectedScanner();
        mAdapter.selectScanner(scanner);

        ScannerInfo[] scanners = activity.getLastConnectedScanners();
        // Replays the last known list so rows appear without waiting for a change event.
        onChangeConnectedScanner(scanners);
    }

    @Override
    public void onPause() {
        ((MainActivity) getActivity()).setDriverClientListener(null);
        super.onPause();
    }

    @Override
    public void onChangeConnectedScanner(ScannerInfo[] scanners) {
        // If the view is not built yet, the list is left alone and only a refresh is requested.
        if(mListView == null || mAdapter == null){
            MainActivity mainUI = (MainActivity) getActivity();
            mainUI.triggerOnChangeConnectedScanner();
            return;
        }

        mListView.setVisibility(View.VISIBLE);
        mAdapter.setScanners(scanners);
        mAdapter.notifyDataSetChanged();
        setContentsVisibility(true);
    }

    @Override
    public void onPreLoaded(int err, ScannerInfo scanner) {
        // This screen makes no use of preload, image or scan events; it only logs them.
        Log.w(TAG, "onPreLoaded()");
    }

    @Override
    public void onReadImage(String path) {
        Log.w(TAG, "onReadImage()");
    }

    @Override
    public void onFinishScan(int err) {
        Log.w(TAG, "onFinishScan()");
    }
}
