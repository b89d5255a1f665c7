/*
 * Shows the viewer's pages as a grid of thumbnails inside a parent ViewerFragment, which supplies
 * the thumbnail ImageLoader and performs rotate and delete, handing back the new PageInfo that
 * replaces this fragment's copy. The parent pushes pages through updatePages, which can arrive
 * before the view exists; the values are stored and applied in onViewCreated. Selection state is a
 * non-null mActionMode plus the adapter's checks: startActionMode makes the adapter checkable and
 * then starts the mode, and the callback's onDestroyActionMode undoes both. updateGridMetrics
 * derives columns and cell size from the screen width and passes the size to both the adapter and
 * the shared loader.
 */
package jp.co.garmevia.cotm.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.util.ImageLoader;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.widget.ActionModeCompat;
import jp.co.garmevia.cotm.widget.ConfirmDialog;
import jp.co.garmevia.cotm.widget.CustomGridItemView;
import jp.co.garmevia.cotm.widget.CustomGridViewAdapter;
import jp.co.garmevia.cotm.widget.ImageZoomView;

/**
 * Thumbnail grid of the pages, shown inside a ViewerFragment (the sibling of
 * {@link ViewerPagerFragment}); every getParentFragment() cast in this class requires that parent.
 *
 * A tap opens the page in the pager. A long press or the "select" menu starts a multi-selection
 * (ActionModeCompat) in which the checked pages are rotated or deleted through the parent.
 */
public class ViewerThumbFragment extends Fragment implements ViewerFragment.ViewerFragmentCallback {

    private static final String TAG = "ViewerThumbFragment";
    /**
     * The same tag is used to show the dialog and to find it again after the fragment is
     * recreated.
     */
    private static final String DIALOG_DELETE =
        ViewerThumbFragment.class.getName() + ".DIALOG_DELETE";
    /**
     * {@link Fragment#onSaveInstanceState(Bundle)} 時に選択状態を渡すためのキー
     */
    private static final String KEY_ACTION_MODE_CHECKED =
        ViewerThumbFragment.class.getName() + ".KEY_ACTION_MODE_CHECKED";

    /* サムネイルの最小幅 (dp) と最小列数 */
    private static final int THUMBNAIL_MIN_WIDTH_DP = 110;
    private static final int THUMBNAIL_MIN_COLUMNS = 3;

    /**
     * The fields below are null or stale between onDestroyView and the next onViewCreated; the
     * methods that use them check mAdapter first.
     */
    private GridView mGridView;
    private ThumbGridAdapter mAdapter;
    /**
     * Kept outside the adapter so pages received before the view exists, or across a view rebuild,
     * are not lost.
     */
    private PageInfo mPages = new PageInfo();
    private int mSelectedPage = 0;

    /**
     * アクションモード. nullの場合は選択中ではない
     */
    private ActionModeCompat mActionMode = null;

    /**
     * Drives the selection UI; each hook reads the adapter's checked count for the title.
     */
    private final ActionModeCompat.Callback mActionModeCallback = new ActionModeCompat.Callback() {
        @Override
        public boolean onCreateActionMode(ActionModeCompat mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_viewer_thumb_context, menu);
            // Phones show rotate and delete in the parent's footer while selecting; tablets hide
            // them there, so the action bar supplies them.
            boolean tablet = getResources().getBoolean(R.bool.config_isTablet);
            menu.findItem(R.id.action_rotate).setVisible(tablet);
            menu.findItem(R.id.action_delete).setVisible(tablet);
            // The title shows the checked count from the first frame, e.g. 1 after a long press.
            updateActionModeTitle(mode);

            // Paired with the false call in onDestroyActionMode, so the footer mode follows the
            // selection exactly.
            setParentFooterActionMode(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionModeCompat mode, Menu menu) {
            // Reached through updateActionMode's invalidate, which keeps the title count current
            // after each toggle.
            updateActionModeTitle(mode);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionModeCompat mode, MenuItem item) {
            // Returning false for unknown ids leaves them to other handlers.
            switch (item.getItemId()) {
            case R.id.action_rotate:
                rotatePages();
                return true;
            case R.id.action_delete:
                deletePages();
                return true;
            case R.id.action_selectAll:
                fullCheck(true);
                return true;
            case R.id.action_selectNone:
                fullCheck(false);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionModeCompat mode) {
            // A null mActionMode means "not selecting" everywhere in this class.
            mActionMode = null;
            if (mAdapter != null) {
                // Turning checkable off and notifying rebinds the visible cells, which hides their
                // check icons and clears their frames.
                mAdapter.setCheckable(false);
                mAdapter.notifyDataSetChanged();
            }
            setParentFooterActionMode(false);
        }
    };

    public static ViewerThumbFragment newInstance() {
        return new ViewerThumbFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewer_thumb, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent's loaders exist from its onCreate, which has finished by now.
        ViewerFragment parent = (ViewerFragment) getParentFragment();

        // Both the adapter and updateGridMetrics use the parent's thumbnail loader, so they share
        // one canvas size.
        mAdapter = new ThumbGridAdapter(getActivity(), parent.getThumbnailImageLoader());
        mGridView = (GridView) view.findViewById(R.id.gridView);
        // The cell size (and the loader's canvas size) must be known before the first cell loads.
        updateGridMetrics();
        // The adapter is attached only after the cell size is set, so the first getView already
        // gets the final height.
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // The same tap means "toggle" while selecting and "open" otherwise.
                if (isActionMode()) {
                    // 選択中はチェックを切り替える
                    mAdapter.toggle(position);
                    mAdapter.notifyDataSetChanged();
                    // Unchecking the last checked page ends the selection.
                    if (mAdapter.getCheckedItemCount() == 0) {
                        finishActionMode();
                    } else {
                        updateActionMode();
                    }
                } else {
                    // ページャーで開く
                    ((ViewerFragment) getParentFragment()).transitToPagerFragment(position);
                }
            }
        });
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Returning false leaves the long press unconsumed while a selection is already
                // active.
                if (isActionMode()) {
                    return false;
                }
                // Sized to the current count with only the pressed cell true; startActionMode
                // copies it into the adapter's checks.
                boolean[] checked = new boolean[mAdapter.getCount()];
                checked[position] = true;
                startActionMode(checked);
                return true;
            }
        });

        // 保持しているページと選択位置をアダプタに反映する
        mAdapter.setPages(mPages);
        mAdapter.notifyDataSetChanged();
        // A stale index, e.g. 5 when only 3 pages are left, or any index with no pages, is skipped
        // instead of passed to setSelection.
        if (mSelectedPage >= 0 && mSelectedPage < mAdapter.getCount()) {
            mGridView.setSelection(mSelectedPage);
        }

        if (savedInstanceState != null) {
            // The checks exist only if a selection was active when the state was saved.
            boolean[] checked = savedInstanceState.getBooleanArray(KEY_ACTION_MODE_CHECKED);
            if (checked != null) {
                startActionMode(checked);
            }

            // A dialog restored by the FragmentManager is a new instance without the listener.
            FragmentManager fm = getChildFragmentManager();
            ConfirmDialog dialog = (ConfirmDialog) fm.findFragmentByTag(DIALOG_DELETE);
            if (dialog != null) prepareDeleteDialog(dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar title shows the page count each time the grid becomes visible.
        updateTitle();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A negative page makes the viewer reopen with this grid.
        String key = getString(R.string.pref_key_view_selected_page);
        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Activity.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the fragment goes further
        // down its lifecycle.
        pref.edit().putInt(key, -1).commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while selecting, which is what lets onViewCreated use a null array to mean
        // "no selection".
        if (mActionMode != null && mAdapter != null) {
            outState.putBooleanArray(KEY_ACTION_MODE_CHECKED, mAdapter.getItemCheckedState());
        }
    }

    @Override
    public void onDestroyView() {
        // The selection belongs to this view; it does not outlive it.
        finishActionMode();
        // Clearing the references makes later calls such as updatePages or rotatePages take their
        // "no view" branches.
        mGridView = null;
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // MainActivity handles orientation changes itself, so the columns are recomputed here.
        if (mGridView != null && mAdapter != null) {
            // Column count and cell size depend on the new screen width; notifying rebinds the
            // cells at their new size.
            updateGridMetrics();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_viewer_thumb, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_select:
            // An empty grid offers nothing to select; a null array starts the mode with nothing
            // checked.
            if (mAdapter != null && mAdapter.getCount() > 0) {
                startActionMode(null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back / Home の処理. 選択中なら選択を終了する
     *
     * @return true: 選択を終了した, false: 何もしていない
     */
    public boolean onPopFragment() {
        // While a selection is open, Back or Home only closes it and the fragment stays.
        if (mActionMode != null) {
            finishActionMode();
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------
    // implements ViewerFragmentCallback
    //--------------------------------------------------------------

    @Override
    public void updatePages(PageInfo pages, int selected) {
        // Stored first so that onViewCreated can apply them when the adapter does not exist yet.
        mPages = pages;
        mSelectedPage = selected;
        // Before onViewCreated the adapter is null; the values are kept and applied there.
        if (mAdapter != null) {
            int oldCount = mAdapter.getCount();
            mAdapter.setPages(mPages);
            mAdapter.notifyDataSetChanged();
            // Scrolls only when pages were added (a scan), so a resume keeps the user's position.
            if (mAdapter.getCount() > oldCount && selected >= 0 && selected < mAdapter.getCount()) {
                mGridView.setSelection(selected);
            }
            // The page count in the action bar and the checked count in the mode title can both
            // change with the new list.
            updateTitle();
            updateActionMode();
        }
    }

    @Override
    public void rotatePages() {
        if (mAdapter == null) {
            Log.w(TAG, "rotatePages() is ignored");
            return;
        }
        // Positions are indices into the current page list, in ascending order.
        List<Integer> pos = getCheckedPositions();
        if (pos.isEmpty()) {
            Toast.makeText(getActivity(), R.string.thumb_no_page_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        // The parent returns the new page list, which replaces ours. The checks follow the pages.
        mPages = ((ViewerFragment) getParentFragment()).rotatePages(pos);
        // Checks are kept by item hashCode, so checked pages stay checked at their new positions.
        mAdapter.setPages(mPages);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void deletePages() {
        if (mAdapter == null) {
            Log.w(TAG, "deletePages() is ignored");
            return;
        }
        // The count also picks the message: exactly 1 uses the single-page text, 2 or more the
        // text that takes the count.
        int count = mAdapter.getCheckedItemCount();
        if (count == 0) {
            Toast.makeText(getActivity(), R.string.thumb_no_page_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        // 削除確認ダイアログ生成
        String message = (count == 1)
                ? getString(R.string.viewer_dialog_delete_message_single)
                : getString(R.string.thumb_dialog_delete_message_multi, count);
        // Built fresh for each request; the listener is not part of its saved state.
        ConfirmDialog dialog = ConfirmDialog.newInstance(
            getResources(),
            null,  // タイトルは表示させない
            message,
            R.string.viewer_dialog_delete_confirm_yes,
            android.R.string.cancel);
        // The listener is attached here and again in onViewCreated when the FragmentManager
        // restores the dialog.
        prepareDeleteDialog(dialog);
        // Shown on the child FragmentManager, the one onViewCreated searches by DIALOG_DELETE.
        dialog.show(getChildFragmentManager(), DIALOG_DELETE);
    }

    //--------------------------------------------------------------
    // private
    //--------------------------------------------------------------

    private void prepareDeleteDialog(ConfirmDialog dialog) {
        dialog.setOnConfirmResultListener(new ConfirmDialog.OnConfirmResultListener() {
            @Override
            public void onResult(boolean yes) {
                // Cancelling leaves the selection as it was.
                if (!yes) return;

                // The dialog can still be answered after this fragment's view is gone.
                if (mAdapter == null) {
                    Log.w(TAG, "deletePages() is ignored");
                    return;
                }
                // The checked positions are read when the user confirms, not when the dialog was
                // built.
                List<Integer> pos = getCheckedPositions();
                if (pos.isEmpty()) {
                    return;
                }

                ViewerFragment parent = (ViewerFragment) getParentFragment();
                // The parent deletes and returns the remaining pages; the selection ends before
                // the adapter gets them.
                mPages = parent.deletePages(pos);
                finishActionMode();
                if (mPages.size() == 0) {
                    // 削除の結果表示すべきページが無くなった場合は前の画面に戻る
                    parent.getFragmentManager().popBackStack();
                } else {
                    // Only the remaining pages are shown; the title count drops, e.g. from 10 to 7
                    // after deleting three.
                    mAdapter.setPages(mPages);
                    mAdapter.notifyDataSetChanged();
                    updateTitle();
                }
            }
        });
    }

    /**
     * Scans every position; with checks at 1 and 3 of 5 pages the result is [1, 3], and without an
     * adapter it is empty.
     */
    private List<Integer> getCheckedPositions() {
        List<Integer> pos = new ArrayList<>();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.isChecked(i)) {
                    pos.add(i);
                }
            }
        }
        return pos;
    }

    /**
     * 選択を開始する
     *
     * @param checked 初期チェック値 (null は全て未選択)
     */
    private void startActionMode(boolean[] checked) {
        // One selection at a time, and only while the view exists.
        if (mActionMode != null || mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        // Checkable is turned on before the checks are set and before the mode starts, since
        // onCreateActionMode reads the count.
        mAdapter.setCheckable(true);
        if (checked != null) {
            // 配列長が異なる場合は短い方に合わせる
            for (int i = 0; i < Math.min(checked.length, count); i++) {
                // For example a saved array of 6 entries and 4 pages copies only entries 0 to 3.
                mAdapter.setChecked(i, checked[i]);
            }
        }
        mAdapter.notifyDataSetChanged();

        // The host activity must be an AppCompatActivity for this cast to succeed.
        mActionMode = ActionModeCompat.startActionMode(
                (AppCompatActivity) getActivity(), mActionModeCallback);
    }

    private boolean isActionMode() {
        return mActionMode != null;
    }

    private void finishActionMode() {
        if (mActionMode != null) {
            // finish leads to onDestroyActionMode, which nulls mActionMode and resets the adapter
            // and footer.
            mActionMode.finish();
        }
    }

    private void updateActionMode() {
        if (mActionMode != null) {
            // invalidate leads to onPrepareActionMode, which recomputes the title.
            mActionMode.invalidate();
        }
    }

    private void fullCheck(boolean checked) {
        if (mActionMode == null || mAdapter == null) {
            return;
        }
        // Applies to every page, including those scrolled off screen; notifying redraws the
        // visible ones.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.setChecked(i, checked);
        }
        mAdapter.notifyDataSetChanged();
        updateActionMode();
    }

    private void updateActionModeTitle(ActionModeCompat mode) {
        // Zero without an adapter, so the title can still be set while the view is being torn
        // down.
        int count = (mAdapter == null) ? 0 : mAdapter.getCheckedItemCount();
        mode.setTitle(getString(R.string.thumb_action_mode_title, count));
    }

    private void updateTitle() {
        Activity activity = getActivity();
        // The title is set only on an AppCompatActivity host and when the adapter can give a page
        // count.
        if (!(activity instanceof AppCompatActivity) || mAdapter == null) {
            return;
        }
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        if (bar != null) {
            bar.setTitle(getString(R.string.thumb_title, mAdapter.getCount()));
        }
    }

    /**
     * 選択中は親のフッタを回転/削除用に切り替える
     */
    private void setParentFooterActionMode(boolean enabled) {
        Fragment parent = getParentFragment();
        // Skipped when the parent has no view or context, e.g. while it is being torn down.
        if (parent instanceof ViewerFragment && parent.getView() != null && parent.getContext() != null) {
            ((ViewerFragment) parent).setFooterModeActionModeEnabled(enabled);
        }
    }

    /**
     * 画面幅から列数とセルサイズを決め, サムネイル用 ImageLoader にセルサイズを設定する
     */
    private void updateGridMetrics() {
        // Example: width 1080 px, no padding, spacing 8, density 3 gives minCell 330, columns
        // max(3, 1088 / 338 = 3) = 3, cellWidth (1080 - 16) / 3 = 354, cellHeight 472. At density
        // 2, minCell 220 gives 4 columns of 264 by 352.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels - mGridView.getPaddingLeft() - mGridView.getPaddingRight();
        int spacing = mGridView.getHorizontalSpacing();
        int minCell = (int) (THUMBNAIL_MIN_WIDTH_DP * metrics.density + 0.5f);

        // Adding one spacing to both sides counts the gaps between cells only, since a row of n
        // cells has n - 1 gaps.
        int columns = Math.max(THUMBNAIL_MIN_COLUMNS, (width + spacing) / (minCell + spacing));
        // At least 1 so the cell width stays positive when the padding and spacing leave almost no
        // room.
        int cellWidth = Math.max(1, (width - spacing * (columns - 1)) / columns);
        // Pages are mostly portrait, so cells are 3:4.
        int cellHeight = cellWidth * 4 / 3;

        mGridView.setNumColumns(columns);
        mGridView.setColumnWidth(cellWidth);
        // The adapter uses this size for cell heights and for deciding whether a cell must reload
        // its image.
        mAdapter.setCellSize(cellWidth, cellHeight);

        ViewerFragment parent = (ViewerFragment) getParentFragment();
        // The loader gets the same size as the cells, so thumbnails are decoded for the cell they
        // fill.
        parent.getThumbnailImageLoader().setCanvasSize(cellWidth, cellHeight);
    }

    //--------------------------------------------------------------
    // adapter and cell
    //--------------------------------------------------------------

    /**
     * Grid adapter. Items are the page paths, so the checks (kept by item hashCode) follow the
     * pages when pages are rotated or deleted.
     */
    private static class ThumbGridAdapter extends CustomGridViewAdapter {
        /**
         * The adapter fields are set by the fragment; getCheckableView reads them for each cell it
         * binds.
         */
        private final LayoutInflater mInflater;
        private final ImageLoader mLoader;
        private PageInfo mPages = new PageInfo();
        private int mCellWidth = 0;
        private int mCellHeight = 0;

        ThumbGridAdapter(Context context, ImageLoader loader) {
            mInflater = LayoutInflater.from(context);
            mLoader = loader;
        }

        void setPages(PageInfo pages) {
            // The adapter keeps the given object and reads its size and paths at each call.
            mPages = pages;
        }

        void setCellSize(int width, int height) {
            mCellWidth = width;
            mCellHeight = height;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Object getItem(int position) {
            // The path is the item, and its hashCode is what the base adapter keys the checks on.
            return mPages.getPath(position);
        }

        @Override
        public CustomGridItemView getCheckableView(int position, View view, ViewGroup parent) {
            // A recycled view is reused as it is, keeping its loaded image so bind can skip
            // reloading.
            if (view == null) {
                view = mInflater.inflate(R.layout.grid_item_viewer_thumb, parent, false);
            }
            ThumbGridItemView cell = (ThumbGridItemView) view;

            ViewGroup.LayoutParams lp = cell.getLayoutParams();
            // Layout params are replaced only when the height changes, e.g. after
            // updateGridMetrics runs on a configuration change.
            if (lp == null || lp.height != mCellHeight) {
                cell.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, mCellHeight));
            }

            String path = mPages.getPath(position);
            int rotation = mPages.getRotation(position);
            // bind reloads only when path, rotation or size differ from what the cell already
            // shows.
            cell.bind(mLoader, path, rotation, mCellWidth, mCellHeight);
            return cell;
        }
    }

    /**
     * Grid cell: the page image (an ImageZoomView, the type the ImageLoader fills) with a frame
     * and a check icon while selecting. The disabled tint is CustomGridItemView's; the pressed
     * highlight is the grid's selector.
     */
    public static class ThumbGridItemView extends CustomGridItemView {
        /**
         * Gap between the frame's edge and the image, which is the visible width of the selection
         * border.
         */
        private static final int PADDING_DP = 4;

        private final View mFrame;
        private final ImageZoomView mImage;
        private final ImageView mCheckIcon;
        private final int mPadding;
        /**
         * Stored because setChecked colours the frame only while the cell is checkable.
         */
        private boolean mCheckable = false;

        /* 表示中の画像 (同じ内容の再読み込みを避ける) */
        private String mPath = null;
        /**
         * Remember what is loaded; bind compares against these to skip a redundant load.
         */
        private int mRotation = 0;
        private int mLoadedWidth = 0;
        private int mLoadedHeight = 0;

        public ThumbGridItemView(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Rounded to the nearest pixel, e.g. density 3 gives 12 and density 2.625 gives 11.
            mPadding = (int) (PADDING_DP * getResources().getDisplayMetrics().density + 0.5f);

            // 選択枠 (画像の後ろ)
            mFrame = new View(context);
            // Children are added in drawing order: frame at the back, image in the middle, check
            // icon on top.
            addView(mFrame);

            // The page is fitted with its aspect ratio; the rest of the cell shows this colour, so
            // the selection frame stays a border.
            mImage = new ImageZoomView(context);
            mImage.setBackgroundColor(ContextCompat.getColor(context, R.color.item_background_normal));
            addView(mImage);

            mCheckIcon = new ImageView(context);
            mCheckIcon.setImageResource(android.R.drawable.checkbox_off_background);
            // Hidden until setCheckable(true) shows it.
            mCheckIcon.setVisibility(INVISIBLE);
            addView(mCheckIcon);
        }

        /**
         * 画像を設定する. パス, 回転, サイズのいずれかが変わった時だけ読み込み直す
         */
        void bind(ImageLoader loader, String path, int rotation, int width, int height) {
            // A rebind with the same path, rotation and size, as when a visible cell is notified
            // again, returns without loading.
            if (path.equals(mPath) && rotation == mRotation
                    && width == mLoadedWidth && height == mLoadedHeight) {
                return;
            }
            mPath = path;
            mRotation = rotation;
            mLoadedWidth = width;
            mLoadedHeight = height;

            // The rotation is applied when the bitmap arrives and the view refits.
            mImage.rotate(rotation);
            // Starts the load into this cell's image view after the new state has been recorded.
            loader.loadImage(path, mImage);
        }

        @Override
        public void setCheckable(boolean value) {
            // Also called from the super constructor, before the fields below exist.
            super.setCheckable(value);
            // Kept even before the icon exists, so a later setChecked sees the correct value.
            mCheckable = value;
            if (mCheckIcon != null) {
                mCheckIcon.setVisibility(value ? VISIBLE : INVISIBLE);
                if (!value) {
                    // Leaving selection clears the frame colour; the icon image itself is reset by
                    // the next setChecked.
                    mFrame.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                }
            }
        }

        @Override
        public void setChecked(boolean value) {
            // The base class would stretch its check icon over the whole cell; this cell draws a
            // frame and a corner check instead.
            mCheckIcon.setImageResource(value
                    ? android.R.drawable.checkbox_on_background
                    : android.R.drawable.checkbox_off_background);
            // A checked cell shows the coloured frame only while selection is active.
            int color = (value && mCheckable) ? R.color.actionbar_background : android.R.color.transparent;
            mFrame.setBackgroundColor(ContextCompat.getColor(getContext(), color));
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            // The base measure fixes this cell's own size first; the children are sized from it.
            super.onMeasure(widthSpec, heightSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            mFrame.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // Inset by the padding on each side, e.g. a 354 px cell with 12 px padding gives a 330
            // px image.
            mImage.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width - mPadding * 2), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - mPadding * 2), MeasureSpec.EXACTLY));
            // AT_MOST lets the icon keep its drawable's size, capped at the cell size.
            mCheckIcon.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Lays out the overlay and the (empty) base check above the image and the icon; the
            // overlay is transparent unless the cell is disabled.
            super.onLayout(changed, l, t, r, b);
            int width = r - l;
            int height = b - t;

            mFrame.layout(0, 0, width, height);
            // The image is inset by the padding, so the frame behind it shows only as a border.
            mImage.layout(mPadding, mPadding, width - mPadding, height - mPadding);

            // 右上にチェックアイコン
            int iconW = mCheckIcon.getMeasuredWidth();
            int iconH = mCheckIcon.getMeasuredHeight();
            // Top-right corner inset by the padding, e.g. width 354, icon 48 and padding 12 place
            // it from x 294 to 342.
            mCheckIcon.layout(width - mPadding - iconW, mPadding, width - mPadding, mPadding + iconH);
        }
    }
}
