/*
 * Shows a grid of scanner entries chosen by the device's default locale country, with a footer
 * button under the grid. onViewCreated builds the adapter, grid and footer and wires both taps to
 * screen changes in the hosting MainActivity. onResume then sizes the grid and the footer button
 * from the screen width and refills the adapter. update reads mGridView and mCustomButton, so it
 * needs onViewCreated to have run first. The action bar title is set when the view is inflated.
 */
package jp.co.garmevia.cotm.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.ScannerInfo;
import jp.co.garmevia.cotm.widget.HeaderFooterGridView;

public class InitialFragment extends Fragment {

    public static InitialFragment newInstance() {
        return new InitialFragment();
    }

    //==== Variables
    private InitialGridAdapter mAdapter = null;
    private Button mCustomButton = null;
    private HeaderFooterGridView mGridView = null;


    //=============================================================================================
    //
    //  Override methods
    //
    //=============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Change top title
        activity.getSupportActionBar().setTitle(R.string.InitTitle);

        return inflater.inflate(R.layout.fragment_initial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The host must be a MainActivity, because both click handlers below cast to it to switch
        // screens.
        MainActivity activity = (MainActivity)getActivity();

        {
            mAdapter = new InitialGridAdapter(activity);

            mGridView = (HeaderFooterGridView) view.findViewById(R.id.gridView);

            // The footer is inflated with no parent; the grid attaches it, and passing false makes
            // the footer row unselectable.
            View footerView = LayoutInflater.from(getContext()).inflate(R.layout.grid_footer, null, false);
            mGridView.addFooterView(footerView,null,false);

            // The custom button lives inside the footer view, so it is looked up there rather than
            // in the fragment layout; update later resizes it through its RelativeLayout params.
            mCustomButton = (Button)footerView.findViewById(R.id.InitView);
            mCustomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)getActivity()).transitToNoScannerFragment();
                }
            });

            mGridView.setAdapter(mAdapter);

            // Every item leads to the same screen whatever its position, so the position and id
            // are not read.
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((MainActivity)getActivity()).transitToScannersFragmentOverTop();

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The layout is recomputed on each resume, so the sizes follow the current screen width
        // and orientation.
        update(getResources().getConfiguration());

        // A fresh list replaces the adapter's list on each resume, and setScanners does not
        // refresh the grid itself, so notifyDataSetChanged must follow.
        mAdapter.setScanners(defaultScanners());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Derives the grid's column width, padding and spacing and the footer button's size and
     * margins from the screen width in pixels; colCount must be at least 1, as both divisions use
     * it.
     */
    public void update(Configuration newConfig) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        float px = screenWidth;

        int btnH = (int)getContext().getResources().getDimension(R.dimen.btn_scanner_height);
        int colCount = getContext().getResources().getInteger(R.integer.integer_top_auto_row_count);

        mGridView.setNumColumns(colCount);

        // The gutter is 4% of the width; for example, at 1080 px it is 43 (43.2 truncated).
        int gutter = (int)(px*0.04);
        // Removes colCount+1 gutters and splits the rest; with 1080 px and 3 columns this is (1080
        // - 172) / 3 = 302.
        int columnWidth = (screenWidth - (gutter * (colCount+1)))/ colCount;

        mGridView.setHorizontalSpacing(0);
        mGridView.setColumnWidth(columnWidth);
        mGridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);

        // Shares the width the columns leave over among colCount+1 gaps: (1080 - 906) / 4 = 43;
        // the same value is reused as the vertical spacing.
        int padding = (screenWidth-(columnWidth*colCount))/ (colCount+1);
        // The top padding also clears one button height; clip-to-padding is off, so rows scroll
        // through that padding.
        mGridView.setPadding(0, padding+btnH, 0, 0);
        mGridView.setClipToPadding(false);
        mGridView.setVerticalSpacing(padding);

        {
            RelativeLayout.LayoutParams param = ((RelativeLayout.LayoutParams) mCustomButton.getLayoutParams());

            // The button is five button-heights wide; for example, btnH 100 gives 500 by 100.
            param.width = btnH * 5;
            param.height = btnH;
            // Centers the button, less one padding: (1080 - 500) / 2 - 43 = 247; the top margin is
            // 200 - 43 = 157.
            param.leftMargin = (screenWidth - param.width) / 2 - padding;
            param.topMargin = btnH * 2 - padding;

            // Landscape leaves one button height below the button and portrait two; any other
            // orientation keeps the previous bottom margin.
            if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
                param.bottomMargin = btnH;
            }
            if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
                param.bottomMargin = btnH * 2;
            }

            mCustomButton.setLayoutParams(param);
        }
    }



    //=============================================================================================
    //
    //  Private methods
    //
    //=============================================================================================

    private List<ScannerInfo> defaultScanners() {
        List<ScannerInfo> scanners = new ArrayList<ScannerInfo>();

        // Only the country code "JP" selects the first list of nine entries; any other country
        // gets the second list of ten. Each entry pairs a display name with a drawable id.
        String country = Locale.getDefault().getCountry();
        if (country.equals("JP")) {
            // JP
            scanners.add(new ScannerInfo("DR-P208II", R.drawable.drp208ii));
            scanners.add(new ScannerInfo("DR-P215II", R.drawable.drp215ii));
            scanners.add(new ScannerInfo("DR-C230", R.drawable.drc230));
            scanners.add(new ScannerInfo("DR-C240", R.drawable.drc240));
            scanners.add(new ScannerInfo("DR-S130", R.drawable.drs130));
            scanners.add(new ScannerInfo("DR-S150", R.drawable.drs150));
            scanners.add(new ScannerInfo("DR-S250N", R.drawable.drs250n));
            scanners.add(new ScannerInfo("DR-S350NW", R.drawable.drs350nw));
            scanners.add(new ScannerInfo("DR-M260", R.drawable.drm260));
        } else {
            // Other regions
            scanners.add(new ScannerInfo("P-208II", R.drawable.p208ii));
            scanners.add(new ScannerInfo("P-215II", R.drawable.p215ii));
            scanners.add(new ScannerInfo("DR-C230", R.drawable.drc230));
            scanners.add(new ScannerInfo("DR-C240", R.drawable.drc240));
            scanners.add(new ScannerInfo("R50", R.drawable.r50));
            scanners.add(new ScannerInfo("DR-S130", R.drawable.drs130));
            scanners.add(new ScannerInfo("DR-S150", R.drawable.drs150));
            scanners.add(new ScannerInfo("DR-S250N", R.drawable.drs250n));
            scanners.add(new ScannerInfo("DR-S350NW", R.drawable.drs350nw));
            scanners.add(new ScannerInfo("DR-M260", R.drawable.drm260));
        }

        return scanners;
    }

}
