/*
 * Runs scans with the dummy scanner from the top screen and checks either their results or their
 * refusal. Each test starts through App.startAfterFirstRun, and all but the no-scanner test select
 * the dummy scanner. A test then taps the photo job at grid position 1 on the auto-scan tab, or
 * sets values on the custom-scan tab with choose and presses its footer button. Pages from a scan
 * are read back from their PageInfo paths with ImageIO to check page count, colour bands and
 * width. Refused scans are checked by the dialog message and by the top screen still being shown.
 * Rows maps setting and value names to the expandable list's group, child and flat positions, and
 * scrolls rows into view before they are clicked.
 */
package jp.co.garmevia.cotm.main;

import static jp.co.garmevia.cotm.Host.clickDialogButton;
import static jp.co.garmevia.cotm.Host.find;
import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.data.ScannableSettingInfo;
import jp.co.garmevia.cotm.output.OutputIntentUtil;
import jp.co.garmevia.cotm.output.OutputSelectionFragment;
import jp.co.garmevia.cotm.viewer.ViewerFragment;
import jp.co.garmevia.cotm.widget.CustomButton;

/** Scans from the top screen: an auto-scan job, a custom scan, and the checks made before them. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    private static TopCustomScanFragment customTab(MainActivity activity) throws Exception {
        TopFragment top = App.waitShown(activity, TopFragment.class);
        ((ViewGroup) App.view(top, R.id.slidingTabs)).getChildAt(1).performClick();
        waitFor(() -> true);
        return App.page(top, TopCustomScanFragment.class);
    }

    /** Taps the group that shows the setting, then the row of the value. */
    private static void choose(TopCustomScanFragment custom, String setting, String value) throws Exception {
        ExpandableListView list = (ExpandableListView) App.view(custom, R.id.listView);
        Rows rows = new Rows(list);
        // A group's flat position equals its group index only while no group above it is expanded;
        // that holds because each choose waits for its group to collapse again.
        int group = rows.group(setting);
        list.performItemClick(rows.viewAt(group), group, list.getItemIdAtPosition(group));
        waitFor(() -> list.isGroupExpanded(group));
        int child = rows.child(group, value);
        // The flat position of a child counts the rows above it; for example, child 1 of group 2,
        // with groups 0 and 1 closed, sits at flat position 4.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(rows.viewAt(flat), flat, list.getItemIdAtPosition(flat));
        // Choosing a value collapses the group, which the next choose relies on.
        waitFor(() -> !list.isGroupExpanded(group));
    }

    @Test
    public void anAutoScanWithThePhotoJobOpensTheViewerWithTheScannedPages() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        TopAutoScanFragment auto = App.page(App.waitShown(activity, TopFragment.class), TopAutoScanFragment.class);
        GridView grid = (GridView) App.view(auto, R.id.gridView);
        // The grid has three cells, and the photo job is the one at position 1, the cell
        // scanWithThePhotoJob taps.
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals(activity.getString(R.string.top_auto_photo), find(grid.getChildAt(1), TextView.class).getText());

        PageInfo pages = App.scanWithThePhotoJob(activity);
        // The dummy scanner yields two pages, and the viewer title is formatted with 2 and 2.
        assertEquals(2, pages.size());
        assertEquals(activity.getString(R.string.title_viewer_pager, 2, 2), activity.getSupportActionBar().getTitle());
        BufferedImage page = ImageIO.read(new File(pages.getPath(0)));
        // Three raster bands mean a colour image; the width must be twice the 1240 of the 150dpi
        // A4 custom scan.
        assertEquals(3, page.getRaster().getNumBands());
        assertEquals(2480, page.getWidth());
    }

    @Test
    public void aCustomScanScansWithTheChosenSettings() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        App.selectDummyScanner(activity);
        TopCustomScanFragment custom = customTab(activity);
        // Gray should give one band, and A4 at 150dpi should give 1240 pixels across (210 mm is
        // about 8.27 in, times 150).
        choose(custom, "Mode", "Gray");
        choose(custom, "Size", "A4");
        choose(custom, "Resolution", "150dpi");

        find(App.view(custom, R.id.footerView), CustomButton.class).performClick();
        PageInfo pages = App.scannedPages(activity);
        assertEquals(2, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            BufferedImage page = ImageIO.read(new File(pages.getPath(i)));
            assertEquals(1, page.getRaster().getNumBands());
            assertEquals(1240, page.getWidth());
        }
    }

    @Test
    public void binaryWithJpegOutputIsRefused() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        App.selectDummyScanner(activity);
        TopCustomScanFragment custom = customTab(activity);
        ExpandableListView list = (ExpandableListView) App.view(custom, R.id.listView);
        // The output row is the last group, after the settings and the separator, as Rows.group
        // assumes.
        int output = list.getCount() - 1;
        list.performItemClick(new Rows(list).viewAt(output), output, list.getItemIdAtPosition(output));
        OutputSelectionFragment selection = App.waitShown(activity, OutputSelectionFragment.class);
        ExpandableListView outputs = (ExpandableListView) App.view(selection, R.id.listView);
        // Expanding group 0 of the output list lays out its children, and flat row 2 is then
        // picked; the assert checks that this choice sets a JPEG output.
        outputs.performItemClick(outputs.getChildAt(0), 0, outputs.getItemIdAtPosition(0));
        waitFor(() -> outputs.getChildCount() > 2);
        outputs.performItemClick(outputs.getChildAt(2), 2, outputs.getItemIdAtPosition(2));
        assertTrue(OutputIntentUtil.isJpeg(activity.loadCustomScanJobOutput()));
        custom = App.page(App.waitShown(activity, TopFragment.class), TopCustomScanFragment.class);
        // Binary mode together with JPEG output must be refused when the scan is pressed: the
        // binary-JPEG error shows and the top screen stays.
        choose(custom, "Mode", "Binary");

        find(App.view(custom, R.id.footerView), CustomButton.class).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.top_custom_error_binary_jpeg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertTrue(App.shown(activity) instanceof TopFragment);
    }

    @Test
    public void aScanWithNoScannerSelectedShowsTheError() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        TopAutoScanFragment auto = App.page(App.waitShown(activity, TopFragment.class), TopAutoScanFragment.class);
        GridView grid = (GridView) App.view(auto, R.id.gridView);
        // No scanner was selected in this test, so the tap must bring the no-scanner error and
        // leave no pages.
        waitFor(() -> grid.getChildCount() == 3);

        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.ErrorNoSelectScanner),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertTrue(App.shown(activity) instanceof TopFragment);
        assertEquals(0, activity.loadPageInfo().size());
    }

    @Test
    public void aScanThatCannotStartShowsTheErrorAndLeavesTheViewer() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        App.selectDummyScanner(activity);
        // Something that is not a folder stands where the scans go, so the folder cannot be made.
        File scans = activity.getScannedDirectory();
        scans.getParentFile().mkdirs();
        // createNewFile puts a plain file where the folder should be, and returns true only if
        // nothing was there before.
        assertTrue(scans.createNewFile());
        TopAutoScanFragment auto = App.page(App.waitShown(activity, TopFragment.class), TopAutoScanFragment.class);
        GridView grid = (GridView) App.view(auto, R.id.gridView);

        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        ViewerFragment viewer = App.waitShown(activity, ViewerFragment.class);
        // The viewer opens first, and the scan's failure then shows as the child fragment tagged
        // error, with no scanning fragment left behind.
        waitFor(() -> viewer.getChildFragmentManager().findFragmentByTag("error") != null);
        assertNull(viewer.getChildFragmentManager().findFragmentByTag("scanning"));
        // Masking with FLAG_KEEP_SCREEN_ON gives 0 only when that flag is off on the window.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Confirming the error must take the user back to the top screen.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        App.waitShown(activity, TopFragment.class);
    }

    /** The custom-scan rows, found by the setting or value they stand for. */
    private static final class Rows {
        /**
         * The list whose adapter every lookup reads, with positions as they stand at the time of
         * each call.
         */
        private final ExpandableListView mList;

        Rows(ExpandableListView list) {
            mList = list;
        }

        int group(String setting) {
            // The settings come first; the separator and the output row follow them.
            for (int g = 0; g < mList.getExpandableListAdapter().getGroupCount() - 2; g++) {
                // Groups hold ScannableSettingInfo.Tag objects, and the match is an exact,
                // case-sensitive compare with the tag's name.
                if (setting.equals(((ScannableSettingInfo.Tag) mList.getExpandableListAdapter().getGroup(g)).getName())) {
                    return g;
                }
            }
            // A missing setting fails the test with its name.
            throw new AssertionError("no group " + setting);
        }

        int child(int group, String value) {
            for (int c = 0; c < mList.getExpandableListAdapter().getChildrenCount(group); c++) {
                // Children are compared by equals with the value string, so the adapter's children
                // must equal plain text such as 150dpi.
                if (value.equals(mList.getExpandableListAdapter().getChild(group, c))) {
                    return c;
                }
            }
            throw new AssertionError("no value " + value);
        }

        /** The row's view, scrolled into sight as the user would. */
        View viewAt(int flat) throws Exception {
            mList.setSelection(flat);
            waitFor(() -> flat >= mList.getFirstVisiblePosition() && flat <= mList.getLastVisiblePosition());
            // getChildAt counts from the first visible row; for example, flat position 7 with row
            // 5 first visible is child 2.
            return mList.getChildAt(flat - mList.getFirstVisiblePosition());
        }
    }
}
