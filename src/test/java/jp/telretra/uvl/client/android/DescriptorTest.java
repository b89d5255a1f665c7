package jp.telretra.uvl.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** The device, its configurations and strings as read from the descriptors of a tunnelled USB device. */
@RunWith(RobolectricTestRunner.class)
public class DescriptorTest {
    private static final byte[] INTERFACE = {9, 4, 0, 0, 1, (byte) 0xff, 0, 0, 0};
    private static final byte[] BULK_IN = {7, 5, (byte) 0x81, 2, 0, 2, 0};

    /** An 18-byte device descriptor: product string 2, the given number of configurations. */
    private static byte[] deviceDescriptor(int configurations) {
        return new byte[] {18, 1, 0, 2, 0, 0, 0, 64, 9, 0x12, 0x61, 0x16, 0, 1, 0, 2, 0, (byte) configurations};
    }

    /** A configuration with bConfigurationValue value: one interface with one bulk IN endpoint. */
    private static byte[] configuration(int value) {
        ByteBuffer b = ByteBuffer.allocate(25);
        b.put(new byte[] {9, 2, 25, 0, 1, (byte) value, 0, (byte) 0x80, 50}).put(INTERFACE).put(BULK_IN);
        return b.array();
    }

    /**
     * A device whose default control pipe answers GET_DESCRIPTOR (type and index in wValue,
     * wIndex 0 but for strings) from these descriptors, and every other request with no data.
     */
    private static SxuptpDevice device(final byte[] device, final byte[]... configurations) {
        // The driver's own connection to 127.0.0.1 is refused (nothing listens there); the test
        // answers its URBs instead.
        byte[] request = new byte[64];
        request[4] = 127;
        request[7] = 1;
        final SxuptpDriver driver = new SxuptpDriver(new SxuptpConnectionRequest(request), null) {
            @Override
            boolean send(Urb urb, int timeout) {
                ByteBuffer setup = urb.getSendBuffer();
                int value = setup.getShort(4) & 0xffff;
                int index = setup.getShort(6) & 0xffff;
                byte[] reply = null;
                if (setup.get(3) != 6) {
                    urb.setStatus(3);
                    return true;
                } else if (value == 0x0100 && index == 0) {
                    reply = device;
                } else if ((value >> 8) == 2 && index == 0 && (value & 0xff) < configurations.length) {
                    reply = configurations[value & 0xff];
                } else if (value == 0x0300) {
                    reply = new byte[] {4, 3, 9, 4};
                } else if (value == 0x0302) {
                    reply = new byte[] {16, 3, 'S', 0, 'c', 0, 'a', 0, 'n', 0, 'n', 0, 'e', 0, 'r', 0};
                }
                if (reply == null) {
                    urb.setStatus(17);
                    return true;
                }
                urb.setReceiveData(reply, Math.min(reply.length, setup.getInt(8)));
                urb.setStatus(3);
                return true;
            }
        };
        SxuptpInterface intf = new SxuptpInterface(null, null, null, false, false, null) {
            @Override
            SxuptpDriver getSxuptpDriver() {
                return driver;
            }

            @Override
            UsbLocationInfo getLocationInfo() {
                return new UsbLocationInfo(ByteBuffer.wrap("H11".getBytes(StandardCharsets.US_ASCII)));
            }
        };
        SxuptpDevice sxuptpDevice = new SxuptpDevice(intf);
        sxuptpDevice.initialize();
        return sxuptpDevice;
    }

    @Test
    public void eachConfigurationOfADeviceIsRead() {
        SxuptpDevice device = device(deviceDescriptor(2), configuration(1), configuration(2));
        device.setConfig(2);
        assertEquals(2, device.getActiveConfiguration().getDescriptor().getConfigurationValue());
    }

    @Test
    public void selectingTheOnlyConfigurationKeepsItsInterfaces() {
        SxuptpDevice device = device(deviceDescriptor(1), configuration(1));
        device.setConfig(1);
        assertNotNull(device.getInterface(0));
    }

    @Test
    public void stringsLeaveOutTheDescriptorHeader() {
        assertEquals("Scanner", device(deviceDescriptor(1), configuration(1)).getProductName());
    }

    @Test
    public void endpointDescriptorsLongerThanSevenBytesAreKeptWhole() {
        // an audio-class interface: its isochronous endpoint descriptor has 9 bytes
        byte[] descriptors = {9, 4, 1, 0, 1, 1, 2, 0, 0, 9, 5, (byte) 0x81, 1, 0, 1, 1, 0, 0};
        SxuptpInterface intf = new SxuptpInterface(null, null, null, false, false, null);
        intf.setDescriptor(ByteBuffer.wrap(descriptors));
        assertArrayEquals(descriptors, intf.getRawDescriptor());
    }
}
