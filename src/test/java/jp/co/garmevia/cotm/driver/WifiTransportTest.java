/*
 * Tests the Wi-Fi transport in two layers against the server that UvlTestNetwork runs in its
 * network namespace. First it uses the uvl client library directly, in the steps SxUvlExecListener
 * takes: find the server by broadcast, list its device, connect, open, pick the bulk endpoints,
 * transfer and disconnect. It then scans through the driver service, loads with a server that has
 * no bulk-in endpoint, and refuses another client's disconnection request. The server is started
 * once for the class on two PNG sheets and stopped afterwards, and before each test Robolectric's
 * Wi-Fi information is pointed at HOST_IP. After a connect, the client keeps UDP 19540 for a
 * while, so every test that connects first waits for that port to be free.
 */
package jp.co.garmevia.cotm.driver;

import static jp.co.garmevia.cotm.Host.waitFor;
import static jp.co.garmevia.cotm.driver.UvlTestNetwork.BROADCAST;
import static jp.co.garmevia.cotm.driver.UvlTestNetwork.HOST_IP;
import static jp.co.garmevia.cotm.driver.UvlTestNetwork.SERVER_IP;
import static jp.co.garmevia.cotm.driver.UvlTestNetwork.address;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.garmevia.cotm.Host;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.IDriverService;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.stubs.StandInScanner;
import jp.telretra.uvl.client.android.SxServer;
import jp.telretra.uvl.client.android.SxUsbDevice;
import jp.telretra.uvl.client.android.SxUvlClient;
import jp.telretra.uvl.client.android.UsbDevice;
import jp.telretra.uvl.client.android.UsbDeviceConnection;
import jp.telretra.uvl.client.android.UsbEndpoint;
import jp.telretra.uvl.client.android.UsbInterface;
import jp.telretra.uvl.client.android.UsbManager;

/**
 * The scanner behind a USB device server (SxUvlExecListener and the uvl client library), with the
 * stand-in server in a network namespace the run makes (UvlTestNetwork).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransportTest {
    /**
     * The lock id under which the driver service test registers and selects.
     */
    private static final int LOCK = 11;
    /**
     * The product name the server's device reports, and the name ProductList gives for its product
     * id.
     */
    private static final String PRODUCT = "DR-C225W";
    /** For the library's own transfers: a broken exchange fails instead of waiting for ever. */
    private static final int TIMEOUT = 5000;
    /**
     * Shared by every test in the class; deleted after the server has stopped.
     */
    private static File sPages;

    @BeforeClass
    public static void startServer() throws Exception {
        sPages = Files.createTempDirectory("uvl-pages").toFile();
        // Two sheets, one with a black square and one with a gray one, for the server to feed as
        // pages.
        page(new File(sPages, "1.png"), Color.BLACK);
        page(new File(sPages, "2.png"), Color.GRAY);
        UvlTestNetwork.up(sPages);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The server is stopped before its sheets are removed. Only plain files are deleted, since
        // the folder holds nothing else.
        UvlTestNetwork.down();
        for (File f : sPages.listFiles()) {
            f.delete();
        }
        sPages.delete();
    }

    /** A 240x320 sheet (300 dpi) with a dark square. */
    private static void page(File file, Color color) throws Exception {
        // A white 240 x 320 sheet with a 100 x 100 square at (40, 40).
        BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(40, 40, 100, 100);
        g.dispose();
        ImageIO.write(img, "png", file);
    }

    @Before
    public void wifi() throws Exception {
        // Runs before each test, so the Wi-Fi address the client reads always points into the
        // namespace's /24.
        UvlTestNetwork.pointWifiAtTheNetwork(RuntimeEnvironment.getApplication());
    }

    // ------------------------------------------------------------------ the library's jobs

    /** As SxUvlExecListener finds servers: its own address, then a search on the Wi-Fi broadcast. */
    private static SxServer findServer(SxUvlClient client) throws Exception {
        // The library takes addresses with the first octet highest, which address() supplies;
        // exactly one server must answer the broadcast.
        client.setMyIpAddress(address(HOST_IP));
        List<SxServer> servers = new ArrayList<SxServer>();
        assertEquals(1, client.enumDeviceServers(Collections.singletonList(address(BROADCAST)), servers));
        return servers.get(0);
    }

    private static SxUsbDevice listDevice(SxUvlClient client, SxServer server) {
        List<SxUsbDevice> devices = new ArrayList<SxUsbDevice>();
        // The server must offer exactly one device.
        assertEquals(1, client.enumDevices(server, devices));
        return devices.get(0);
    }

    /** The device connected and opened as SxUvlExecListener.onLoad does it. */
    private static final class Session {
        /**
         * Each Session has its own client, so server and device are looked up anew each time.
         */
        final SxUvlClient client = new SxUvlClient();
        final SxServer server;
        final SxUsbDevice device;
        final UsbDeviceConnection connection;
        UsbEndpoint bulkIn;
        UsbEndpoint bulkOut;

        Session() throws Exception {
            // Waits until the UDP port a previous connect held is free; otherwise the connect
            // below can't open it.
            UvlTestNetwork.awaitClientPortFree();
            server = findServer(client);
            device = listDevice(client, server);
            // Status 1 before the connect. Other tests expect 2 while it is connected and 1 again
            // after the disconnect.
            assertEquals(1, device.getStatus());
            // connectDevice returns 0 on success.
            assertEquals(0, client.connectDevice(server, device));
            UsbManager manager = client.getUsbManager();
            UsbDevice usbDevice = manager.getUsbDevice(device);
            assertNotNull(usbDevice);
            UsbInterface intf = usbDevice.getInterface(0);
            connection = manager.openDevice(usbDevice);
            assertNotNull(connection);
            // Type 2 is USB bulk transfer. Direction 0 is host-to-device (OUT); any other
            // direction is taken as IN.
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint ep = intf.getEndpoint(i);
                if (ep.getType() == 2) {
                    if (ep.getDirection() == 0) {
                        bulkOut = ep;
                    } else {
                        bulkIn = ep;
                    }
                }
            }
        }

        /** As SxUvlExecListener.onUnload. */
        int disconnect() {
            // Disconnects through the client first and then closes the connection, returning the
            // disconnect result.
            int result = client.disconnectDevice(server, device);
            connection.close();
            return result;
        }
    }

    @Test
    public void libraryFindsTheServer() throws Exception {
        SxServer server = findServer(new SxUvlClient());
        // The server's address converts back to the dotted SERVER_IP, and its Ethernet address has
        // the six bytes of a MAC.
        assertEquals(SERVER_IP, SxUvlExecListener.convertIpToString(server.getIpAddress()));
        assertEquals(6, server.getEthernetAddress().length);
    }

    @Test
    public void libraryListsTheServersDevices() throws Exception {
        SxUvlClient client = new SxUvlClient();
        SxUsbDevice device = listDevice(client, findServer(client));
        assertEquals(PRODUCT, ProductList.getScannerProductName(device.getProductId()));
        assertEquals(1, device.getStatus());
    }

    @Test
    public void libraryConnectsTheDevice() throws Exception {
        Session session = new Session();
        try {
            assertNotNull(session.bulkIn);
            assertNotNull(session.bulkOut);
            // While the session holds it, the device must be reported with status 2.
            assertEquals(2, listDevice(session.client, session.server).getStatus());
        } finally {
            // Disconnects in finally, so later tests can connect again.
            session.disconnect();
        }
    }

    @Test
    public void libraryTransfersBulkBothWays() throws Exception {
        Session session = new Session();
        try {
            UsbDeviceConnection c = session.connection;
            // out: SET WINDOW's data from a chunk buffer larger than the data, as UsbDriver sends it
            byte[] window = "Mode=Gray;Resolution=150dpi".getBytes(StandardCharsets.US_ASCII);
            byte[] cdb = StandInScanner.cdb(StandInScanner.OP_SET_WINDOW, window.length);
            // The command block is always 12 bytes.
            assertEquals(12, c.bulkTransfer(session.bulkOut, cdb, cdb.length, TIMEOUT));
            // The buffer is 512 bytes, but only window.length bytes are asked for. The transfer
            // must send just the data and report that length.
            byte[] chunk = Arrays.copyOf(window, 512);
            assertEquals(window.length, c.bulkTransfer(session.bulkOut, chunk, window.length, TIMEOUT));
            byte[] status = new byte[4];
            // A 4-byte status of all zeros must follow the data phase.
            assertEquals(4, c.bulkTransfer(session.bulkIn, status, status.length, TIMEOUT));
            assertArrayEquals(new byte[4], status);
            // in: INQUIRY's data
            cdb = StandInScanner.cdb(StandInScanner.OP_INQUIRY, StandInScanner.INQUIRY_LENGTH);
            assertEquals(12, c.bulkTransfer(session.bulkOut, cdb, cdb.length, TIMEOUT));
            byte[] data = new byte[StandInScanner.INQUIRY_LENGTH];
            // The INQUIRY data begins with the product name in ASCII.
            assertEquals(data.length, c.bulkTransfer(session.bulkIn, data, data.length, TIMEOUT));
            assertEquals(PRODUCT, new String(data, 0, PRODUCT.length(), StandardCharsets.US_ASCII));
            assertEquals(4, c.bulkTransfer(session.bulkIn, status, status.length, TIMEOUT));
            assertArrayEquals(new byte[4], status);
        } finally {
            session.disconnect();
        }
    }

    @Test
    public void libraryDisconnectsTheDevice() throws Exception {
        Session session = new Session();
        // The disconnect returns 0, and a fresh search then shows the device with status 1 again.
        assertEquals(0, session.disconnect());
        assertEquals(1, listDevice(session.client, findServer(session.client)).getStatus());
    }

    // ------------------------------------------------------------------ through the driver service

    private IDriverService bind() throws Exception {
        // Empty extras leave the service's default transports, and the first scanner listed must
        // be the Wi-Fi one.
        return Host.bindDriverService(new Bundle());
    }

    @Test
    public void scansTwoPagesThroughTheDriverService() throws Exception {
        UvlTestNetwork.awaitClientPortFree();
        IDriverService service = bind();
        DriverServiceTest.Recorder recorder = new DriverServiceTest.Recorder();
        assertTrue(service.registerCallbackWithLockId(recorder, LOCK));
        service.triggerOnChangeConnectedScanner();
        waitFor(() -> recorder.scanners != null && recorder.scanners.length > 0);
        ScannerInfo scanner = recorder.scanners[0];
        // The scanner's Wi-Fi address must be the namespace's server address.
        assertTrue(ScannerInfoEx.isScannerInfoWifi(scanner));
        assertEquals(SERVER_IP, ScannerInfoEx.getWifiIp(scanner));
        assertEquals(ErrorCode.SUCCESS.intValue(), service.selectScannerWithLockId(scanner, LOCK));
        File folder = Files.createTempDirectory("uvl-scan").toFile();
        try {
            // At 150 dpi, the 300 dpi sheets come out at half size: 240 x 320 becomes 120 x 160.
            // Gray gives a single band.
            assertEquals(ErrorCode.SUCCESS.intValue(),
                    service.setParamWithLockId("Mode=Gray;Size=Auto;Resolution=150dpi;Side=Simplex", LOCK));
            assertEquals(ErrorCode.SUCCESS.intValue(), service.startScanningWithLockId(folder.getPath(), LOCK));
            waitFor(() -> recorder.finished != null);
            assertEquals(ErrorCode.NOPAPER.intValue(), (int) recorder.finished);
            assertEquals(2, recorder.pages.size());
            BufferedImage page = ImageIO.read(new File(recorder.pages.get(0)));
            assertEquals(120, page.getWidth());
            assertEquals(160, page.getHeight());
            assertEquals(1, page.getRaster().getNumBands());
        } finally {
            // Unloads in finally, so the server's device is released for the tests that follow.
            service.unloadAndUnselectScannerWithLockId(LOCK);
            for (File f : folder.listFiles()) {
                f.delete();
            }
            folder.delete();
        }
    }

    @Test
    public void deviceWithoutABulkInEndpointIsNotLoaded() throws Exception {
        // up() calls down() first, so this replaces the running server with one whose device has
        // no bulk-in endpoint.
        UvlTestNetwork.up(sPages, "--no-bulk-in");
        try {
            UvlTestNetwork.awaitClientPortFree();
            SxUvlExecListener listener = new SxUvlExecListener();
            listener.onInit(RuntimeEnvironment.getApplication());
            // onProbe returns ';'-separated fields, of which the first is the id that onLoad
            // takes.
            String id = listener.onProbe().split(";")[0];
            // Without a bulk-in endpoint the load must fail with NODEVICE.
            assertEquals(ErrorCode.NODEVICE.intValue(), listener.onLoad(PRODUCT, id));
            listener.onUnload();
        } finally {
            // Restores the ordinary server for the remaining tests.
            UvlTestNetwork.up(sPages);
        }
    }

    // ------------------------------------------------------------------ another client

    @Test
    public void refusesADisconnectionRequestFromAnotherClient() throws Exception {
        // The listener must hold the device through onLoad before the other client asks for it.
        UvlTestNetwork.awaitClientPortFree();
        SxUvlExecListener listener = new SxUvlExecListener();
        listener.onInit(RuntimeEnvironment.getApplication());
        String id = listener.onProbe().split(";")[0];
        assertEquals(ErrorCode.SUCCESS.intValue(), listener.onLoad(PRODUCT, id));
        try {
            // to the link's broadcast address: every client on this host hears it, as with the
            // multicast group the clients use between them (a listener an earlier test left running
            // may answer as well: the library keeps its client in a static field)
            List<String> replies = UvlTestNetwork.requestDisconnection(BROADCAST);
            // The last line is "done", so the final reply is the second-to-last line.
            assertEquals("reply 0x0007", replies.get(0)); // received, no automatic disconnection
            assertEquals("reply 0x0004", replies.get(replies.size() - 2)); // refused
            assertFalse(replies.contains("reply 0x0003"));
            // still ours
            assertEquals(ErrorCode.SUCCESS.intValue(),
                    listener.onExecNone(ByteBuffer.wrap(StandInScanner.cdb(StandInScanner.OP_TEST_UNIT_READY, 0))));
        } finally {
            // Unloads in finally, so the device and the port are released even when an assertion
            // fails.
            listener.onUnload();
        }
    }
}
