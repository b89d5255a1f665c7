/*
 * Shows the pages of a PageInfo in a swipeable ViewPager nested in a parent ViewerFragment, and
 * keeps the action bar title as the 1-based page number out of the total. The parent pushes data
 * in through updatePages. Rotate and delete send the current position to the parent, take back the
 * new PageInfo, and push it into the adapter followed by notifyDataSetChanged. mPages and
 * mSelectedPage are held here, so an updatePages call made before the view exists is applied later
 * in onViewCreated. Deletion goes through a confirm dialog whose listener is attached again after
 * recreation, and onPause saves the selected page to shared preferences.
 */
package jp.co.garmevia.cotm.viewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.widget.ConfirmDialog;
import jp.co.garmevia.cotm.widget.ImageZoomView;

public class ViewerPagerFragment extends Fragment implements ViewerFragment.ViewerFragmentCallback {

    private static final String TAG = "ViewerPagerFragment";
    /**
     * Tag under which the delete dialog is shown, so onViewCreated can find it again after
     * recreation.
     */
    private static final String DIALOG_DELETE =
        ViewerPagerFragment.class.getName() + ".DIALOG_DELETE";

    private ViewPager mViewPager;
    private ImageZoomView mSnapshot;
    private ViewerPagerAdapter mPagerAdapter;
    private PageInfo mPages = new PageInfo();
    /**
     * 0-based index of the selected page, set by page swipes and by updatePages and saved in
     * onPause.
     */
    private int mSelectedPage = 0;

    static ViewerPagerFragment newInstance() {
        return new ViewerPagerFragment();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // ImageLoaderに画面サイズを設定しておく
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getActivity().getWindowManager();
        wm.getDefaultDisplay().getMetrics( metrics );
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // The cast throws ClassCastException unless this fragment is nested in a ViewerFragment;
        // the screen size is handed to the parent's pager image loader.
        ViewerFragment fragment = (ViewerFragment)getParentFragment();
        fragment.getPagerImageLoader().setCanvasSize( width, height );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewer_pager, container, false);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        mPagerAdapter = new ViewerPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager)view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        // Clears existing listeners first, so only this one reacts to page changes.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The title is refreshed before mSelectedPage changes, using the new position.
                    updateTitle(position);
                    mSelectedPage = position;
                }
            });
        mSnapshot = (ImageZoomView)view.findViewById(R.id.snapshot);

        // 保持しているページと選択位置をアダプタに反映する
        updatePages(mPages,mSelectedPage);

        // ダイアログを再生成
        if (savedInstanceState != null) {
            FragmentManager fm = getChildFragmentManager();
            // A dialog restored by the FragmentManager is a new instance without the result
            // listener, so prepareDeleteDialog attaches it again.
            ConfirmDialog dialog = (ConfirmDialog)fm.findFragmentByTag(DIALOG_DELETE);
            if (dialog != null) prepareDeleteDialog(dialog);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 選択されていたページを記憶
        String key = getString( R.string.pref_key_view_selected_page );
        SharedPreferences pref = getActivity().getSharedPreferences( getString(R.string.pref_key), Activity.MODE_PRIVATE );
        // commit() writes synchronously, so the position is stored by the time onPause returns.
        pref.edit().putInt( key, mSelectedPage ).commit();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_viewer_pager, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item falls through to the superclass.
        switch (item.getItemId()) {
        case R.id.action_delete:
            deletePages();
            return true;
        case R.id.action_rotate:
            rotatePages();
            return true;
        case R.id.action_thumbnail:
            // The overlay shows the current image while the parent switches to the thumbnail
            // screen at the current item.
            showSnapshotForTransitionAnimation( true );
            ViewerFragment parent = (ViewerFragment) getParentFragment();
            parent.transitToThumbFragment(mViewPager.getCurrentItem());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------
    // implements ViewerFragmentCallback
    //--------------------------------------------------------------

    @Override
    public void updatePages( PageInfo pages, final int selected ) {
        mPages = pages;
        mSelectedPage = selected;
        // The adapter is null until onViewCreated; the values stored above are applied there
        // instead.
        if ( mPagerAdapter != null ) {
            mPagerAdapter.setPages(mPages);
            // Because getItemPosition answers POSITION_NONE, every page fragment is rebuilt with
            // the new data.
            mPagerAdapter.notifyDataSetChanged();

            // ViewPagerは更新前に選択していた画像を勝手に憶えているようなので必要に応じて合わせる
            mViewPager.setCurrentItem(mSelectedPage);
            updateTitle(mSelectedPage);
        }
    }

    @Override
    public void rotatePages() {
        // The guard covers calls that arrive before the view exists or after it is gone.
        if ( mViewPager == null || mPagerAdapter == null ) {
            Log.w(TAG, "rotatePages() is ignored");
            return;
        }

        // A single-element list holding the current position; the parent returns the updated
        // PageInfo.
        List<Integer> pos = new ArrayList<>();
        pos.add(mViewPager.getCurrentItem());
        mPages = ((ViewerFragment)getParentFragment()).rotatePages(pos);
        mPagerAdapter.setPages(mPages);
        // The title is not updated here because rotating leaves the page count unchanged.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void deletePages() {

        // 削除確認ダイアログ生成
        ConfirmDialog dialog = ConfirmDialog.newInstance(
            getResources(),
            0,  // アイコンは表示させない
            R.string.viewer_dialog_delete_message_single,
            R.string.viewer_dialog_delete_confirm_yes,
            android.R.string.cancel );
        // The listener is attached before show, so the result is delivered from the first display
        // onward.
        prepareDeleteDialog(dialog);
        dialog.show(getChildFragmentManager(), DIALOG_DELETE);
    }

    private void prepareDeleteDialog(ConfirmDialog dialog) {
        dialog.setOnConfirmResultListener(new ConfirmDialog.OnConfirmResultListener() {
            @Override
            public void onResult(boolean yes) {
                // Cancel leaves the pages untouched.
                if (!yes) return;

                // 削除処理
                if (mViewPager == null || mPagerAdapter == null) {
                    Log.w(TAG, "deletePages() is ignored");
                    return;
                }

                List<Integer> pos = new ArrayList<>();
                pos.add(mViewPager.getCurrentItem());
                // The position is read when the user confirms, not when the dialog was opened.
                mPages = ((ViewerFragment) getParentFragment()).deletePages(pos);
                // Zero pages left means there is nothing to show, so the parent's back stack is
                // popped to leave the viewer.
                if (mPages.size() == 0) {

                    // 削除の結果表示すべきページが無くなった場合は前の画面に戻る
                    getParentFragment().getFragmentManager().popBackStack();
                } else {
                    mPagerAdapter.setPages(mPages);
                    mPagerAdapter.notifyDataSetChanged();
                    // The title follows whatever item the ViewPager reports after the data change.
                    updateTitle(mViewPager.getCurrentItem());
                }
            }
        });
    }

    /**
     * ページ位置に合わせてタイトルを変更する
     * ページは0-indexで渡し、表現上は1-indexに変更する
     */
    private void updateTitle( int selectedPosition ) {
        int numOfPages = mPagerAdapter.getCount();
        // The clamp keeps the shown number within the total. For example, with position 4 and 5
        // pages the title shows 5 of 5, but with position 4 and only 3 pages left it shows 3 of 3.
        // With 0 pages, position 0 gives 0 of 0.
        int page = Math.min( selectedPosition + 1, numOfPages );
        String title = getResources().getString(R.string.title_viewer_pager, page, numOfPages );
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * スナップショット表示領域を表示してビットマップを転送, または非表示に
     */
    private void showSnapshotForTransitionAnimation(boolean showFlag) {
        if (showFlag) {

            // ビットマップを取り出して上のオーバーレイレイヤーに転送
            ImageZoomView imageView = mPagerAdapter.getCurrentPage();
            if ( imageView != null ) {
                // The page's rotation is copied so the overlay shows the image at the same angle.
                int rotate = imageView.getRotate();
                Drawable drawable = imageView.getDrawable();
                // Only a BitmapDrawable with a bitmap is transferred; otherwise the overlay keeps
                // whatever image it held before.
                if ( drawable instanceof BitmapDrawable ) {
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    if ( bitmap != null ) {
                        mSnapshot.rotate( rotate );
                        mSnapshot.setImageBitmap(bitmap);
                    }
                }
            }
            // The overlay is made visible even when no bitmap could be transferred.
            mSnapshot.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the overlay but keeps its place in the layout.
            mSnapshot.setVisibility(View.INVISIBLE);
        }
    }
}
