/*
 * Lists attached USB devices as scanner id records, opens the chosen one, and sends it commands
 * through its bulk endpoints. onInit must run first because it supplies the UsbManager; without
 * it, onProbe returns an empty string and onLoad reports NODEVICE. onLoad fills the connection
 * fields only after every step succeeds, and close clears them together, so a non-null connection
 * means a fully loaded device. Each onExec call checks that the device is still listed before
 * handing the command to the superclass. The overridden bulkTransfer and controlTransfer send data
 * over the stored connection.
 */
package jp.co.garmevia.cotm.driver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.Log;

/**
 * AndroidのUSBホスト機能でUSBデバイスにコマンド送信を行う NativeDriver拡張クラス
 *
 * スキャナーIDは "製品名,USB:デバイス名,,USB:デバイス名,シリアル番号," です(デバイス名は
 * UsbDevice.getDeviceName()。ScannerInfoEx.createWifiと同じく、device nameはdevice idと同じ)。
 * AutoStart(マスストレージ)モードのスキャナーは "製品名,USB!:デバイス名,,USB!:デバイス名,," で、
 * ロードできません。
 */
public class UsbExecListener extends UsbDriver implements NativeDriver.ExecListener {
    private static final String TAG = "UsbExecListener";

    private static final int PACKET_SIZE = 16384;

    /**
     * onLoad tells a loadable scanner from an AutoStart one by which of these two prefixes its
     * device id starts with.
     */
    private static final String PREFIX_USB = "USB:";
    private static final String PREFIX_USB_AUTOSTART = "USB!:";

    /**
     * The user's permission answer is delivered with this broadcast action, and the intent is
     * limited to this app's package.
     */
    private static final String ACTION_USB_PERMISSION = "jp.co.garmevia.cotm.driver.USB_PERMISSION";

    private Context mContext = null;
    private UsbManager mUsbManager = null;
    /** Devices whose permission has been asked for once; the user is not asked again. */
    private final Set<String> mPermissionRequested = new HashSet<String>();

    /**
     * These five fields are set together at the end of a successful onLoad and cleared together by
     * close. mDeviceName is the key that isAttached looks up in the device list.
     */
    private String mDeviceName = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private UsbInterface mUsbInterface = null;
    private UsbEndpoint mBulkIn = null;
    private UsbEndpoint mBulkOut = null;

    /**
     * コンストラクタ
     */
    public UsbExecListener() {
        super(PACKET_SIZE);
    }

    @Override
    public void onInit(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void onSetState(Bundle extras) {
    }

    @Override
    public String onProbe() {
        // Before onInit there is no manager, so no device is reported.
        if (mUsbManager == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        // Each record ends with ';', and devices matching neither product list are skipped. For
        // example, a scanner P at /dev/bus/usb/001/002 with serial S gives
        // "P,USB:/dev/bus/usb/001/002,,USB:/dev/bus/usb/001/002,S,;".
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            String name = device.getDeviceName();

            String product = ProductList.getScannerProductName(device.getProductId());
            if (product != null) {
                String deviceId = PREFIX_USB + name;
                builder.append(product).append(",").append(deviceId)
                        .append(",,").append(deviceId)
                        .append(",").append(getSerial(device))
                        .append(",;");
                // A device matched as a scanner is not checked again against the mass storage
                // list.
                continue;
            }

            product = ProductList.getMassStorageProductName(device.getProductId());
            if (product != null) {
                String deviceId = PREFIX_USB_AUTOSTART + name;
                builder.append(product).append(",").append(deviceId)
                        .append(",,").append(deviceId)
                        .append(",,;");
            }
        }
        return builder.toString();
    }

    /**
     * Android 10 and later refuse the serial number until the user has allowed the device, and the
     * separators of the scanner id must not appear in it.
     */
    private static String getSerial(UsbDevice device) {
        String serial = null;
        try {
            serial = device.getSerialNumber();
        } catch (SecurityException e) {
            Log.d(TAG, "getSerial() no permission for " + device.getDeviceName());
        }
        // The serial is null when the device has none or permission was refused, and it becomes an
        // empty field.
        if (serial == null) {
            return "";
        }
        // Dropping the separators keeps the record splittable; for example, "A,B;C" becomes "ABC".
        return serial.replace(",", "").replace(";", "");
    }

    @Override
    public int onLoad(String product, String id) {
        Log.d(TAG, "onLoad() product:" + product + " id:" + id);
        // Only the device id part of the scanner id decides what is opened; the product argument
        // is only logged.
        String deviceId = ScannerInfo.createScannerInfo(id).getDeviceId();
        if (deviceId.startsWith(PREFIX_USB_AUTOSTART)) {
            return ErrorCode.NODEVICE_BECAUSE_AUTOSTART_ON.intValue();
        }
        if (!deviceId.startsWith(PREFIX_USB) || mUsbManager == null) {
            return ErrorCode.NODEVICE.intValue();
        }

        // Stripping "USB:" leaves the device name, which is the key used by getDeviceList.
        String name = deviceId.substring(PREFIX_USB.length());
        UsbDevice device = mUsbManager.getDeviceList().get(name);
        if (device == null) {
            Log.w(TAG, "onLoad() device is gone: " + name);
            return ErrorCode.NODEVICE.intValue();
        }

        // Without permission the load fails with NODEVICE. The request, sent at most once per
        // device name, lets a later load succeed after the user allows it.
        if (!mUsbManager.hasPermission(device)) {
            Log.w(TAG, "onLoad() no permission for " + name);
            requestPermission(device);
            return ErrorCode.NODEVICE.intValue();
        }

        // A device left open by an earlier load is closed first.
        close();

        if (device.getInterfaceCount() == 0) {
            Log.e(TAG, "onLoad() no interface");
            return ErrorCode.NODEVICE.intValue();
        }
        // Only the first interface is used.
        UsbInterface usbInterface = device.getInterface(0);

        UsbEndpoint bulkIn = null;
        UsbEndpoint bulkOut = null;
        // If an interface has several bulk endpoints in one direction, the last one found is kept.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkOut = ep;
                } else {
                    bulkIn = ep;
                }
            }
        }
        if (bulkIn == null || bulkOut == null) {
            Log.e(TAG, "onLoad() endpoint open fail");
            return ErrorCode.NODEVICE.intValue();
        }

        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null) {
            Log.e(TAG, "onLoad() openDevice return null");
            return ErrorCode.NODEVICE.intValue();
        }
        // Passing true lets the claim detach a kernel driver bound to the interface. On failure,
        // the new connection is closed before returning, and the result is reported as in use by
        // another client.
        if (!connection.claimInterface(usbInterface, true)) {
            Log.e(TAG, "onLoad() claimInterface fail");
            connection.close();
            return ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue();
        }

        // The fields are assigned only here, after every check has passed, so a failed load leaves
        // the driver unloaded because close already ran.
        mDeviceName = name;
        mUsbDeviceConnection = connection;
        mUsbInterface = usbInterface;
        mBulkIn = bulkIn;
        mBulkOut = bulkOut;
        return ErrorCode.SUCCESS.intValue();
    }

    /**
     * Asks the user once per device; the answer is kept by the system, and the next load finds
     * the permission.
     */
    private void requestPermission(UsbDevice device) {
        // Set.add returns false for a name already present, so a device that was asked about once
        // returns here without a second prompt.
        if (mContext == null || !mPermissionRequested.add(device.getDeviceName())) {
            return;
        }
        // setPackage makes the broadcast go only to this app.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        // The system adds the device and the answer to the intent, so it must stay mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // A failure here is only logged, since onLoad returns NODEVICE either way.
        try {
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
        } catch (RuntimeException e) {
            Log.w(TAG, "requestPermission() " + e);
        }
    }

    @Override
    public int onUnload() {
        close();
        return ErrorCode.SUCCESS.intValue();
    }

    /**
     * With nothing loaded, this only resets the fields, so onLoad and onUnload can call it in any
     * state. The interface is released before the connection is closed.
     */
    private void close() {
        if (mUsbDeviceConnection != null) {
            if (mUsbInterface != null) {
                mUsbDeviceConnection.releaseInterface(mUsbInterface);
            }
            mUsbDeviceConnection.close();
        }
        mDeviceName = null;
        mUsbDeviceConnection = null;
        mUsbInterface = null;
        mBulkIn = null;
        mBulkOut = null;
    }

    /**
     * @return true if the loaded device is still attached
     */
    private boolean isAttached() {
        if (mUsbDeviceConnection == null) {
            return false;
        }
        // The lookup is by name rather than through the connection, so a device unplugged while
        // open is noticed here.
        Map<String, UsbDevice> devices = mUsbManager.getDeviceList();
        if (!devices.containsKey(mDeviceName)) {
            Log.w(TAG, "device is gone: " + mDeviceName);
            return false;
        }
        return true;
    }

    @Override
    public int onExecNone(ByteBuffer cdb) {
        // A detached device gets NODEVICE without the connection being used.
        if (!isAttached()) {
            return ErrorCode.NODEVICE.intValue();
        }
        return super.execNone(cdb);
    }

    @Override
    public int onExecRead(ByteBuffer cdb, ByteBuffer data) {
        if (!isAttached()) {
            return ErrorCode.NODEVICE.intValue();
        }
        return super.execRead(cdb, data);
    }

    @Override
    public int onExecWrite(ByteBuffer cdb, ByteBuffer data) {
        if (!isAttached()) {
            return ErrorCode.NODEVICE.intValue();
        }
        return super.execWrite(cdb, data);
    }

    @Override
    protected int bulkTransfer(boolean isBulkIn, byte[] buffer, int length, int timeout) {
        // The connection is read once into a local, so the null check and the transfer use the
        // same object.
        UsbDeviceConnection connection = mUsbDeviceConnection;
        if (connection == null) {
            // A negative result matches how UsbDeviceConnection reports a failed transfer.
            return -1;
        }
        // isBulkIn selects the IN endpoint for data coming from the device; otherwise the OUT
        // endpoint is used.
        return connection.bulkTransfer(isBulkIn ? mBulkIn : mBulkOut, buffer, length, timeout);
    }

    @Override
    protected int controlTransfer(int requestType, int request, int value,
            int index, byte[] buffer, int length, int timeout) {
        UsbDeviceConnection connection = mUsbDeviceConnection;
        if (connection == null) {
            return -1;
        }
        return connection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }
}
