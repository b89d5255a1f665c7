/*
 * Runs the save and send outputs end to end as a user would: start the app, pick the dummy
 * scanner, scan its two pages from the custom tab, then choose a row of the output list. AppUser
 * performs these steps and starts OutputProgressActivity from the intent the viewer launches,
 * after which the tests inspect the files written to the public Pictures and Documents folders or
 * the send intents that the progress screen starts. The later tests set a job's own output in the
 * output selection list and check that the next scan runs that output without a further choice.
 * Row numbers come from the JPEG_SAVE to PDF_SEND constants.
 */
package jp.co.garmevia.cotm.output;

import static jp.co.garmevia.cotm.Host.waitFor;
import static jp.co.garmevia.cotm.output.AppUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.viewer.ViewerFragment;
import jp.co.garmevia.cotm.widget.CustomListItem2View;
import jp.co.garmevia.cotm.widget.FooterView;
import jp.co.garmevia.cotm.widget.ImageZoomView;

/** Saving and sending scanned pages, and a job's own output, as a person does it. */
@RunWith(RobolectricTestRunner.class)
public class OutputJobsTest {
    /** Rows of the save/send list; the output selection list has its switch row above them. */
    private static final int JPEG_SAVE = 1, JPEG_SEND = 2, PDF_SAVE = 4, PDF_SEND = 5;

    @Before
    public void deviceStorage() {
        // Each test runs with Pictures and Documents inside external storage and FileProvider's
        // roots read afresh, so saved and shared files land where a device puts them.
        useDeviceStorage();
    }

    private static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private static File documents() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    /** Pages the viewer has loaded whose picture, as drawn with its turn, is wider than high. */
    private static int pagesShownOnTheirSide(MainActivity main) {
        int count = 0;
        // The whole decor view is searched, and only views with id imageView that hold a bitmap
        // count. A page counts when being wider than high and being turned by an odd quarter
        // disagree, e.g. 200 by 100 at 0 counts, 100 by 200 at 90 counts, and 100 by 200 at 0 does
        // not.
        for (ImageZoomView page : findAll(main.getWindow().getDecorView(), ImageZoomView.class)) {
            if (page.getId() == R.id.imageView && page.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) page.getDrawable()).getBitmap() != null) {
                Bitmap picture = ((BitmapDrawable) page.getDrawable()).getBitmap();
                if ((picture.getWidth() > picture.getHeight()) != (page.getRotate() % 180 != 0)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Centre of the dummy sheet's coloured block, which comes out mid-grey in a grey scan. */
    private static int[] greyBlockCentre(BufferedImage image) {
        // The coordinates of pixels whose first band lies between 61 and 119 are summed in longs
        // and averaged.
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int g = image.getRaster().getSample(x, y, 0);
                if (g > 60 && g < 120) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        // More than 1000 such pixels are required, so a few stray pixels cannot set the centre.
        assertTrue(n > 1000);
        return new int[]{(int) (sx / n), (int) (sy / n)};
    }

    static int pdfPages(File pdf) throws Exception {
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // Each "/Type /Page" followed by any character but s is a page object, so the "/Pages"
        // tree node is skipped; with limit -1 the split keeps every piece, so the count is pieces
        // minus one, e.g. two pages give three pieces and 2.
        return text.split("/Type /Page[^s]", -1).length - 1;
    }

    /**
     * This is the common start for the output tests: the app, the dummy scanner, and a custom scan
     * that leaves two image files.
     */
    private static MainActivity scannedTwoPages() throws Exception {
        MainActivity main = startMain().get();
        chooseDummyScanner(main);
        scanCustom(main);
        return main;
    }

    @Test
    public void savesJpegsRotatedAsShownAndListsThem() throws Exception {
        ActivityController<MainActivity> top = startMain();
        MainActivity main = top.get();
        chooseDummyScanner(main);
        scanCustom(main);
        // The viewer shows the last page read; the rotate button turns it.
        left((FooterView) main.findViewById(R.id.footerView)).performClick();
        // After the rotate click, exactly one loaded page should be drawn on its side.
        waitFor(() -> pagesShownOnTheirSide(main) == 1);

        // runOutputFrom backgrounds the top activity, runs the save, and brings the activity back
        // with its result.
        runOutputFrom(top, chooseOutput(main, JPEG_SAVE));
        assertEquals(main.getString(R.string.output_done, 2), ShadowToast.getTextOfLatestToast());
        File[] saved = listed(pictures(), ".jpg");
        // The files are sorted by path, so the first and second are compared in a fixed order.
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        BufferedImage first = ImageIO.read(saved[0]), second = ImageIO.read(saved[1]);
        // The first page stays upright, and the second has the same sides swapped, as a quarter
        // turn gives.
        assertTrue(first.getHeight() > first.getWidth());
        assertEquals(first.getWidth(), second.getHeight());
        assertEquals(first.getHeight(), second.getWidth());
        // Turned a quarter anticlockwise, as the viewer draws it: the second sheet's grey block, at
        // its bottom right, is now at the top right.
        int[] block = greyBlockCentre(second);
        assertTrue(block[0] > second.getWidth() / 2 && block[1] < second.getHeight() / 2);
        // Both saved paths must have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(
                Arrays.asList(saved[0].getPath(), saved[1].getPath())));

        // The viewer still shows that page on its side (its loaded picture and its turn agree).
        waitFor(() -> pagesShownOnTheirSide(main) == 1);
        // Back in the viewer with every page saved, Back leaves it without asking.
        assertTrue(content(main) instanceof ViewerFragment);
        // With every page saved, this Back pair must reach the top screen without a dialog.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> content(main).getClass().getSimpleName().equals("TopFragment"));
    }

    @Test
    public void savesAPdfOfThePagesRotatedAsShown() throws Exception {
        MainActivity main = scannedTwoPages();
        left((FooterView) main.findViewById(R.id.footerView)).performClick();
        // Here the save runs without backgrounding the top activity; the progress screen finishes
        // by itself.
        Activity progress = runOutput(chooseOutput(main, PDF_SAVE));
        assertTrue(progress.isFinishing());
        File[] pdfs = listed(documents(), ".pdf");
        assertEquals(1, pdfs.length);
        assertEquals(2, pdfPages(pdfs[0]));
        // One page upright, the turned one on its side.
        String text = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1);
        // The pattern captures width and height from each MediaBox that starts at 0 0; width below
        // height means upright, e.g. 595 by 842 counts as upright and 842 by 595 as on its side.
        Matcher box = Pattern.compile("/MediaBox \\[\\s*0 0 ([\\d.]+) ([\\d.]+)").matcher(text);
        int upright = 0, onItsSide = 0;
        while (box.find()) {
            if (Double.parseDouble(box.group(1)) < Double.parseDouble(box.group(2))) upright++;
            else onItsSide++;
        }
        assertEquals(1, upright);
        assertEquals(1, onItsSide);
    }

    @Test
    public void sendsJpegsThenAPdfToAnotherApp() throws Exception {
        MainActivity main = scannedTwoPages();
        Activity progress = runOutput(chooseOutput(main, JPEG_SEND));
        // A send hands the pages to another app through the next activity the progress screen
        // starts, with the JPEG URIs in EXTRA_STREAM.
        Intent send = shadowOf(progress).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> jpegs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, jpegs.size());
        for (Uri uri : jpegs) {
            // Each URI is opened through the content resolver and must decode to an image.
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
                assertTrue(ImageIO.read(in).getWidth() > 0);
            }
        }
        // The other app returns: the progress screen closes.
        shadowOf(progress).receiveResult(send, Activity.RESULT_OK, null);
        assertTrue(progress.isFinishing());

        progress = runOutput(chooseOutput(main, PDF_SEND));
        send = shadowOf(progress).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared PDF is copied out of its content URI into the cache folder so its pages can
        // be counted from a file.
        File copy = new File(main.getCacheDir(), "sent.pdf");
        try (InputStream in = main.getContentResolver().openInputStream(pdf)) {
            Files.copy(in, copy.toPath());
        }
        assertEquals(2, pdfPages(copy));
    }

    @Test
    public void aJobsChosenOutputIsShownKeptAndRunAfterItsScan() throws Exception {
        MainActivity main = startMain().get();
        chooseDummyScanner(main);
        ExpandableListView custom = customScanList(main);
        // Before any choice, the output row shows the not-registered text.
        assertEquals(main.getString(R.string.top_setting_output_no_registered), outputRow(custom).getValue());

        // Output row → output selection: switch on, then "PDF / Save to device".
        click(custom, custom.getCount() - 1);
        waitFor(() -> content(main) instanceof OutputSelectionFragment);
        // Row 0 is the switch, so PDF_SAVE + 1, row 5, is the PDF save choice.
        click((ExpandableListView) main.findViewById(R.id.listView), 0);
        click((ExpandableListView) main.findViewById(R.id.listView), PDF_SAVE + 1);
        custom = customScanList(main);
        String pdfSave = main.getString(R.string.save) + " (" + main.getString(R.string.pdf) + ")";
        assertEquals(pdfSave, outputRow(custom).getValue());

        // Switching automatic output off and on again keeps the choice.
        click(custom, custom.getCount() - 1);
        waitFor(() -> content(main) instanceof OutputSelectionFragment);
        click((ExpandableListView) main.findViewById(R.id.listView), 0);
        // The switch is tapped twice, off and then on, before returning to check that the PDF save
        // choice is kept.
        click((ExpandableListView) main.findViewById(R.id.listView), 0);
        main.onBackPressed();
        custom = customScanList(main);
        assertEquals(pdfSave, outputRow(custom).getValue());

        // The scan, then the job's output starts by itself.
        centre((FooterView) main.findViewById(R.id.footerView)).performClick();
        // The Scan button in the footer starts the scan, and the job's output starts by itself;
        // the intent's ARGS_OUTPUT extra must describe a PDF save, not a share.
        Intent started = outputStarted(main);
        Intent output = started.getParcelableExtra(OutputProgressActivity.ARGS_OUTPUT);
        assertTrue(OutputIntentUtil.isPdf(output));
        assertFalse(OutputIntentUtil.isShare(output));
        runOutput(started);
        File[] pdfs = listed(documents(), ".pdf");
        assertEquals(1, pdfs.length);
        assertEquals(2, pdfPages(pdfs[0]));
    }

    @Test
    public void aJobSendsToTheAppChosenForItsOutput() throws Exception {
        // Another app on the device takes JPEG pages.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The registered activity is exported, labelled, and given a SEND_MULTIPLE filter for
        // image/jpeg with the DEFAULT category, so it can resolve for the app's send.
        ActivityInfo compose = apps.addActivityIfNotPresent(mail);
        compose.exported = true;
        compose.nonLocalizedLabel = "Mail";
        IntentFilter takesJpegs = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "image/jpeg");
        takesJpegs.addCategory(Intent.CATEGORY_DEFAULT);
        apps.addIntentFilterForActivity(mail, takesJpegs);

        MainActivity main = startMain().get();
        chooseDummyScanner(main);
        ExpandableListView custom = customScanList(main);
        click(custom, custom.getCount() - 1);
        waitFor(() -> content(main) instanceof OutputSelectionFragment);
        ExpandableListView choices = main.findViewById(R.id.listView);
        click(choices, 0);
        // JPEG_SEND + 1, row 3, is the JPEG send group; once it is expanded, row 4 just below it
        // is its first child, the registered app.
        click(choices, JPEG_SEND + 1);
        assertTrue(choices.isGroupExpanded(JPEG_SEND + 1));
        click(choices, JPEG_SEND + 2);
        custom = customScanList(main);
        // The output row shows the chosen app's label followed by the JPEG format name.
        assertEquals("Mail (" + main.getString(R.string.jpeg) + ")", outputRow(custom).getValue());

        centre((FooterView) main.findViewById(R.id.footerView)).performClick();
        Intent started = outputStarted(main);
        Activity progress = runOutput(started);
        Intent send = shadowOf(progress).getNextStartedActivity();
        // The send must go straight to the chosen component with both pages attached.
        assertEquals(mail, send.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    private static ExpandableListView customScanList(MainActivity main) throws Exception {
        // The test waits for the top screen, moves to page 1, the custom tab, and waits until its
        // ExpandableListView exists.
        waitFor(() -> content(main).getClass().getSimpleName().equals("TopFragment"));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        waitFor(() -> main.findViewById(R.id.listView) instanceof ExpandableListView);
        return (ExpandableListView) main.findViewById(R.id.listView);
    }

    private static CustomListItem2View outputRow(ExpandableListView custom) throws Exception {
        // The list is laid out first so the views of its rows exist; the last child is the output
        // row.
        layOut(custom);
        return (CustomListItem2View) custom.getChildAt(custom.getChildCount() - 1);
    }
}
