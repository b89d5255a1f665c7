package jp.telretra.uvl.client.android;

import android.hardware.usb.UsbConstants;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

class SxuptpDeviceConnection extends UsbDeviceConnection implements UrbCompletionListener {

	private SxuptpManager sxuptpManager;

	private SxuptpDevice controlDevice;

	private ConcurrentLinkedQueue<Urb> requestQueue;

	private ConcurrentLinkedQueue<Urb> waitQueue;


	SxuptpDeviceConnection(SxuptpManager manager, SxuptpDevice device) {

		sxuptpManager = manager;
		controlDevice = device;
		requestQueue = new ConcurrentLinkedQueue<Urb>();
		waitQueue = new ConcurrentLinkedQueue<Urb>();
	}

	/**
	 * Function to be called in Bulk transfer
	 * @param endpoint Endpoint
	 * @param buffer Send buffer
	 * @param length lengths
	 * @param timeout Timeout (ms)
	 * @return number of bytes received, values below 0 are fails.
	 */
	@Override
	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {

		int result = -2;
		int ret = 0;

		// Bad arguments return -2 before anything is sent.
		if(endpoint == null || buffer == null || length < 0 || buffer.length < length || !(endpoint instanceof SxuptpEndpoint)) {
			return result;
		}
		
		// Limit transfer size
		if(length > 16384) {
			length = 16384;
		}

		Urb urb = null;
		SxuptpEndpoint ep = (SxuptpEndpoint) endpoint;
		switch(ep.getType()) {
		// Only bulk and interrupt endpoints are accepted.
		case UsbConstants.USB_ENDPOINT_XFER_BULK:
			urb = new BulkUrb(ep, buffer, length);
			break;
		case UsbConstants.USB_ENDPOINT_XFER_INT:
			urb = new InterruptUrb(ep, buffer, length);
			break;
		default:
			return result;
		}

		SxuptpDriver driver = ep.getDriver();
		if(driver != null && driver.send(urb, timeout)) {

			switch(urb.getStatus()) {
			// Status 3 returns the received byte count, 17 or 18 return -1, and anything else
			// returns -3.
			case 3:
				{
					// Success
					ByteBuffer data = urb.getReceiveData();
					if(data != null) {
						ret = data.limit();
					}
				}
				break;
			case 17:
			case 18:
				// Cancel or Stall
				ret = -1;
				break;
			default:
				ret = -3;
			}
		} else {
			SxLog.e("Bulk send error");
			ret = -3;
		}
		result = ret;

		return result;
	}

	@Override
	public void close() {

		// Pending transfers are aborted before the device is released.
		controlDevice.abortPipe();
		disconnect();
	}

	@Override
	public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout) {

		int result = 0;

		// A null buffer is allowed as long as length is not negative.
		if((buffer == null && length < 0) || (buffer != null && buffer.length < length)) {
			result = -2;

		} else {

			// Transmit
			DefaultControlPipe zeroPipe = controlDevice.getDefaultControlPipe();
			result = zeroPipe.send((byte) requestType, (byte) request, (short) value, (short) index,
					buffer, length, timeout);
		}

		return result;
	}

	@Override
	public byte[] getRawDescriptors() {
		return controlDevice.getRawDescriptors();
	}

	@Override
	public String getSerial() {

		return controlDevice.getSerialNumber();
	}

	@Override
	public UsbRequest requestWait() {

		UsbRequest request = null;
		Urb urb = null;

		// Returns null at once when nothing is waiting or completed, so it never blocks forever on
		// an idle connection.
		if(waitQueue.size() == 0 && requestQueue.size() == 0) {
			SxLog.e("No URB Item");
			return request;
		}

		try {
			for(;;) {
				if(requestQueue.size() == 0) {
					// Wait
					Thread.sleep(1);
					continue;
				}

				urb = requestQueue.poll();
				break;
			}
		} catch (InterruptedException e) {
			SxLog.e("requestWait Error:" + e.getMessage());
			return request;
		}

		// Statuses with bit 0x10 set, such as 17 and 18, count as failures and yield null.
		if(urb == null || (urb.getStatus() & 0x10) != 0) {
			SxLog.i("Error URB");
			return request;
		}
	
		return urb.getUsbRequest();
	}

	@Override
	public void urbCompleted(Urb urb) {

		// Completed URBs are matched to waiting ones by identity, not equality.
		requestQueue.add(urb);
		Iterator<Urb> u = waitQueue.iterator();

		while(u.hasNext()) {
			Urb tmpUrb = u.next();
			if(tmpUrb == urb) {
				u.remove();
				break;
			}
		}

		// Drop the oldest completed request when the queue grows too large
		if(requestQueue.size() > 100) {
			requestQueue.poll();
		}
	}

	/**
	 * Function to be called in Disconnect
	 * @return result of releasing the device
	 */
	int disconnect() {
		return sxuptpManager.releaseDevice(controlDevice);
	}

	/**
	 * Function to be called in Queue
	 * @param urb Urb
	 * @return True: Success, False: Fail.
	 */
	boolean queue(Urb urb) {

		boolean result = false;

		// Add ConcurrentLinkedQueue
		waitQueue.add(urb);

		SxuptpEndpoint ep = urb.getEndpoint();
		if(ep != null) {
			result = ep.getDriver().sendAsync(urb);
		}
		if(!result) {
			waitQueue.remove(urb);
		}
		return result;
	}

	/**
	 * Function to be called in Cancel
	 * @param ep Endpoint
	 * @return True: Success, False: Fail.
	 */
	boolean cancel(SxuptpEndpoint ep) {

		boolean ret = false;

		if(waitQueue.isEmpty()) {
			// Urb not queued.
			return ret;
		}

		ret = ep.getDriver().cancel(ep, true);

		if(ret) {
			// Clear this endpoint's requests from the wait queue
			Iterator<Urb> u = waitQueue.iterator();
			while(u.hasNext()) {
				if(u.next().getEndpoint() == ep) {
					u.remove();
				}
			}
		}
		return ret;
	}
}
