/*
 * Declares the lookup and open operations, each returning null on this type; SxuptpManager
 * overrides all three with its own device list.
 */
package jp.telretra.uvl.client.android;

import java.util.HashMap;

public class UsbManager {

	UsbManager() {}

	public HashMap<String, UsbDevice> getDeviceList() {
		return null;
	}

	public UsbDeviceConnection openDevice(UsbDevice device) {
		return null;
	}

	/**
	 * 指定したSxUsbDeviceに対応するUsbDeviceを取得する
	 */
	public UsbDevice getUsbDevice(SxUsbDevice sxDevice) {
		return null;
	}
}
