/*
 * Drives the driver service against a simulated DR-C225 plugged into Robolectric's USB host, with
 * ShadowStandInUsbDeviceConnection standing in for the device connection. Before each test, two
 * solid-colour PNG sheets are written and wrapped in a StandInScanner, which is plugged in under
 * DEVICE_NAME. The service is bound with the FileIO and dummy scanners turned off, and only the
 * list entries whose id starts with "USB" are kept. The tests check the listing, a two-page scan
 * with its colours, and a cable pulled in the middle of a batch.
 */
package jp.co.garmevia.cotm.driver;

import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.hardware.usb.UsbDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.garmevia.cotm.Host;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.IDriverService;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.stubs.ShadowStandInUsbDeviceConnection;
import jp.co.garmevia.cotm.stubs.StandInScanner;
import jp.co.garmevia.cotm.stubs.StandInUsbHost;

/** A USB scanner (the stand-in scanner on Android's USB host) through the driver service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInUsbDeviceConnection.class)
public class UsbScannerTest {
    /**
     * The lock id under which each test registers and selects.
     */
    private static final int LOCK = 11;
    /**
     * The device path; the service's id and name for this scanner are "USB:" followed by it.
     */
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so the last test can unplug the device again.
     */
    private UsbDevice device;
    /** The sheet at whose start the cable is pulled (the connection fails); 0 for none. */
    private volatile int pullCableAtSheet;

    /** A DR-C225 holding two sheets: a red one and a blue one, 300 x 400 pixels at 300 dpi. */
    @Before
    public void plugScanner() throws Exception {
        // Clears the shadow's static state first, so a connection failed by an earlier test
        // doesn't carry over.
        ShadowStandInUsbDeviceConnection.reset();
        File sheets = tmp.newFolder("sheets");
        List<File> files = new ArrayList<>();
        Color[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            // A 300 x 400 sheet filled with one colour, so any pixel of the scanned page can be
            // checked.
            BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 300, 400);
            g.dispose();
            File file = new File(sheets, "sheet" + i + ".png");
            ImageIO.write(image, "png", file);
            files.add(file);
        }
        // The subclass counts OP_START_PAGE commands. sheet becomes 1 at the first page and 2 at
        // the second, and the connection is failed when it equals pullCableAtSheet. Because the
        // count starts at 1, the default 0 never matches.
        StandInScanner scanner = new StandInScanner(ProductList.DR_C225.getName(),
                ProductList.getScannerProductId(ProductList.DR_C225.getName()), files) {
            private int sheet;

            @Override
            public synchronized Result exec(byte[] cdb, byte[] dataOut, int readLength) {
                if ((cdb[0] & 0xff) == OP_START_PAGE && ++sheet == pullCableAtSheet) {
                    ShadowStandInUsbDeviceConnection.failConnection(DEVICE_NAME);
                }
                // The command still reaches the scanner after the failure is set, so only the
                // connection layer sees the pulled cable.
                return super.exec(cdb, dataOut, readLength);
            }
        };
        device = StandInUsbHost.plug(DEVICE_NAME, scanner, "SN0001", true);
    }

    private IDriverService bind() throws Exception {
        // Only the real transports: no dummy (FileIO) scanner.
        Bundle extras = new Bundle();
        extras.putBoolean("jp.co.garmevia.cotm.sdk.ENABLE_FILEIO", false);
        extras.putBoolean("jp.co.garmevia.cotm.sdk.DUMMY_SCANNER", false);
        return Host.bindDriverService(extras);
    }

    /** The USB scanners of the service's scanner list. */
    private static ScannerInfo[] list(IDriverService service, DriverServiceTest.Recorder recorder) throws Exception {
        // Cleared first, so that waitFor waits for a fresh report and not the list already held
        // from an earlier call.
        recorder.scanners = null;
        service.triggerOnChangeConnectedScanner();
        waitFor(() -> recorder.scanners != null);
        List<ScannerInfo> usb = new ArrayList<>();
        for (ScannerInfo info : recorder.scanners) {
            // Only USB entries count, so any other transport the service lists doesn't disturb the
            // expected count.
            if (info.getDeviceId().startsWith("USB")) {
                usb.add(info);
            }
        }
        return usb.toArray(new ScannerInfo[0]);
    }

    private static ScannerInfo listAndSelect(IDriverService service, DriverServiceTest.Recorder recorder)
            throws Exception {
        assertTrue(service.registerCallbackWithLockId(recorder, LOCK));
        ScannerInfo[] scanners = list(service, recorder);
        // The test requires exactly one USB scanner before it selects it under LOCK.
        assertEquals(1, scanners.length);
        assertEquals(ErrorCode.SUCCESS.intValue(), service.selectScannerWithLockId(scanners[0], LOCK));
        return scanners[0];
    }

    @Test
    public void usbScannerIsListed() throws Exception {
        IDriverService service = bind();
        DriverServiceTest.Recorder recorder = new DriverServiceTest.Recorder();
        assertTrue(service.registerCallbackWithLockId(recorder, LOCK));
        ScannerInfo[] scanners = list(service, recorder);

        // On failure, the message shows the whole USB list.
        assertEquals(Arrays.toString(scanners), 1, scanners.length);
        assertEquals("DR-C225", scanners[0].getProductName());
        assertEquals("USB:" + DEVICE_NAME, scanners[0].getDeviceId());
        assertEquals("USB:" + DEVICE_NAME, scanners[0].getDeviceName());
        assertEquals("SN0001", scanners[0].getSerial());
    }

    @Test
    public void usbScannerScansTwoPages() throws Exception {
        IDriverService service = bind();
        DriverServiceTest.Recorder recorder = new DriverServiceTest.Recorder();
        ScannerInfo scanner = listAndSelect(service, recorder);
        assertEquals(ErrorCode.SUCCESS.intValue(), service.preLoadScannerWithLockId(LOCK));
        waitFor(() -> recorder.preloaded != null);
        assertEquals(ErrorCode.SUCCESS.intValue(), (int) recorder.preloaded);
        // The loaded scanner must equal the one that was selected.
        assertEquals(scanner, service.getLoadedScanner());

        assertEquals(ErrorCode.SUCCESS.intValue(), service.startScanningWithLockId(tmp.newFolder("scan").getPath(), LOCK));
        waitFor(() -> recorder.finished != null);
        assertEquals(ErrorCode.NOPAPER.intValue(), (int) recorder.finished);
        assertEquals(2, recorder.pages.size());

        // The sheets were red and then blue. Each page must be a JPEG, starting with bytes FF D8,
        // and keep its 300 x 400 size.
        int[] expected = {0xFF0000, 0x0000FF};
        for (int i = 0; i < 2; i++) {
            File file = new File(recorder.pages.get(i));
            byte[] bytes = Files.readAllBytes(file.toPath());
            assertEquals((byte) 0xFF, bytes[0]);
            assertEquals((byte) 0xD8, bytes[1]);
            BufferedImage page = ImageIO.read(file);
            assertEquals(300, page.getWidth());
            assertEquals(400, page.getHeight());
            // The centre pixel's blue, green and red channels sit at shifts 0, 8 and 16. Each must
            // lie within 24 of the sheet's value to allow for JPEG loss; for red, a channel read
            // as 0xF0 passes because 0xFF - 0xF0 = 15.
            int rgb = page.getRGB(150, 200) & 0xFFFFFF;
            for (int shift = 0; shift <= 16; shift += 8) {
                int got = (rgb >> shift) & 0xFF;
                int want = (expected[i] >> shift) & 0xFF;
                assertTrue(String.format("page %d pixel %06x", i, rgb), Math.abs(got - want) < 24);
            }
        }
    }

    @Test
    public void usbScannerThatIsGoneGivesNoDevice() throws Exception {
        IDriverService service = bind();
        DriverServiceTest.Recorder recorder = new DriverServiceTest.Recorder();
        // The cable is pulled after the first page: the connection fails.
        pullCableAtSheet = 2;
        // pullCableAtSheet is set before the scan, so the second page start fails the connection.
        listAndSelect(service, recorder);
        assertEquals(ErrorCode.SUCCESS.intValue(), service.startScanningWithLockId(tmp.newFolder("gone").getPath(), LOCK));
        waitFor(() -> recorder.finished != null);
        // The first page is delivered, then the failure ends the batch with NODEVICE instead of
        // NOPAPER.
        assertEquals(ErrorCode.NODEVICE.intValue(), (int) recorder.finished);
        assertEquals(1, recorder.pages.size());

        // The system removes the device: it is listed no more.
        StandInUsbHost.unplug(device);
        // After the unplug, a fresh list holds no USB entry.
        assertEquals(0, list(service, recorder).length);
    }
}
