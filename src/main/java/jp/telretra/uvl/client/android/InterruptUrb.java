/*
 * Builds the body of an interrupt transfer request: an 8-byte header of max packet size with its
 * top bit set, interval and requested length, followed for OUT endpoints by up to 16384 bytes of
 * data. For IN endpoints the caller's buffer is kept to receive into.
 */
package jp.telretra.uvl.client.android;

import android.hardware.usb.UsbConstants;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class InterruptUrb extends Urb {
	InterruptUrb(SxuptpEndpoint ep, byte buffer[], int length) {
		// OUT方向(0)のときのみ送信データを格納する
		int buflen = Math.min(((buffer != null) && (ep.getDirection() == UsbConstants.USB_DIR_OUT) ? length : 0), 16384);
		endpoint = ep;
		sendData = ByteBuffer.allocate(buflen + 8);
		short maxPacketSize = (short)ep.getMaxPacketSize();
		// Sets the top bit, so a max packet size of 64 goes out as 0x8040.
		maxPacketSize |= (short)0x8000;
		sendData.putShort(maxPacketSize);
		sendData.putShort((short)ep.getInterval());
		sendData.putInt(length);
		if (buflen > 0) {
			sendData.put(buffer, 0, buflen);
		}
		((Buffer)sendData).flip();
		// IN方向(0x80)のときは受信バッファとして使用する
		if ((ep.getDirection() == UsbConstants.USB_DIR_IN) && (buffer != null)) {
			recvData = ByteBuffer.wrap(buffer);
		}
	}

	@Override
	protected int getDataSizeOffset() {
		// The requested length sits at byte 4, after the two shorts.
		return 4;
	}
	
	@Override
   	public String toString() {
   		// Reads by absolute index, so the earlier flip does not affect it.
   		return String.format("Interuput :%04x%nMax Pacekt:%4d%nInterval  :%4d%nDataSize  :%4d", 
				   endpoint.getAddress(), sendData.getShort(0), sendData.getShort(2), sendData.getInt(4));
   	}
}
