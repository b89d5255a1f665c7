/*
 * Screen shown when no scanner is connected. It sets the ActionBar title and offers one button
 * that asks the hosting MainActivity to show TopFragment. The button's size and bottom margin are
 * derived from the btn_scanner_height dimension and the screen orientation. They are applied on
 * each resume, and MainActivity calls update again after a configuration change while the fragment
 * is visible.
 */
package jp.co.garmevia.cotm.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import jp.co.garmevia.cotm.R;

/**
 * Scannerが接続されていない場合に表示される画面
 */
public class NoScannerFragment extends Fragment {
    private static final String TAG = "NoScannerFragment";

    private Button mCustomButton = null;

    public static NoScannerFragment newInstance() {
        return new NoScannerFragment();
    }

    public NoScannerFragment() {
        super();
    }

    /**
     * Fragmentを新規作成したときに呼ばれる
     *
     * @param savedInstanceState Fragmentの再生成時は復旧値が入っている
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment as taking part in the host's options menu.
        setHasOptionsMenu(true);

    }

    /**
     * ViewがCreateされる時に呼ばれる
     *
     * @param inflater
     * @param container viewの所属するparent
     * @param savedInstanceState Fragmentの再生成時は復旧値が入っている
     * @return InflateしたViewの返り値
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assumes the host is an AppCompatActivity with a support ActionBar.
        final ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionbar.setTitle(R.string.InitTitle);

        return inflater.inflate(R.layout.fragment_no_scanner, container, false);
    }

    /**
     * ActivityのonCreate完了後に呼ばれる
     *
     * @param savedInstanceState Fragmentの再生成時は復旧値が入っている
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The button must be bound here before onResume runs, because update reads its layout
        // params.
        mCustomButton = (Button)view.findViewById(R.id.InitView);
        mCustomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TopFragmentへ
                ((MainActivity) getActivity()).transitToTopFragment();
            }
        });
    }

    //-------------------------------------------------------
    // Fragment lifecycle
    //-------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // Applies the layout for the current orientation when the screen appears, not only when
        // the orientation changes later.
        update(getResources().getConfiguration());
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
     * 向き変更イベント
     */
    public void update(Configuration newConfig) {
        // Layout設定
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCustomButton.getLayoutParams();
        int layout_width = 0;
        int orientation = newConfig.orientation;
        int btn_scanner_height = (int) getContext().getResources().getDimension(R.dimen.btn_scanner_height);
        // Example with btn_scanner_height = 48 px: landscape gives a bottom margin of 48, portrait
        // gives 96, and both get width 240 and height 48. For any other orientation value, the
        // existing bottom margin is left unchanged.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 可変とするもの
            params.bottomMargin     = btn_scanner_height;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 可変とするもの
            params.bottomMargin     = btn_scanner_height*2;
        }
        layout_width = btn_scanner_height*5;
        //固定とするもの
        params.width            = layout_width;
        params.height           = btn_scanner_height;
        mCustomButton.setLayoutParams(params);
    }

}
