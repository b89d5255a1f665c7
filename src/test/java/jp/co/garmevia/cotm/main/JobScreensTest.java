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
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.driver.DriverClientApplication;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.widget.CustomButton;

/** The screens that the first commit starts but lacked: add and edit a job, the thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobScreensTest {

    /** The top screen with the dummy scanner selected, as after the first run. */
    static MainActivity startTopScreen() throws Exception {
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
        waitFor(() -> ((TopAutoScanGridAdapter) grid.getAdapter()).getEnabled());
        return activity;
    }

    private static GridView jobGrid(MainActivity activity) {
        return (GridView) activity.findViewById(R.id.gridView);
    }

    private static String jobName(GridView grid, int position) {
        return ((JobSettingInfo) grid.getAdapter().getItem(position)).getName();
    }

    private static void save(MainActivity activity, String name) {
        EditText nameView = (EditText) activity.findViewById(R.id.editText);
        nameView.setText(name);
        find(activity.findViewById(R.id.footerView), CustomButton.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedJobShowsInTheGridAndEditingRenamesIt() throws Exception {
        MainActivity activity = startTopScreen();
        GridView grid = jobGrid(activity);
        int count = grid.getAdapter().getCount();
        grid.performItemClick(grid, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        save(activity, "Receipts");

        grid = jobGrid(activity);
        assertEquals(count + 1, grid.getAdapter().getCount());
        assertEquals("Receipts", jobName(grid, count));

        activity.transitToEditJobFragment(count);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Receipts", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        save(activity, "Invoices");
        grid = jobGrid(activity);
        assertEquals(count + 1, grid.getAdapter().getCount());
        assertEquals("Invoices", jobName(grid, count));
    }

    @Test
    public void thumbnailGridShowsThePagesAndDeletesASelectedOne() throws Exception {
        MainActivity activity = startTopScreen();
        File dir = activity.getScannedDirectory();
        dir.mkdirs();
        File first = writeJpeg(new File(dir, "page1.jpg"));
        File second = writeJpeg(new File(dir, "page2.jpg"));
        activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putInt(activity.getString(R.string.pref_key_view_selected_page), -1).commit();
        activity.transitToViewerFragment(null);
        shadowOf(Looper.getMainLooper()).idle();

        GridView thumbs = (GridView) activity.findViewById(R.id.frame_viewer).findViewById(R.id.gridView);
        assertEquals(2, thumbs.getAdapter().getCount());
        thumbs.getOnItemLongClickListener().onItemLongClick(thumbs, null, 0, 0);
        ImageButton delete = rightButton(activity);
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, thumbs.getAdapter().getCount());
    }

    private static ImageButton rightButton(MainActivity activity) {
        android.view.ViewGroup footer = (android.view.ViewGroup) activity.findViewById(R.id.footerView);
        ImageButton last = null;
        for (int i = 0; i < footer.getChildCount(); i++) {
            if (footer.getChildAt(i) instanceof ImageButton && footer.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
                last = (ImageButton) footer.getChildAt(i);
            }
        }
        return last;
    }

    private static File writeJpeg(File file) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
