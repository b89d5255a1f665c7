package jp.co.garmevia.cotm.main;

import static jp.co.garmevia.cotm.Host.find;
import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.garmevia.cotm.R;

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
        tabs.getChildAt(1).performClick();
        waitFor(() -> true);
        assertEquals(activity.getString(R.string.title_top_custom), activity.getSupportActionBar().getTitle());
        App.leave(controller);

        MainActivity again = App.start().get();
        TopFragment reopened = App.waitShown(again, TopFragment.class);
        ViewPager pager = (ViewPager) App.view(reopened, R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(again.getString(R.string.title_top_custom), again.getSupportActionBar().getTitle());

        ScannerButton button = App.scannerButton(again);
        waitFor(() -> button.getStatus() == ScannerButton.Status.STATE_CONNECTED);
        assertTrue(find(button, TextView.class).getText().toString().startsWith(again.loadSelectedScanner().getProductName()));
    }
}
