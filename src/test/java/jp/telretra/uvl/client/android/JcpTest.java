package jp.telretra.uvl.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** JCP with a server on 127.0.0.1 that takes every packet and answers none, and the device list it gives. */
public class JcpTest {
    private static final int LOOPBACK = 0x7f000001;
    private DatagramSocket mSilentServer;

    @Before
    public void openServer() throws Exception {
        // Port 0 lets the system pick a free port, which toSilentServer reads back with
        // getLocalPort.
        mSilentServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    @After
    public void closeServer() {
        mSilentServer.close();
    }

    /** A JcpProtocol that sends to the silent server and waits 100 ms for a reply. */
    private JcpProtocol toSilentServer(JcpProtocol protocol) {
        protocol.port = mSilentServer.getLocalPort();
        // 100 ms keeps each failing request short, since no reply ever comes.
        protocol.timeout = 100;
        return protocol;
    }

    private JcpCommand commandToSilentServer() throws Exception {
        JcpCommand command = new JcpCommand();
        // jcpprotocol is private, so it is reached by reflection. A renamed field makes this
        // lookup throw NoSuchFieldException.
        Field protocol = JcpCommand.class.getDeclaredField("jcpprotocol");
        protocol.setAccessible(true);
        toSilentServer((JcpProtocol) protocol.get(command));
        return command;
    }

    private static JcpUsbDevice device(String portName, String location) {
        JcpUsbDevice device = new JcpUsbDevice();
        device.portname = portName.getBytes(StandardCharsets.US_ASCII);
        device.location = location.getBytes(StandardCharsets.US_ASCII);
        return device;
    }

    @Test
    public void connectWithoutAReplyFails() throws Exception {
        JcpServer server = new JcpServer();
        server.ipaddress = LOOPBACK;
        // -1 is what connectDevice returns when no reply comes within the 100 ms timeout.
        assertEquals(-1, commandToSilentServer().connectDevice(server, device("USB1", "H11"), false));
    }

    @Test
    public void reconnectWithoutAReplyFails() throws Exception {
        assertEquals(-1, commandToSilentServer().connectDevice(LOOPBACK, new byte[6],
                "USB1".getBytes(StandardCharsets.US_ASCII), false, false, false));
    }

    @Test
    public void searchesCloseTheirSockets() {
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        JcpProtocol protocol = toSilentServer(new JcpProtocol());
        // A 1 ms timeout keeps the 20 searches fast, and each one returns null since nothing
        // answers.
        protocol.timeout = 1;
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            assertNull(protocol.sendSearchPacket(LOOPBACK));
        }
        // 20 searches may add fewer than 10 descriptors. A socket left open per search would add
        // about 20 and fail this, while the slack covers descriptors opened elsewhere in the
        // meantime.
        assertTrue(os.getOpenFileDescriptorCount() - before < 10);
    }

    @Test
    public void aDeviceWithAnEmptyLocationIsListed() {
        byte[] list = new byte[54];
        list[7] = 54; // data size
        list[8] = 1;  // one device
        // The port name and the product name, each ending in a zero byte, start at offset 9. Their
        // 13 bytes fill offsets 9 to 21, and the rest of the 54 bytes stays zero, so the location
        // is empty.
        byte[] names = "USB1\0Scanner\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(names, 0, list, 9, names.length);
        List<JcpUsbDevice> devices = new ArrayList<>();
        assertEquals(1, JcpUsbDevice.getJcpUsbDevice(list, devices));
        // The empty location must not drop the device when it is converted into an SxUsbDevice.
        assertEquals(1, SxUsbDevice.convertDevices(0, devices, new ArrayList<SxUsbDevice>()));
    }

    @Test
    public void removingADeviceWithoutAnInterfaceNumberDoesNotThrow() {
        // No interface number is ever set on the device that device(...) builds, and
        // removeConnectDevice has to handle that.
        SxKeepAlive keepAlive = new SxKeepAlive(null, null);
        JcpServer server = new JcpServer();
        List<JcpUsbDevice> devices = Collections.singletonList(device("USB1", "H11"));
        keepAlive.addConnectDevice(server, devices);
        assertTrue(keepAlive.removeConnectDevice(server, devices));
    }
}
