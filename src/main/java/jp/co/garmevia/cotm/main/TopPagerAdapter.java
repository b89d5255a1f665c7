/*
 * Supplies the two pages of the top screen's pager. Position 0 builds a TopAutoScanFragment and
 * every other position a TopCustomScanFragment. Tab titles come from string resources looked up
 * through mResources.
 */
package jp.co.garmevia.cotm.main;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import jp.co.garmevia.cotm.R;

class TopPagerAdapter extends FragmentPagerAdapter {
    private final Resources mResources;

    public TopPagerAdapter(@NonNull final FragmentManager fm, @NonNull final Resources res) {
        super(fm);
        mResources = res;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 falls to the custom-scan page; getCount limits positions to 0
        // and 1, so default only ever sees 1.
        switch (position) {
            case 0:
                return TopAutoScanFragment.newInstance();
            default:
                return TopCustomScanFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mResources.getString(R.string.title_top_auto);
            case 1:
                return mResources.getString(R.string.title_top_custom);
            default:
                return null;
        }
    }
}
