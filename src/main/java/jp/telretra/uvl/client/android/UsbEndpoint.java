package jp.telretra.uvl.client.android;

/**
 * The defaults report zero for every field. SxuptpEndpoint is handed out in place of this class.
 */
public class UsbEndpoint {

	UsbEndpoint() {
	}

	public int getAddress() {
		return 0;
	}

	public int getAttributes() {
		return 0;
	}

	public int getDirection() {
		return 0;
	}

	public int getInterval() {
		return 0;
	}

	public int getEndpointNumber() {
		return 0;
	}

	public int getMaxPacketSize() {
		return 0;
	}

	public int getType() {
		return 0;
	}
}
