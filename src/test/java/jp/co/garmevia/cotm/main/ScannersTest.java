/*
 * Drives the scanner list and the scanner detail screen in Robolectric, starting each time from
 * App.startAfterFirstRun and a click on the top screen's scanner button. The dummy FileIO scanner
 * is the only row the tests expect, so picking, searching again and opening details all act on
 * position 0. Each step that depends on work the app finishes later waits on a condition through
 * Host.waitFor before asserting.
 */
package jp.co.garmevia.cotm.main;

import static jp.co.garmevia.cotm.Host.clickDialogButton;
import static jp.co.garmevia.cotm.Host.find;
import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.ScannerInfoEx;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.widget.CustomListItem2View;
import jp.co.garmevia.cotm.widget.CustomListItemView;

/** The scanner list and a scanner's details, reached from the top screen's scanner button. */
@RunWith(RobolectricTestRunner.class)
public class ScannersTest {

    @Test
    public void theDummyScannerIsListedAndPickedAndTheTopScreenShowsItsState() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        ScannerButton button = App.scannerButton(activity);
        // These are the baselines before any pick: no state on the button and nothing stored, so
        // the later assertions show that the change came from the row click.
        assertEquals(ScannerButton.Status.STATE_NONE, button.getStatus());
        assertNull(activity.loadSelectedScanner());

        button.performClick();
        ListView list = App.scannerList(activity);
        assertEquals(activity.getString(R.string.title_scanners), activity.getSupportActionBar().getTitle());
        // Exactly one row is expected, and the check that it is the FileIO scanner stops the test
        // from passing on some other entry.
        assertEquals(1, list.getCount());
        ScannerInfo dummy = (ScannerInfo) list.getItemAtPosition(0);
        assertTrue(ScannerInfoEx.isScannerInfoFileIO(dummy));
        assertEquals(dummy.getProductName(), ((CustomListItemView) list.getChildAt(0)).getTitle());

        // The row view, its position and its id are passed as a real tap would pass them; the pick
        // returns the app to the top fragment.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        App.waitShown(activity, TopFragment.class);
        // The stored selection is compared with ScannerInfoEx.isSameScanner rather than by
        // identity with the list item.
        assertTrue(ScannerInfoEx.isSameScanner(dummy, activity.loadSelectedScanner()));
        ScannerButton shown = App.scannerButton(activity);
        // The connected state is reached after the top screen is already shown, so the test waits
        // for it before reading the label, which starts with the product name.
        waitFor(() -> shown.getStatus() == ScannerButton.Status.STATE_CONNECTED);
        assertTrue(find(shown, TextView.class).getText().toString().startsWith(dummy.getProductName()));
    }

    @Test
    public void searchAgainListsTheScannerAgain() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        App.scannerButton(activity).performClick();
        ListView list = App.scannerList(activity);
        // App.shown gives the fragment now on screen; its R.id.button is the search button.
        View search = App.view(App.shown(activity), R.id.button);

        search.performClick();
        // Right after the click the list is hidden while the search runs, and it shows again
        // holding the single dummy row.
        assertFalse(list.isShown());
        waitFor(() -> list.isShown() && list.getCount() == 1);
    }

    @Test
    public void detailsShowStateAndCountersAndClearShadingData() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        App.scannerButton(activity).performClick();
        ListView list = App.scannerList(activity);
        // The row's ImageButton opens the scanner's details instead of selecting the scanner.
        find(list.getChildAt(0), ImageButton.class).performClick();

        ScannerDetailFragment details = App.waitShown(activity, ScannerDetailFragment.class);
        ListView rows = (ListView) App.view(details, R.id.listView);
        // The test waits until the list is shown with more than two rows before reading their
        // titles and values.
        waitFor(() -> rows.isShown() && rows.getCount() > 2);
        StringBuilder text = new StringBuilder();
        // Each shown row becomes a "title=value" line, so one contains check matches a label with
        // its value, and the joined text doubles as the failure message.
        for (int i = 0; i < rows.getChildCount(); i++) {
            CustomListItem2View row = (CustomListItem2View) rows.getChildAt(i);
            text.append(row.getTitle()).append('=').append(row.getValue()).append('\n');
        }
        assertTrue(text.toString(), text.toString().contains(activity.getString(R.string.scanner_detail_state) + "="
                + activity.getString(R.string.scanner_detail_state_connected)));
        // The scan counter row must show the same value that activity.getParam("TotalCount*")
        // returns.
        assertTrue(text.toString(), text.toString().contains(activity.getString(R.string.scanner_detail_scan_count) + "="
                + activity.getParam("TotalCount*")));

        App.view(details, R.id.button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.scanner_detail_clear_shading_confirm),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // Confirming the clear-shading dialog must end with the clear-shading toast.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.scanner_detail_clear_shading_message), ShadowToast.getTextOfLatestToast());
    }
}
