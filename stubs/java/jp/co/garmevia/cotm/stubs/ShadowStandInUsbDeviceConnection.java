/*
 * Stand-in for Android's USB host connection (android.hardware.usb.UsbDeviceConnection), which
 * has no kernel device behind it under Robolectric.
 *
 * A Robolectric shadow, used by tests through @Config(shadows = ShadowStandInUsbDeviceConnection.class)
 * in place of Robolectric's own ShadowUsbDeviceConnection. It moves no data itself: the
 * connection that ShadowUsbManager.openDevice makes for a device is tied, by the device's name,
 * to the StandInScanner plugged in under that name (StandInUsbHost.plug), and
 * bulkTransfer/controlTransfer/claimInterface/releaseInterface/close are forwarded to it:
 * bulk OUT endpoints go to StandInScanner.bulkOut, bulk IN endpoints to StandInScanner.bulkIn.
 * The standard endpoint requests of the USB transport are answered as a device would: GET_STATUS
 * (no halt) and CLEAR_FEATURE(ENDPOINT_HALT).
 *
 * A device that is unplugged (StandInUsbHost.unplug), or whose connection is made to fail
 * (failConnection), makes every transfer return -1, as Android does when the device has gone.
 */
package jp.co.garmevia.cotm.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbDeviceConnection {
    private static final int GET_STATUS_ENDPOINT = 0x82;
    private static final int CLEAR_FEATURE_ENDPOINT = 0x02;
    private static final int REQUEST_GET_STATUS = 0x00;
    private static final int REQUEST_CLEAR_FEATURE = 0x01;

    /** The stand-in devices by USB device name. */
    private static final Map<String, StandInScanner> sDevices = new ConcurrentHashMap<String, StandInScanner>();
    /** Device names whose connections fail. */
    private static final Set<String> sFailing = ConcurrentHashMap.newKeySet();

    @RealObject
    private UsbDeviceConnection mRealConnection;

    private boolean mClosed;
    private final Set<Integer> mClaimed = ConcurrentHashMap.newKeySet();

    /** Ties connections to the device named deviceName to the scanner. */
    public static void attach(String deviceName, StandInScanner scanner) {
        sDevices.put(deviceName, scanner);
        sFailing.remove(deviceName);
    }

    /** From now on every transfer on connections to the device fails (-1). */
    public static void failConnection(String deviceName) {
        sFailing.add(deviceName);
    }

    /** Unties the device: its connections fail. */
    public static void detach(String deviceName) {
        sDevices.remove(deviceName);
        sFailing.add(deviceName);
    }

    @Resetter
    public static void reset() {
        sDevices.clear();
        sFailing.clear();
    }

    private String deviceName() {
        UsbDevice device = ReflectionHelpers.getField(mRealConnection, "mDevice");
        return device == null ? null : device.getDeviceName();
    }

    /** The scanner behind this connection, or null when the connection does not work. */
    private StandInScanner scanner() {
        String name = deviceName();
        if (mClosed || name == null || sFailing.contains(name)) {
            return null;
        }
        return sDevices.get(name);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (scanner() == null || intf == null) {
            return false;
        }
        mClaimed.add(intf.getId());
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return intf != null && mClaimed.remove(intf.getId()) && scanner() != null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInScanner scanner = scanner();
        if (scanner == null || mClaimed.isEmpty() || endpoint == null || buffer == null
                || offset < 0 || length < 0 || offset + length > buffer.length) {
            return -1;
        }
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] out = Arrays.copyOfRange(buffer, offset, offset + length);
            return scanner.bulkOut(out, length);
        }
        byte[] in = new byte[length];
        int n = scanner.bulkIn(in, length);
        if (n > 0) {
            System.arraycopy(in, 0, buffer, offset, n);
        }
        return n;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int offset, int length, int timeout) {
        if (scanner() == null) {
            return -1;
        }
        if (requestType == GET_STATUS_ENDPOINT && request == REQUEST_GET_STATUS) {
            // No endpoint is ever halted.
            int n = Math.min(2, length);
            if (buffer != null) {
                Arrays.fill(buffer, offset, offset + n, (byte) 0);
            }
            return n;
        }
        if (requestType == CLEAR_FEATURE_ENDPOINT && request == REQUEST_CLEAR_FEATURE) {
            return 0;
        }
        return -1;
    }

    @Implementation
    protected void close() {
        mClosed = true;
        mClaimed.clear();
    }
}
