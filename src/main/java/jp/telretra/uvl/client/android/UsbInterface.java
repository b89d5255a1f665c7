/*
 * Lists interface accessors that each return 0 or null here; the package-private constructor
 * limits creation to this package.
 */
package jp.telretra.uvl.client.android;

public class UsbInterface {

	UsbInterface() {
	}

	public int getEndpointCount() {
		return 0;
	}

	public UsbEndpoint getEndpoint(int i) {
		return null;
	}

	public int getId() {
		return 0;
	}

	public int getInterfaceClass() {
		return 0;
	}

	public int getInterfaceSubclass() {
		return 0;
	}

	public int getInterfaceProtocol() {
		return 0;
	}
}
