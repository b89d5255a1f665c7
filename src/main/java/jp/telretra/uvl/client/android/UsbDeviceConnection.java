/*
 * Offers connection operations with fixed results: transfers report 0, descriptor, serial and
 * request lookups return null, and close does nothing, unless a subclass overrides them.
 */
package jp.telretra.uvl.client.android;

public class UsbDeviceConnection {

	UsbDeviceConnection() {
	}

	public byte[] getRawDescriptors() {
		return null;
	}

	public String getSerial() {
		return null;
	}

	public void close() {
	}

	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return 0;
	}

	public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return 0;
	}

	public UsbRequest requestWait() {
		return null;
	}

}
