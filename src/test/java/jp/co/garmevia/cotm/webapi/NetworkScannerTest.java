package jp.co.garmevia.cotm.webapi;

import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.driver.DriverClientApplication;
import jp.co.garmevia.cotm.driver.ProductList;
import jp.co.garmevia.cotm.driver.ScannerInfoEx;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.stubs.StandInNetworkScanner;
import jp.co.garmevia.cotm.util.FileEx;
import jp.co.garmevia.cotm.viewer.ViewerFragment;
import jp.co.garmevia.cotm.widget.ConfirmDialog;

/**
 * A network scanner with a web API (stubs StandInNetworkScanner on 127.0.0.1): found by mDNS in the
 * driver service, and scanned through WebApiClient by the viewer, as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkScannerTest {
    /** Where the app's mDNS query and the found scanner's web API go: the stand-in, here. */
    private static final String MDNS_ADDRESS = "jp.co.garmevia.cotm.mdns.address";
    private static final String MDNS_PORT = "jp.co.garmevia.cotm.mdns.port";
    private static final String WEBAPI_PORT = "jp.co.garmevia.cotm.webapi.port";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<String, String> mSavedProperties = new HashMap<String, String>();
    private File mSheets;
    private StandInNetworkScanner mScanner;

    @Before
    public void startStandIn() throws Exception {
        // TemporaryFolder deletes the folder after each test, so every test starts from newly
        // drawn sheets.
        mSheets = tmp.newFolder("sheets");
        sheet(new File(mSheets, "1.png"), Color.RED);
        sheet(new File(mSheets, "2.png"), Color.BLUE);
        // The ports are read back from mScanner after start rather than fixed, and the three
        // properties below carry whatever ports it reports.
        mScanner = new StandInNetworkScanner(mSheets).start(0, 0);
        // The values are saved before any setProperty call, so @After restores what was set
        // outside the test.
        for (String key : new String[] {MDNS_ADDRESS, MDNS_PORT, WEBAPI_PORT}) {
            mSavedProperties.put(key, System.getProperty(key));
        }
        // Both the mDNS query and the web API calls go to loopback, where mScanner answers.
        System.setProperty(MDNS_ADDRESS, "127.0.0.1");
        System.setProperty(MDNS_PORT, String.valueOf(mScanner.getMdnsPort()));
        System.setProperty(WEBAPI_PORT, String.valueOf(mScanner.getHttpPort()));
    }

    @After
    public void stopStandIn() {
        mScanner.close();
        for (Map.Entry<String, String> e : mSavedProperties.entrySet()) {
            // System.setProperty throws on a null value, so a property that was unset before the
            // test is cleared instead.
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
    }

    /** One sheet: a 300 dpi scan of 600 x 800 pixels, white with a coloured block. */
    private static void sheet(File file, Color color) throws Exception {
        // 600 x 800 pixels at 300 dpi is a page of 2 x 2.67 inches.
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 800);
        g.setColor(color);
        // The coloured 300 x 200 block at (100, 100) keeps the sheet from being all white.
        // blankPagesOnlyEndWithAnError redraws it in white to get blank sheets.
        g.fillRect(100, 100, 300, 200);
        g.dispose();
        ImageIO.write(image, "png", file);
    }

    /**
     * Returns the first listed scanner whose product name equals mScanner's, or null, so other
     * scanners that happen to be found do not affect the tests.
     */
    private ScannerInfo standIn(ScannerInfo[] scanners) {
        for (ScannerInfo info : scanners) {
            if (info.getProductName().equals(mScanner.getProductName())) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void discoveryListsTheStandInScanner() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list of connected scanners is polled until mScanner appears in it.
        waitFor(() -> standIn(activity.getLastConnectedScanners()) != null);

        ScannerInfo found = standIn(activity.getLastConnectedScanners());
        assertEquals(mScanner.getMac(), found.getMac());
        assertEquals(mScanner.getSerial(), found.getSerial());
        assertEquals(mScanner.getHost(), found.getHost());
        assertEquals("(127.0.0.1)", ScannerInfoEx.getWifiInfo(found));
        // the viewer scans it through the web API
        assertNull(ProductList.getScannerProductId(found.getProductName()));
        // Exactly one mDNS query had reached mScanner by the time it was listed.
        assertEquals(1, mScanner.getQueryCount());

        // the top screen selects and preloads it; nothing is loaded into the native driver
        assertEquals(ErrorCode.SUCCESS.intValue(), activity.select(found));
        // preloadIfHasNot is polled until it returns success, since preloading may finish after
        // select returns.
        waitFor(() -> ErrorCode.isSuccess(activity.preloadIfHasNot()));
    }

    @Test
    public void discoveryGoesOnAfterAReplyCutInItsMacAddress() throws Exception {
        // relay sits between the app and mScanner on a loopback port of its own, and
        // try-with-resources closes it whatever the outcome.
        try (DatagramSocket relay = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Each receive is capped at 20 s, so a missing query or answer fails the test instead
            // of hanging it.
            relay.setSoTimeout(20000);
            // The property is set before the activity is built, so the app's query goes to relay.
            // @After restores the value saved in @Before.
            System.setProperty(MDNS_PORT, String.valueOf(relay.getLocalPort()));
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the app's query goes on to the stand-in; its answer comes back first cut, then whole
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            // The first packet is the app's query, and its sender address is kept so the answers
            // can go back to it.
            relay.receive(packet);
            SocketAddress app = packet.getSocketAddress();
            // The query is forwarded unchanged to mScanner's mDNS port, so mScanner's answer comes
            // back to relay as the sender.
            relay.send(new DatagramPacket(packet.getData(), packet.getLength(), InetAddress.getLoopbackAddress(),
                    mScanner.getMdnsPort()));
            relay.receive(packet);
            byte[] answer = Arrays.copyOf(packet.getData(), packet.getLength());
            // The cut ends five characters into the ethaddr= value. If the key starts at offset
            // 200, cut is 200 + 8 + 5 = 213. ISO-8859-1 maps each byte to one char, so string
            // offsets equal byte offsets.
            int cut = new String(answer, StandardCharsets.ISO_8859_1).indexOf("ethaddr=") + "ethaddr=".length() + 5;
            // The cut answer goes first. The app must go on discovering and then take the whole
            // answer that follows.
            relay.send(new DatagramPacket(answer, cut, app));
            relay.send(new DatagramPacket(answer, answer.length, app));
            waitFor(() -> standIn(activity.getLastConnectedScanners()) != null);
            assertEquals(mScanner.getMac(), standIn(activity.getLastConnectedScanners()).getMac());
        }
    }

    /** MainActivity past its first run, with the stand-in saved as the selected scanner. */
    private MainActivity startWithStandInSelected() {
        DriverClientApplication app = (DriverClientApplication) RuntimeEnvironment.getApplication();
        // commit writes the preference at once, so it is in place before the activity below reads
        // it.
        app.getSharedPreferences(app.getString(R.string.pref_key), 0).edit()
                .putInt(app.getString(R.string.pref_key_init), 1).commit();
        // The same device id fills the second and fourth ScannerInfo fields, with mScanner's
        // product, MAC, serial and host around them.
        String deviceId = "Wifi:127.0.0.1";
        app.getDriverPreferences().saveSelectedScanner(app.getPackageName(), new ScannerInfo(
                mScanner.getProductName(), deviceId, mScanner.getMac(), deviceId, mScanner.getSerial(), mScanner.getHost()));
        // The activity is built after both preferences are written, so it starts with them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** As the top screen does when a job is tapped. */
    private static ViewerFragment scan(final MainActivity activity, String settings) throws Exception {
        JobSettingInfo job = new JobSettingInfo("job", JobSettingInfo.IconType.DOCUMENT,
                ScanSettingInfo.newScanSettingInfo(settings), null);
        activity.transitToViewerFragment(job);
        // The fragment change may land later, so the content slot is polled until it holds a
        // ViewerFragment.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ViewerFragment);
        return (ViewerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static Fragment dialog(ViewerFragment viewer, String tag) {
        return viewer.getChildFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void scanOfTwoPagesEndsWithTwoJpegPagesInTheViewer() throws Exception {
        final MainActivity activity = startWithStandInSelected();
        final ViewerFragment viewer = scan(activity, "Mode=Gray;Size=A4;Resolution=150dpi;Side=Simplex");
        // The scan is over once the activity's saved page list holds both sheets.
        waitFor(() -> activity.loadPageInfo().size() == 2);

        // This is the settings text mScanner recorded from the web API call, in its own order. It
        // must carry the job's gray mode, 150 dpi and A4.
        assertEquals("Gray;150dpi;A4;0", mScanner.getSettings());
        // The app must have let go of the scanner by the end of the job.
        assertFalse(mScanner.isConnected());
        assertNull(dialog(viewer, "scanning"));
        assertNull(dialog(viewer, "error"));
        PageInfo pages = activity.loadPageInfo();
        for (int i = 0; i < 2; i++) {
            File file = new File(pages.getPath(i));
            try (InputStream in = new FileInputStream(file)) {
                // 0xFF 0xD8 opens every JPEG file, so each saved page must be JPEG even though the
                // sheets were PNG.
                assertEquals(0xFF, in.read());
                assertEquals(0xD8, in.read());
            }
            BufferedImage page = ImageIO.read(file);
            // A4 at 150 dpi, gray
            assertEquals(1240, page.getWidth());
            assertEquals(1754, page.getHeight());
            assertEquals(1, page.getRaster().getNumBands());
        }
    }

    @Test
    public void paperJamShowsTheMappedError() throws Exception {
        // The fault is set before the activity exists, so it is in place for the first scan.
        mScanner.setFault(2, StandInNetworkScanner.PAPER_JAMMED);
        final MainActivity activity = startWithStandInSelected();
        final ViewerFragment viewer = scan(activity, "Mode=Color;Size=Auto;Resolution=300dpi;Side=Simplex");
        waitFor(() -> dialog(viewer, "error") != null);

        ConfirmDialog error = (ConfirmDialog) dialog(viewer, "error");
        assertEquals(activity.getString(R.string.error_jam),
                error.getArguments().getString(ConfirmDialog.class.getName() + ".ARGS_MESSAGE"));
        assertNull(dialog(viewer, "scanning"));
        // No page is kept from a scan that ended in a jam.
        assertEquals(0, activity.loadPageInfo().size());
        assertFalse(mScanner.isConnected());
    }

    @Test
    public void scanWithNoPaperShowsAnErrorAndGivesTheScannerBack() throws Exception {
        mScanner.close();
        // mScanner is reassigned to a scanner with an empty sheet list, so @After closes this one.
        // The first was closed on the line above.
        mScanner = new StandInNetworkScanner(new ArrayList<File>()).start(0, 0);
        final MainActivity activity = startWithStandInSelected();
        final ViewerFragment viewer = scan(activity, "Mode=Gray;Size=A4;Resolution=150dpi;Side=Simplex");
        waitFor(() -> dialog(viewer, "error") != null);

        // Exactly one connection was made, and it is closed again after the error.
        assertEquals(1, mScanner.getConnectionCount());
        assertFalse(mScanner.isConnected());
    }

    @Test
    public void blankPagesOnlyEndWithAnError() throws Exception {
        // every page is blank and skipped: the scanner ends with no images
        sheet(new File(mSheets, "1.png"), Color.WHITE);
        // This overwrites the sheets mScanner was started with. Under Side=BlankSkip, both pages
        // are then skipped.
        sheet(new File(mSheets, "2.png"), Color.WHITE);
        final MainActivity activity = startWithStandInSelected();
        final ViewerFragment viewer = scan(activity, "Mode=Gray;Size=A4;Resolution=150dpi;Side=BlankSkip");
        waitFor(() -> dialog(viewer, "error") != null);

        ConfirmDialog error = (ConfirmDialog) dialog(viewer, "error");
        assertEquals(activity.getString(R.string.error_softerror),
                error.getArguments().getString(ConfirmDialog.class.getName() + ".ARGS_MESSAGE"));
        // mScanner's job ended as DONE with no page, and the app shows the soft-error message for
        // it.
        assertEquals(StandInNetworkScanner.JobState.DONE, mScanner.getJobState());
        assertEquals(0, mScanner.getPageCount());
        assertFalse(mScanner.isConnected());
    }

    @Test
    public void aScanThatFailsAtOnceLeavesNoScanningDialog() throws Exception {
        final MainActivity activity = startWithStandInSelected();
        // mScanner is closed after the activity is built, so the scan fails as soon as it starts.
        mScanner.close();
        activity.transitToViewerFragment(new JobSettingInfo("job", JobSettingInfo.IconType.DOCUMENT,
                ScanSettingInfo.newScanSettingInfo("Mode=Color;Size=A4;Resolution=150dpi;Side=Simplex"), null));
        // The fragment change is run at once instead of polled, so the viewer is caught before the
        // failure comes in.
        activity.getSupportFragmentManager().executePendingTransactions();
        final ViewerFragment viewer = (ViewerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // the client's progress 0 and its failure both wait for the main thread
        Thread.sleep(1000);
        waitFor(() -> dialog(viewer, "error") != null);
        assertNull(dialog(viewer, "scanning"));
    }

    @Test
    public void cancelStopsTheScan() throws Exception {
        // A page delay of 3000 keeps the job in SCANNING while the dialog is found and its button
        // is pressed.
        mScanner.setPageDelay(3000);
        final MainActivity activity = startWithStandInSelected();
        final ViewerFragment viewer = scan(activity, "Mode=Color;Size=A4;Resolution=150dpi;Side=Duplex");
        // The dialog fragment can exist before its Dialog is created, so getDialog is polled too.
        // Otherwise getButton below would be called on null.
        waitFor(() -> mScanner.getJobState() == StandInNetworkScanner.JobState.SCANNING
                && dialog(viewer, "scanning") != null
                && ((DialogFragment) dialog(viewer, "scanning")).getDialog() != null);

        // the scanning dialog's cancel button
        AlertDialog scanning = (AlertDialog) ((DialogFragment) dialog(viewer, "scanning")).getDialog();
        scanning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the scan has ended when the viewer has saved its pages
        final File pageInfo = new File(activity.getPageInfoDir(), "info");
        waitFor(() -> pageInfo.exists());

        // STOPPED rather than DONE, and no page made: the cancel reached the scanner before any
        // page.
        assertEquals(StandInNetworkScanner.JobState.STOPPED, mScanner.getJobState());
        assertEquals(0, mScanner.getPageCount());
        assertFalse(mScanner.isConnected());
        assertNull(dialog(viewer, "scanning"));
        assertNull(dialog(viewer, "error"));
        assertEquals(0, activity.loadPageInfo().size());
        // No image file is left in the scanned directory either.
        assertEquals(0, FileEx.listImageFullPaths(activity.getScannedDirectory()).length);
        // After a cancel, the viewer stays on screen with no error dialog.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) == viewer);
    }
}
