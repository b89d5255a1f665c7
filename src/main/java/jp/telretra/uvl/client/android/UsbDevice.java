/*
 * Exposes the device accessors used through UsbManager; on this type each returns a fixed value,
 * such as 0, null or a constant name, unless a subclass overrides it.
 */
package jp.telretra.uvl.client.android;

public class UsbDevice {

	UsbDevice() {
	}

	public String getDeviceName() {
		return "DEVICE NAME";
	}

	public int getVendorId() {
		return 0;
	}

	public int getProductId() {
		return 0;
	}

	public int getDeviceClass() {
		return 0;
	}

	public int getDeviceSubclass() {
		return 0;
	}

	public int getDeviceProtocol() {
		return 0;
	}

	public int getDeviceId() {
		return 0;
	}

	public int getInterfaceCount() {
		return 0;
	}

	public UsbInterface getInterface(int index) {
		return null;
	}

}
