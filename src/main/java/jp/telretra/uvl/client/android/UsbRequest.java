package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;

public class UsbRequest {
	/** The device connection for this request */
	private UsbDeviceConnection deviceConnection = null;
	/** The endpoint for this request */
	private UsbEndpoint endpoint = null;
	/**  The client data for this request */
	private Object clientData = null;

	/**
	 * Cancels a pending queue() operation.
	 *
	 * @return true if cancelling succeeded
	 */
	public boolean cancel() {
		// The casts assume initialize() was given the Sxuptp implementations. Before initialize()
		// or after close(), the connection is null and this throws NullPointerException.
		SxuptpDeviceConnection con = (SxuptpDeviceConnection) deviceConnection;
		SxuptpEndpoint ep = (SxuptpEndpoint) endpoint;
		return con.cancel(ep);
	}

	/**
	 * USB Request clean up functionality.
	 */
	public void close() {
		// release all our resources
		endpoint = null;
		clientData = null;
		deviceConnection = null;
	}

	/**
	 * Returns the client data for this request.
	 *
	 * @return the client data for this request
	 */
	public Object getClientData() {
		return clientData;
	}

	/**
	 * Returns the endpoint for this request.
	 *
	 * @return the endpoint for this request
	 */
	public UsbEndpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * Internal initialization functionality.
	 *
	 * @param connection Active connection for this request
	 * @param endpoint Endpoint where the request needs to be sent to or listened on.
	 *
	 * @return true if the request initialization succeeded
	 */
	public boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		boolean result = true;

		// On failure the previous connection and endpoint are kept unchanged.
		if (null != connection && null != endpoint) {
			SxLog.d (String.format("conn:[%s] ep:[%s]", connection.getClass().getName(), endpoint.getClass().getName()));
			this.deviceConnection = connection;
			this.endpoint = endpoint;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Queues the USB request.
	 *
	 * @param buffer buffer to send or receive data to or to store the response.
	 * @param length length of the request.
	 *
	 * @return true if the request was queued.
	 */
	public boolean queue(ByteBuffer buffer, int length) {
		boolean result = false;

		// A null buffer or a negative length returns false without queuing. A length of zero is
		// accepted.
		if (null != buffer && length >= 0) {
			SxuptpEndpoint ep = (SxuptpEndpoint) endpoint;
			SxuptpDeviceConnection dc = (SxuptpDeviceConnection) deviceConnection;
			// IN transfers are limited to 16384 bytes per request
			if(ep.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_IN) {
				// Only IN requests are clipped; for example, 20000 becomes 16384. OUT lengths pass
				// through unchanged.
				if(length>16384) length = 16384;
			}

			Urb urb = null;
			switch (ep.getType()) {
				case android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK:
					// The URB uses the buffer's backing array, so the buffer must be array-backed
					// and writable.
					urb = new BulkUrb(ep, buffer.array(), length);
					break;
				case android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT:
					urb = new InterruptUrb(ep, buffer.array(), length);
					break;
				// Control and isochronous endpoints are never queued here and return false.
				default:
					SxLog.w ("Not Bulk/Intr");
					return result;
			}

			// The connection is notified of completion, and the URB carries this request with it.
			urb.setCompletionListener(dc);
			urb.setUsbRequest(this);
			result = dc.queue(urb);
		}
		return result;
	}

	/**
	 * Sets the client data for this request.
	 *
	 * @param data new client data for this request
	 */
	public void setClientData(Object data) {
		clientData = data;
	}
}
