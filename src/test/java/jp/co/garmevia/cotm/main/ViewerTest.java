/*
 * Exercises the viewer that App.scanWithThePhotoJob opens: the footer's rotate and delete buttons,
 * the Back confirmation, the scan button across a stop and a failed start, and pages restored on a
 * new start. Small private helpers locate the footer buttons, read the latest dialog's message and
 * send a Back key pair. Two tests build an ImageZoomView or a CustomButton on their own, with no
 * scan, to check how each lays out its content.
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
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.viewer.ViewerFragment;
import jp.co.garmevia.cotm.widget.CustomButton;
import jp.co.garmevia.cotm.widget.ImageZoomView;
import jp.co.garmevia.cotm.widget.ViewAttributes;

/** The viewer after a scan: rotate, delete, Back, and pages that were never saved or sent. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /** The page footer's rotate (left) or delete (right) button. */
    private static ImageButton footerButton(ViewerFragment viewer, boolean left) {
        // Rotate is taken as the first ImageButton that find returns in the footer, and delete as
        // the footer's last child.
        ViewGroup footer = (ViewGroup) App.view(viewer, R.id.footerView);
        return left ? find(footer, ImageButton.class) : (ImageButton) footer.getChildAt(footer.getChildCount() - 1);
    }

    private static String dialogMessage() throws Exception {
        // The test waits for a dialog that is showing, then reads the text of its R.id.message
        // view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private static void pressBack(MainActivity activity) throws Exception {
        // A key down followed by a key up is the pair that a hardware Back press sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> true);
    }

    @Test
    public void rotateAndDeleteTheShownPage() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        PageInfo scanned = App.scanWithThePhotoJob(activity);
        ViewerFragment viewer = App.waitShown(activity, ViewerFragment.class);
        // Page 1's turn before the click is kept so the change can be checked as a difference.
        int rotation = scanned.getRotation(1);

        footerButton(viewer, true).performClick();
        waitFor(() -> true);
        // Rotate turns the shown page a quarter back, and the stored page info records it, e.g. 0
        // becomes -90.
        assertEquals(rotation - 90, activity.loadPageInfo().getRotation(1));

        footerButton(viewer, false).performClick();
        // The delete button asks for confirmation with the single-page message.
        assertEquals(activity.getString(R.string.viewer_dialog_delete_message_single), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After confirmation the stored list drops from two pages to one, page 1's file is gone,
        // the old page 0 remains, and the title reads page 1 of 1.
        waitFor(() -> activity.loadPageInfo().size() == 1);
        assertFalse(new File(scanned.getPath(1)).exists());
        assertEquals(scanned.getPath(0), activity.loadPageInfo().getPath(0));
        assertEquals(activity.getString(R.string.title_viewer_pager, 1, 1), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aShownPageRotatedByItsViewTurnsOnScreen() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        // The view is measured and laid out at 300 by 300 before the bitmap is set, so the image
        // matrix has bounds to fit against.
        ImageZoomView page = new ImageZoomView(activity);
        page.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 300, 300);
        page.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

        page.rotate(90);
        RectF shown = new RectF(0, 0, 200, 100);
        // Mapping the 200 by 100 bitmap rectangle through the image matrix gives its drawn bounds;
        // after turning 90 degrees it is taller than wide, and its long side fills the view: 200
        // scaled by 1.5 gives 300, within 1.
        page.getImageMatrix().mapRect(shown);
        assertTrue(shown.height() > shown.width());
        assertEquals(300, shown.height(), 1);
    }

    @Test
    public void aScanThatEndsWhileAwayLeavesTheScanButtonUsable() throws Exception {
        ActivityController<MainActivity> controller = App.startAfterFirstRun();
        MainActivity activity = controller.get();
        App.scanWithThePhotoJob(activity);
        ViewerFragment viewer = App.waitShown(activity, ViewerFragment.class);
        CustomButton scan = find(App.view(viewer, R.id.scanView), CustomButton.class);

        scan.performClick();
        // The scan button is disabled as soon as a scan starts.
        assertFalse(scan.isEnabled());
        controller.pause().stop();
        // The scan ends while the activity is stopped; after restart and resume the button must be
        // enabled again.
        waitFor(() -> !activity.isScanning());
        controller.restart().resume();
        waitFor(() -> true);
        assertTrue(scan.isEnabled());
    }

    @Test
    public void aPressOfScanThatCannotStartShowsTheErrorWithoutTheScanningDialog() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        App.scanWithThePhotoJob(activity);
        ViewerFragment viewer = App.waitShown(activity, ViewerFragment.class);
        // Something that is not a folder stands where the scans go, so the folder cannot be made.
        File scans = activity.getScannedDirectory();
        // The scans folder is emptied and then replaced by a plain file of the same name.
        for (File page : scans.listFiles()) {
            assertTrue(page.delete());
        }
        assertTrue(scans.delete() && scans.createNewFile());

        find(App.view(viewer, R.id.scanView), CustomButton.class).performClick();
        // The start failure shows the fragment tagged "error", never the one tagged "scanning",
        // and leaves FLAG_KEEP_SCREEN_ON clear, so the masked flags equal 0.
        waitFor(() -> viewer.getChildFragmentManager().findFragmentByTag("error") != null);
        assertNull(viewer.getChildFragmentManager().findFragmentByTag("scanning"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aFooterButtonCentresItsTitleWithinItsPadding() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        CustomButton button = new CustomButton(activity, null, activity.getString(R.string.layout_footer_scan),
                ViewAttributes.Font.FONT_LARGE, 0.1f, ViewAttributes.Gravity.GRAVITY_CENTER);
        button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 400, 48);
        TextView title = find(button, TextView.class);
        // A centred title has left plus right equal to the width, e.g. 150 + 250 = 400 for a
        // centre at 200, within 1 pixel.
        assertEquals(400, title.getLeft() + title.getRight(), 1);
    }

    @Test
    public void backAsksBeforeDiscardingThePages() throws Exception {
        MainActivity activity = App.startAfterFirstRun().get();
        App.scanWithThePhotoJob(activity);

        pressBack(activity);
        assertEquals(activity.getString(R.string.viewer_dialog_back_confirm_message), dialogMessage());
        // The negative button keeps the viewer on screen.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(App.shown(activity) instanceof ViewerFragment);

        pressBack(activity);
        // The second Back waits for the dialog to show again; its message is not rechecked.
        dialogMessage();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        App.waitShown(activity, TopFragment.class);
        // Confirming the discard returns to the top screen and deletes the scanned folder.
        assertFalse(activity.getScannedDirectory().exists());
    }

    @Test
    public void pagesNotSavedOrSentReopenOnTheNextStart() throws Exception {
        ActivityController<MainActivity> controller = App.startAfterFirstRun();
        PageInfo scanned = App.scanWithThePhotoJob(controller.get());
        // The activity is left with its pages neither saved nor sent.
        App.leave(controller);

        MainActivity again = App.start().get();
        ViewerFragment viewer = App.waitShown(again, ViewerFragment.class);
        // The reopened viewer hides the scan view, and its title ends with "/ " and the page
        // count.
        assertEquals(View.GONE, App.view(viewer, R.id.scanView).getVisibility());
        waitFor(() -> again.getSupportActionBar().getTitle() != null
                && again.getSupportActionBar().getTitle().toString().endsWith("/ " + scanned.size()));
        assertEquals(scanned.size(), again.loadPageInfo().size());
        // The footer's CustomButton is enabled on the restored pages.
        assertTrue(find(App.view(viewer, R.id.footerView), CustomButton.class).isEnabled());
    }
}
