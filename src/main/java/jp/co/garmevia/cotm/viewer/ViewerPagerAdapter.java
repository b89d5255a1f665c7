/*
 * Supplies the ViewPager with one ViewerPageFragment per page of a PageInfo, each built from that
 * position's image path and rotation. setPages only swaps the data, so the owner must call
 * notifyDataSetChanged afterwards. Because getItemPosition always answers POSITION_NONE, every
 * existing page fragment is then recreated. setPrimaryItem keeps a weak reference to the fragment
 * on screen so that getCurrentPage can reach its image view without keeping that fragment alive.
 */
package jp.co.garmevia.cotm.viewer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.widget.ImageZoomView;

/**
 * ViewerPagerFragment用のViewPagerAdapter
 * 各ページの表示に {@link ViewerPageFragment} を使用する
 */
class ViewerPagerAdapter extends FragmentStatePagerAdapter {

    public static final String TAG = "ImgPagerAdapter";

    /**
     * Starts as an empty PageInfo so getCount and getItem can run before setPages is first called.
     */
    private PageInfo mPages = new PageInfo();
    /**
     * Weak, so a page fragment the pager has destroyed can still be collected; stays null until
     * setPrimaryItem first runs.
     */
    private WeakReference<ViewerPageFragment> mCurrentFragment = null;

    public ViewerPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * 表示するページを更新する
     */
    public void setPages( @NonNull PageInfo pages ) {
        mPages = pages;
    }

    /**
     * 指定された表示位置に対応したファイルパスを返す
     *
     * @param position 表示位置
     * @return 画像ファイルのパス
     */
    @Nullable
    public String getPath(int position) {
        return mPages.getPath(position);
    }

    /**
     * 指定された表示位置に対応した回転量を返す
     *
     * @param position 表示位置
     * @return 回転量
     */
    public int getRotate( int position ) {
        return mPages.getRotation(position);
    }

    @Nullable
    public ImageZoomView getCurrentPage() {
        // Reads the field once so the null check and get() work on the same reference.
        WeakReference<ViewerPageFragment> ref = mCurrentFragment;
        if ( ref != null ) {
            ViewerPageFragment fragment = ref.get();
            if ( fragment != null ) {
                View view = fragment.getView();
                if ( view != null ) {
                    // The cast relies on the page layout's R.id.imageView being an ImageZoomView.
                    return (ImageZoomView)view.findViewById(R.id.imageView);
                }
            }
        }

        return null;
    }

    @Override
    public int getCount() { return mPages.size(); }

    @Override
    public Fragment getItem( int position ) {
        String path;
        int rotate;
        try {
            path = mPages.getPath( position );
            rotate = mPages.getRotation( position );
        }   catch( IndexOutOfBoundsException e ) {
            Log.e( ViewerPagerAdapter.TAG, e.getMessage());
            throw e;
        }
        return ViewerPageFragment.newInstance(path, rotate);
    }

    @Override
    public void setPrimaryItem( ViewGroup container, int position, Object object) {
        WeakReference<ViewerPageFragment> ref = mCurrentFragment;
        // Identity comparison: when the same fragment is already primary, both the new reference
        // and the superclass call are skipped.
        if ( ref != null && ref.get() == object) {
            return;
        }
        // The cast holds because getItem only ever creates ViewerPageFragment instances.
        mCurrentFragment = new WeakReference<>((ViewerPageFragment)object);
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // notifyDataSetChanged() で画像を更新するため POSITION_NONE を返しておく
        return POSITION_NONE;
    }

}
