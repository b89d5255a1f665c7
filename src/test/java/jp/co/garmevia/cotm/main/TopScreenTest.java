/*
 * Checks the top screen across activity restarts: which tab it reopens on, what the scanner button
 * shows with a scanner selected or removed, and how CustomSlidingTab behaves when handed a pager
 * with fewer pages. The tests drive the lifecycle by hand with ActivityController, and one edits
 * the stored preferences between stop and restart. App helpers start the activity, select the
 * dummy scanner and find views.
 */
package jp.co.garmevia.cotm.main;

import static jp.co.garmevia.cotm.Host.find;
import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.widget.CustomSlidingTab;

/** The top screen: the selected scanner's state button, and the tab it reopens on. */
@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {

    @Test
    public void reopeningShowsTheSelectedScannerConnectedAndTheLastTab() throws Exception {
        ActivityController<MainActivity> controller = App.startAfterFirstRun();
        MainActivity activity = controller.get();
        App.selectDummyScanner(activity);
        TopFragment top = App.waitShown(activity, TopFragment.class);
        ViewGroup tabs = (ViewGroup) App.view(top, R.id.slidingTabs);
        // Child 1 of the tab strip is the custom tab; a click on it switches the action bar title.
        tabs.getChildAt(1).performClick();
        waitFor(() -> true);
        assertEquals(activity.getString(R.string.title_top_custom), activity.getSupportActionBar().getTitle());
        // App.leave ends this instance, so App.start makes a fresh activity that has to restore
        // tab 1 and the selected scanner by itself.
        App.leave(controller);

        MainActivity again = App.start().get();
        TopFragment reopened = App.waitShown(again, TopFragment.class);
        ViewPager pager = (ViewPager) App.view(reopened, R.id.viewPager);
        // The pager reopens on index 1, the tab that was last shown.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(again.getString(R.string.title_top_custom), again.getSupportActionBar().getTitle());

        ScannerButton button = App.scannerButton(again);
        waitFor(() -> button.getStatus() == ScannerButton.Status.STATE_CONNECTED);
        // The label is checked against the scanner read back by loadSelectedScanner in the new
        // activity.
        assertTrue(find(button, TextView.class).getText().toString().startsWith(again.loadSelectedScanner().getProductName()));
    }

    @Test
    public void aClearedScannerLeavesTheButtonWithNoScannerOnReturn() throws Exception {
        ActivityController<MainActivity> controller = App.startAfterFirstRun();
        MainActivity activity = controller.get();
        App.selectDummyScanner(activity);
        // The stored "product" entry is removed while the activity is stopped, so the selection is
        // gone when restart and resume run.
        controller.pause().stop();
        activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .remove("product").commit();

        controller.restart().resume();
        ScannerButton button = App.scannerButton(activity);
        waitFor(() -> true);
        // With no scanner stored, the button must fall back to STATE_NONE and the top fragment's
        // scan button must be off.
        assertEquals(ScannerButton.Status.STATE_NONE, button.getStatus());
        assertFalse(App.waitShown(activity, TopFragment.class).enabledScanButton());
    }

    @Test
    public void theTabStripFollowsANewPagerWithFewerPages() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        TopFragment top = App.waitShown(activity, TopFragment.class);
        CustomSlidingTab tabs = (CustomSlidingTab) App.view(top, R.id.slidingTabs);
        ((ViewPager) App.view(top, R.id.viewPager)).setCurrentItem(1, false);
        waitFor(() -> true);

        ViewPager single = new ViewPager(activity);
        // The one-page adapter implements only the members that PagerAdapter requires, plus a
        // title for the single tab.
        single.setAdapter(new PagerAdapter() {
            public int getCount() {
                return 1;
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public CharSequence getPageTitle(int position) {
                return "Only";
            }
        });
        tabs.setViewPager(single);
        // Measuring, laying out and drawing at 480 by 48 makes the strip run its drawing code with
        // the stale index; it must end with exactly one tab child.
        tabs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        tabs.layout(0, 0, 480, 48);
        tabs.draw(new Canvas(Bitmap.createBitmap(480, 48, Bitmap.Config.ARGB_8888)));
        assertEquals(1, tabs.getChildCount());
    }
}
