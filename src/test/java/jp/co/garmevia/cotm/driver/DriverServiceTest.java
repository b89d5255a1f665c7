/*
 * Runs the driver service against the dummy FileIO scanner in two ways: through
 * DriverClientApplication's DriverController, as the app does, and through a bound IDriverService
 * with a Recorder callback, as another app would. The service tests register a callback under a
 * lock id, ask for the scanner list, select the first scanner under that lock, and then load, scan
 * or convert. Results arrive through callbacks, so every check on a callback value first polls
 * with waitFor. The tests expect a batch from the dummy scanner to end with NOPAPER once its
 * sheets run out.
 */
package jp.co.garmevia.cotm.driver;

import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import jp.co.garmevia.cotm.Host;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.IDriverCallback;
import jp.co.garmevia.cotm.sdk.IDriverService;
import jp.co.garmevia.cotm.sdk.ScannerInfo;

/** The driver service with the dummy (FileIO) scanner, as the app and as another app use it. */
@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest {
    /**
     * The lock id under which each test's own client registers and selects; OTHER_LOCK is used
     * only to check that a second holder is refused.
     */
    private static final int LOCK = 11;
    private static final int OTHER_LOCK = 22;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both flags on make the bound service offer the dummy FileIO scanner; UsbScannerTest binds
     * with the same two keys set to false.
     */
    static Bundle dummyScannerExtras() {
        Bundle extras = new Bundle();
        extras.putBoolean("jp.co.garmevia.cotm.sdk.ENABLE_FILEIO", true);
        extras.putBoolean("jp.co.garmevia.cotm.sdk.DUMMY_SCANNER", true);
        return extras;
    }

    /** The client side that records what the service reports. */
    static class Recorder extends IDriverCallback.Stub {
        /**
         * The list is synchronized and the fields volatile, so values written by the callbacks are
         * seen by the waitFor polls that read them.
         */
        final List<String> pages = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each stays null until its callback fires, which is what the tests poll for;
         * UsbScannerTest.list sets scanners back to null before it asks again.
         */
        volatile ScannerInfo[] scanners;
        volatile Integer preloaded;
        volatile Integer finished;

        public void onStateInquired(int state, int code) {
        }

        public void onChangeConnectedScanner(ScannerInfo[] list) {
            scanners = list;
        }

        public void onPreLoaded(int err, ScannerInfo info) {
            preloaded = err;
        }

        public void onReadImage(String path) {
            pages.add(path);
        }

        public void onFinishScan(int err) {
            finished = err;
        }
    }

    private IDriverService bind() throws Exception {
        return Host.bindDriverService(dummyScannerExtras());
    }

    /**
     * Registers first, because the list only comes back through the callback, then waits for a
     * non-empty list, requires the first entry to be the FileIO scanner and selects it under LOCK.
     */
    private ScannerInfo listAndSelect(IDriverService service, Recorder recorder) throws Exception {
        assertTrue(service.registerCallbackWithLockId(recorder, LOCK));
        service.triggerOnChangeConnectedScanner();
        waitFor(() -> recorder.scanners != null && recorder.scanners.length > 0);
        ScannerInfo dummy = recorder.scanners[0];
        assertTrue(ScannerInfoEx.isScannerInfoFileIO(dummy));
        assertEquals(ErrorCode.SUCCESS.intValue(), service.selectScannerWithLockId(dummy, LOCK));
        return dummy;
    }

    @Test
    public void appScansTwoPagesThroughTheController() throws Exception {
        // Robolectric's application is the app's DriverClientApplication, and
        // connectDriverController binds the service with the dummy extras.
        DriverClientApplication app = (DriverClientApplication) RuntimeEnvironment.getApplication();
        DriverController controller = app.connectDriverController(dummyScannerExtras(), LOCK);
        final List<String> pages = new ArrayList<>();
        // One-element arrays let the anonymous listener store values the test then reads:
        // results[0] holds the preload result and results[1] the scan result.
        final ScannerInfo[][] scanners = new ScannerInfo[1][];
        final Integer[] results = new Integer[2];
        controller.setDriverListener(new DriverController.DriverListener() {
            public void onChangeConnectedScanner(ScannerInfo[] info) {
                scanners[0] = info;
            }

            public void onPreLoaded(int result, ScannerInfo info) {
                results[0] = result;
            }

            public void onReadImage(String fileName) {
                pages.add(fileName);
            }

            public void onFinishScan(int result) {
                results[1] = result;
            }
        });
        // waitFor repeats the trigger until it returns true, instead of relying on the first call
        // right after connecting.
        waitFor(() -> controller.triggerOnChangeConnectedScanner());
        // Exactly one scanner is expected, because only the dummy one is enabled.
        waitFor(() -> scanners[0] != null && scanners[0].length == 1);
        assertEquals(ErrorCode.SUCCESS.intValue(), controller.select(scanners[0][0], LOCK));
        // The preload is retried until it returns a success code, and its outcome is then checked
        // through onPreLoaded.
        waitFor(() -> ErrorCode.isSuccess(controller.preloadIfHasNot(LOCK)));
        waitFor(() -> results[0] != null);
        assertEquals(ErrorCode.SUCCESS.intValue(), (int) results[0]);

        File dir = tmp.newFolder("scan");
        // Gray at 150 dpi on A4 should give 8.27 in x 150 ≈ 1240 pixels of width and a single
        // band, which is checked below.
        ScanSettingInfo settings = ScanSettingInfo.newScanSettingInfo("Mode=Gray;Size=A4;Resolution=150dpi;Side=Simplex");
        assertEquals(ErrorCode.SUCCESS.intValue(), controller.scan(dir.getPath(), settings, LOCK));
        waitFor(() -> results[1] != null);
        // NOPAPER is the normal end of the batch, reported after both pages have come through
        // onReadImage.
        assertEquals(ErrorCode.NOPAPER.intValue(), (int) results[1]);
        assertEquals(2, pages.size());
        BufferedImage page = ImageIO.read(new File(pages.get(0)));
        assertEquals(1240, page.getWidth());
        assertEquals(1, page.getRaster().getNumBands());
    }

    @Test
    public void controllerStartedOnAScannerSelectedBeforePreloadsTwiceAndSelectsWhileScanning() throws Exception {
        IDriverService service = bind();
        ScannerInfo dummy = listAndSelect(service, new Recorder());
        DriverClientApplication app = (DriverClientApplication) RuntimeEnvironment.getApplication();
        DriverController controller = app.connectDriverController(dummyScannerExtras(), LOCK);
        final int[] preloads = new int[1];
        final Integer[] finished = new Integer[1];
        controller.setDriverListener(new DriverController.DriverListener() {
            public void onChangeConnectedScanner(ScannerInfo[] info) {
            }

            public void onPreLoaded(int result, ScannerInfo info) {
                preloads[0]++;
            }

            public void onReadImage(String fileName) {
            }

            public void onFinishScan(int result) {
                finished[0] = result;
            }
        });
        waitFor(() -> ErrorCode.isSuccess(controller.preloadIfHasNot(LOCK)));
        waitFor(() -> preloads[0] == 1);
        assertEquals(ErrorCode.SUCCESS.intValue(), controller.preloadIfHasNot(LOCK));
        waitFor(() -> preloads[0] == 2);

        // The scan starts with null settings, and a select issued while it runs must be refused
        // with DRIVERBUSY. That check has to come before waiting for onFinishScan.
        assertEquals(ErrorCode.SUCCESS.intValue(), controller.scan(tmp.newFolder("d").getPath(), null, LOCK));
        assertEquals(ErrorCode.DRIVERBUSY.intValue(), controller.select(dummy, LOCK));
        waitFor(() -> finished[0] != null);
        assertEquals(ErrorCode.NOPAPER.intValue(), (int) finished[0]);
    }

    @Test
    public void releaseBeforeTheServiceConnectsUnbindsIt() {
        // Releasing straight after connecting, before the binding's connection callback has run,
        // must still leave no service connection bound on the shadow application.
        DriverClientApplication app = (DriverClientApplication) RuntimeEnvironment.getApplication();
        app.connectDriverController(dummyScannerExtras(), LOCK);
        app.releaseDriverController();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void callbackComesOnTheMainThreadAfterTheCallThatStartedIt() throws Exception {
        // returned is set only after loadScannerWithLockId has come back. If onPreLoaded ran
        // inside that call, afterReturn would record false.
        IDriverService service = bind();
        final boolean[] returned = new boolean[1];
        final Thread[] thread = new Thread[1];
        final boolean[] afterReturn = new boolean[1];
        Recorder recorder = new Recorder() {
            @Override
            public void onPreLoaded(int err, ScannerInfo info) {
                thread[0] = Thread.currentThread();
                afterReturn[0] = returned[0];
                super.onPreLoaded(err, info);
            }
        };
        listAndSelect(service, recorder);
        assertEquals(ErrorCode.SUCCESS.intValue(), service.loadScannerWithLockId(false, false, LOCK));
        returned[0] = true;
        waitFor(() -> recorder.preloaded != null);
        // The callback must run on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        assertTrue(afterReturn[0]);
    }

    @Test
    public void anotherAppScansCancelsAndIsKeptOutByTheLock() throws Exception {
        IDriverService service = bind();
        Recorder recorder = new Recorder();
        listAndSelect(service, recorder);
        // The preload under LOCK must finish before the competing select, so that the scanner is
        // held when OTHER_LOCK tries.
        assertEquals(ErrorCode.SUCCESS.intValue(), service.preLoadScannerWithLockId(LOCK));
        waitFor(() -> recorder.preloaded != null);

        // A select under another lock id is refused with NODEVICE_BECAUSE_USED_BY_ANOTHER, and the
        // lock queries confirm that LOCK holds the scanner.
        assertEquals(ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue(),
                service.selectScannerWithLockId(recorder.scanners[0], OTHER_LOCK));
        assertTrue(service.isLockedByMeWithLockId(LOCK));
        assertFalse(service.isLockedByMeWithLockId(OTHER_LOCK));

        // The parameter set under the lock is read back through a pattern key ending in '*'.
        assertEquals(ErrorCode.SUCCESS.intValue(), service.setParamWithLockId("Side=Duplex", LOCK));
        assertEquals("Duplex", service.getParam("Side*"));
        assertEquals(ErrorCode.SUCCESS.intValue(), service.startScanningWithLockId(tmp.newFolder("a").getPath(), LOCK));
        // The cancel follows the start at once. The batch still ends with NOPAPER, and the test
        // requires fewer than four pages, which is what a full duplex pass over two sheets would
        // give.
        service.cancelScanningWithLockId(LOCK);
        waitFor(() -> recorder.finished != null);
        assertEquals(ErrorCode.NOPAPER.intValue(), (int) recorder.finished);
        assertTrue(recorder.pages.size() < 4);
    }

    @Test
    public void pdfAndRotationOfScannedPages() throws Exception {
        IDriverService service = bind();
        Recorder recorder = new Recorder();
        listAndSelect(service, recorder);
        service.startScanningWithLockId(tmp.newFolder("b").getPath(), LOCK);
        waitFor(() -> recorder.finished != null);
        String[] pages = recorder.pages.toArray(new String[0]);
        assertEquals(2, pages.length);

        File pdf = new File(tmp.getRoot(), "out.pdf");
        assertEquals(ErrorCode.SUCCESS.intValue(), service.createPdf(pdf.getPath(), pages));
        // ISO-8859-1 maps each byte to one char, so binary streams in the PDF can't break the text
        // search.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // The pattern skips '/Type /Pages' because a further character must follow that is not
        // 's'. The -1 limit keeps trailing pieces, so two page objects split the text into 3
        // pieces, and 3 - 1 = 2.
        assertEquals(2, text.split("/Type /Page[^s]", -1).length - 1);

        BufferedImage before = ImageIO.read(new File(pages[0]));
        File rotated = new File(tmp.getRoot(), "rotated.jpg");
        // A 90-degree turn must swap the image's width and height.
        assertEquals(ErrorCode.SUCCESS.intValue(), service.rotateJpg(pages[0], rotated.getPath(), 90));
        BufferedImage after = ImageIO.read(rotated);
        assertEquals(before.getWidth(), after.getHeight());
        assertEquals(before.getHeight(), after.getWidth());
    }

    @Test
    public void scanWithNoScannerSelectedGivesAnError() throws Exception {
        IDriverService service = bind();
        Recorder recorder = new Recorder();
        assertTrue(service.registerCallbackWithLockId(recorder, LOCK));
        // With nothing selected, the start may fail at once or succeed and report through
        // onFinishScan. Both paths must end in NODEVICE, and that code must have a message.
        int result = service.startScanningWithLockId(tmp.newFolder("c").getPath(), LOCK);
        if (ErrorCode.isSuccess(result)) {
            waitFor(() -> recorder.finished != null);
            result = recorder.finished;
        }
        assertEquals(ErrorCode.NODEVICE.intValue(), result);
        assertNotNull(service.getErrorMessage(result));
    }
}
