/*
 * Drives the first-run guide, which is what appears because App.start does not write the first-run
 * preference. One test taps a model in the guide's grid and checks the scanner list it opens, then
 * that Back reaches the top screen. The other scrolls to the grid's footer and goes through the
 * no-scanner screen to the top screen. It then leaves and starts again to check that the guide is
 * not shown a second time.
 */
package jp.co.garmevia.cotm.main;

import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.garmevia.cotm.R;

/** The first-run guide: the model grid leads to the scanner list, its footer button to the top screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void aModelOfTheGridOpensTheScannerListOverTheTopScreen() throws Exception {
        MainActivity activity = App.start().get();
        InitialFragment guide = App.waitShown(activity, InitialFragment.class);
        assertEquals(activity.getString(R.string.InitTitle), activity.getSupportActionBar().getTitle());
        GridView grid = (GridView) App.view(guide, R.id.gridView);
        // At least two cells are needed because the tap below uses position 1.
        assertTrue(grid.getChildCount() > 1);

        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        ListView list = App.scannerList(activity);
        // The dummy scanner is the one row expected in the list.
        assertEquals(1, list.getCount());

        // Back from the scanner list must land on the top screen, not return to the guide.
        activity.onBackPressed();
        App.waitShown(activity, TopFragment.class);
    }

    @Test
    public void theNoScannerButtonLeadsToTheTopScreenAndTheGuideIsShownOnce() throws Exception {
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        InitialFragment guide = App.waitShown(activity, InitialFragment.class);
        GridView grid = (GridView) App.view(guide, R.id.gridView);
        // Selecting the last position scrolls the grid to its end, so the InitView footer is laid
        // out and shown before it is clicked.
        grid.setSelection(grid.getCount() - 1);
        waitFor(() -> App.view(guide, R.id.InitView) != null && App.view(guide, R.id.InitView).isShown());

        App.view(guide, R.id.InitView).performClick();
        NoScannerFragment noScanner = App.waitShown(activity, NoScannerFragment.class);
        App.view(noScanner, R.id.InitView).performClick();
        App.waitShown(activity, TopFragment.class);
        // The guide and no-scanner screens must leave no back-stack entry behind the top screen.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // A second start in the same test must open on the top screen, so the guide having been
        // seen has to outlast the destroyed activity.
        App.leave(controller);
        App.waitShown(App.start().get(), TopFragment.class);
    }
}
