/*
 * Exercises the job grid, the job editor, the viewer's thumbnail grid and ImageLoader against a
 * MainActivity set up by startTopScreen. Before it builds the activity, startTopScreen marks the
 * first run as done and saves a selected scanner in the driver preferences, then it waits for the
 * grid's adapter to report itself enabled. The UI tests click views and then idle the main looper,
 * so posted fragment transactions and list updates have run before anything is asserted. The
 * loader tests write small 60x80 images into folders under the cache directory and wait, through
 * load, for each picture to reach an ImageZoomView. Native graphics mode makes the bitmaps really
 * encode and decode, so pixel colours can be checked.
 */
package jp.co.garmevia.cotm.main;

import static jp.co.garmevia.cotm.Host.clickDialogButton;
import static jp.co.garmevia.cotm.Host.find;
import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.driver.DriverClientApplication;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.ImageLoader;
import jp.co.garmevia.cotm.widget.CustomButton;
import jp.co.garmevia.cotm.widget.ImageZoomView;

/** The screens that the first commit starts but lacked: add and edit a job, the thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobScreensTest {

    /** The top screen with the dummy scanner selected, as after the first run. */
    static MainActivity startTopScreen() throws Exception {
        // Writing the init preference before the activity is built makes it open on the top screen
        // rather than on the first-run guide.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.pref_key_init), 1).commit();
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("jp.co.garmevia.cotm.sdk.ENABLE_FILEIO", true)
                .putExtra("jp.co.garmevia.cotm.sdk.DUMMY_SCANNER", true);
        ((DriverClientApplication) app).getDriverPreferences()
                .saveSelectedScanner(app.getPackageName(), ScannerInfo.createScannerInfo("DR-C225,FileIO:,,FileIO:,,"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final GridView grid = jobGrid(activity);
        // Tests click the grid only after its adapter reports that it is enabled.
        waitFor(() -> ((TopAutoScanGridAdapter) grid.getAdapter()).getEnabled());
        return activity;
    }

    private static GridView jobGrid(MainActivity activity) {
        return (GridView) activity.findViewById(R.id.gridView);
    }

    private static String jobName(GridView grid, int position) {
        // The grid adapter's items are JobSettingInfo objects, and the name is read from the item
        // at the given position.
        return ((JobSettingInfo) grid.getAdapter().getItem(position)).getName();
    }

    private static void save(MainActivity activity, String name) {
        EditText nameView = (EditText) activity.findViewById(R.id.editText);
        nameView.setText(name);
        // The CustomButton that find returns from the footer saves the form, and idling runs the
        // save and the return to the grid.
        find(activity.findViewById(R.id.footerView), CustomButton.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedJobShowsInTheGridAndEditingRenamesIt() throws Exception {
        MainActivity activity = startTopScreen();
        GridView grid = jobGrid(activity);
        int count = grid.getAdapter().getCount();
        // Position 0 is the add-job cell, which opens an empty job form; the grid itself is passed
        // as the clicked view.
        grid.performItemClick(grid, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        save(activity, "Receipts");

        // The grid is looked up again after the editor closes, rather than reusing the view held
        // before it opened.
        grid = jobGrid(activity);
        // With count jobs before the save, the new job is expected at index count, the end of the
        // list.
        assertEquals(count + 1, grid.getAdapter().getCount());
        assertEquals("Receipts", jobName(grid, count));

        // Editing index count opens the job just added, and its name field must already hold the
        // saved name.
        activity.transitToEditJobFragment(count);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Receipts", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        save(activity, "Invoices");
        grid = jobGrid(activity);
        // The count stays at count + 1: an edit renames the job in place rather than adding a
        // copy.
        assertEquals(count + 1, grid.getAdapter().getCount());
        assertEquals("Invoices", jobName(grid, count));
    }

    @Test
    public void theAddJobCellShowsNoCheckInSelectMode() throws Exception {
        MainActivity activity = startTopScreen();
        // The select action on the menu puts the grid into select mode.
        shadowOf(activity).clickMenuItem(R.id.action_select);
        GridView grid = jobGrid(activity);
        // Cells made afresh, with no cell to recycle, as on a grid's first layout.
        assertEquals(1, shownMarks(grid.getAdapter().getView(0, null, grid)));
        // The add-job cell at position 0 must show one mark (its tint) and a job cell two (tint
        // and check), as counted by shownMarks.
        assertEquals(2, shownMarks(grid.getAdapter().getView(1, null, grid)));
    }

    /** Plain views shown over a cell: its tint, and its check while the grid is in select mode. */
    private static int shownMarks(View cell) {
        int count = 0;
        for (int i = 0; i < ((ViewGroup) cell).getChildCount(); i++) {
            View child = ((ViewGroup) cell).getChildAt(i);
            // Matching the class exactly against View leaves subclasses such as ImageView or
            // TextView out, so only plain overlay views are counted.
            if (child.getClass() == View.class && child.getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void thumbnailGridShowsThePagesAndDeletesASelectedOne() throws Exception {
        MainActivity activity = startTopScreen();
        // Two JPEGs written straight into the scanned folder stand for pages the viewer will list.
        File dir = activity.getScannedDirectory();
        dir.mkdirs();
        File first = writeJpeg(new File(dir, "page1.jpg"));
        File second = writeJpeg(new File(dir, "page2.jpg"));
        activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putInt(activity.getString(R.string.pref_key_view_selected_page), -1).commit();
        activity.transitToViewerFragment(null);
        // Idling lets the viewer's fragment transaction and its thumbnail adapter run before the
        // grid is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The search is limited to frame_viewer because the top screen's job grid uses the same
        // gridView id.
        GridView thumbs = (GridView) activity.findViewById(R.id.frame_viewer).findViewById(R.id.gridView);
        assertEquals(2, thumbs.getAdapter().getCount());
        // Calling the long-click listener directly, with a null view, selects position 0; the
        // asserts below expect that to be page1.jpg.
        thumbs.getOnItemLongClickListener().onItemLongClick(thumbs, null, 0, 0);
        // In select mode, the rightmost visible footer ImageButton is taken as the delete button.
        ImageButton delete = rightButton(activity);
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button of the confirmation dialog carries out the delete.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Only the selected page's file may go; the other stays, and the grid drops to one cell.
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, thumbs.getAdapter().getCount());
    }

    @Test
    public void pagesOfTheSameNameInTwoFoldersShowTheirOwnPictures() throws Exception {
        MainActivity activity = startTopScreen();
        ImageLoader loader = new ImageLoader(activity);
        // A disk cache named thumbnail with a 1 MiB limit is set, so both loads below go through a
        // cache.
        loader.setCache(activity, "thumbnail", 1024 * 1024);
        loader.setCanvasSize(60, 80);
        // The red component is 0x33 in the blue picture and 0xcc in the red one; the asserts below
        // split them at 0x80, which leaves room for JPEG colour shifts.
        File blue = writeJpeg(new File(folder(activity, "a"), "page1.jpg"), 0xff336699);
        File red = writeJpeg(new File(folder(activity, "b"), "page1.jpg"), 0xffcc3322);
        // Giving both files the same modification time leaves their folders as the only difference
        // between them.
        assertTrue(red.setLastModified(blue.lastModified()));

        // Colour is read at the centre pixel, away from the picture's edges.
        assertTrue(Color.red(centre(load(activity, loader, blue))) < 0x80);
        assertTrue(Color.red(centre(load(activity, loader, red))) > 0x80);
    }

    @Test
    public void aDamagedPageDoesNotStopTheNextOneLoading() throws Exception {
        MainActivity activity = startTopScreen();
        ImageLoader loader = new ImageLoader(activity);
        loader.setCanvasSize(60, 80);
        // A PNG whose header is whole but whose image data is damaged.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The valid 60x80 PNG is made first, so its signature and header chunk are whole.
        android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // indexOf finds the IDAT chunk type, and +4 skips its four letters, so the 12 bytes filled
        // with 0xff are the start of the compressed image data.
        int data = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("IDAT") + 4;
        Arrays.fill(bytes, data, data + 12, (byte) 0xff);
        File damaged = new File(folder(activity, "a"), "page1.png");
        Files.write(damaged.toPath(), bytes);

        // The damaged file is loaded without waiting; load below must still receive the next
        // picture.
        loader.loadImage(damaged.getPath(), new ImageZoomView(activity));
        load(activity, loader, writeJpeg(new File(folder(activity, "a"), "page2.jpg")));
    }

    private static File folder(MainActivity activity, String name) {
        File dir = new File(activity.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** Loads the file into a new page view, as the viewer does, and waits for its picture. */
    private static android.graphics.Bitmap load(MainActivity activity, ImageLoader loader, File file) throws Exception {
        // A new view for each load, so a picture left from an earlier load cannot satisfy the
        // wait.
        ImageZoomView view = new ImageZoomView(activity);
        loader.loadImage(file.getPath(), view);
        // Decoding ends later, so the view counts as loaded only once it holds a BitmapDrawable
        // with a non-null bitmap.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int centre(android.graphics.Bitmap bitmap) {
        // For a 60x80 bitmap this reads pixel (30, 40).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static ImageButton rightButton(MainActivity activity) {
        android.view.ViewGroup footer = (android.view.ViewGroup) activity.findViewById(R.id.footerView);
        // The last match is kept, so the rightmost visible ImageButton in child order is returned,
        // or null if none is visible.
        ImageButton last = null;
        for (int i = 0; i < footer.getChildCount(); i++) {
            if (footer.getChildAt(i) instanceof ImageButton && footer.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
                last = (ImageButton) footer.getChildAt(i);
            }
        }
        return last;
    }

    private static File writeJpeg(File file) throws Exception {
        return writeJpeg(file, 0xff336699);
    }

    private static File writeJpeg(File file, int colour) throws Exception {
        // A 60x80 picture filled with one colour, so any pixel stands for the whole picture.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 keeps the solid colour near its original value.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
