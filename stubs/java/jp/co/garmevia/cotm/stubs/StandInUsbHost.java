/*
 * Stand-in for plugging a USB scanner into Android's USB host, which Robolectric has no
 * hardware for.
 *
 * plug() describes a StandInScanner as a USB device (android.hardware.usb.UsbDevice with one
 * vendor-specific interface holding a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x02, built
 * on the framework classes), adds it to Robolectric's ShadowUsbManager with or without the app's
 * permission, and ties connections to it to the scanner (ShadowStandInUsbDeviceConnection, which
 * tests put in place with @Config(shadows = ...)). unplug() removes it from the UsbManager, and
 * connections to it fail from then on. No data moves here.
 */
package jp.co.garmevia.cotm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

public final class StandInUsbHost {
    /** A vendor id kept for tests and private use; the app goes by product id. */
    public static final int VENDOR_ID = 0xF055;
    public static final int BULK_IN_ADDRESS = 0x81;
    public static final int BULK_OUT_ADDRESS = 0x02;
    public static final int MAX_PACKET_SIZE = 512;

    private StandInUsbHost() {
    }

    /**
     * Attaches the scanner as the USB device deviceName (for example "/dev/bus/usb/001/002").
     *
     * @param serial     the serial number the device reports, or null
     * @param permission whether the app has the user's permission for the device
     */
    public static UsbDevice plug(String deviceName, StandInScanner scanner, String serial, boolean permission) {
        UsbEndpoint bulkIn = new UsbEndpoint(BULK_IN_ADDRESS, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        UsbEndpoint bulkOut = new UsbEndpoint(BULK_OUT_ADDRESS, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {bulkIn, bulkOut});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {usbInterface});

        UsbDevice device = new UsbDevice.Builder(deviceName, VENDOR_ID, scanner.getProductId(),
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "StandIn", scanner.getProductName(), "1.00",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new SerialReader(serial));

        ShadowStandInUsbDeviceConnection.attach(deviceName, scanner);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Detaches the device: it leaves the UsbManager's list and its connections fail. */
    public static void unplug(UsbDevice device) {
        ShadowStandInUsbDeviceConnection.detach(device.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** What the system's USB service answers for UsbDevice.getSerialNumber(). */
    private static final class SerialReader extends IUsbSerialReader.Stub {
        private final String mSerial;

        SerialReader(String serial) {
            mSerial = serial;
        }

        @Override
        public String getSerial(String packageName) {
            return mSerial;
        }
    }
}
