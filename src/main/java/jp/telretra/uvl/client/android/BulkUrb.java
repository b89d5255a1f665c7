package jp.telretra.uvl.client.android;

import android.hardware.usb.UsbConstants;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * BulKのURB
 */
class BulkUrb extends Urb {
    /**
     * Header: 8 big-endian bytes of max packet size, a zero short and the length. Payload is
     * appended only for an OUT endpoint, capped at 16384.
     */
    BulkUrb(SxuptpEndpoint ep, byte[] buffer, int length) {
        int buflen = Math.min((buffer != null && ep.getDirection() == UsbConstants.USB_DIR_OUT) ? length : 0, 16384);
        endpoint = ep;
        sendData = ByteBuffer.allocate(buflen + 8);
        short maxPacketSize = (short)ep.getMaxPacketSize();
        // 最上位ビットを立てて送信する
        maxPacketSize |= 0x8000;
        sendData.putShort(maxPacketSize);
        sendData.putShort((short)0);
        sendData.putInt(length);
        if (buflen > 0){
            sendData.put(buffer, 0, buflen);
        }
        ((Buffer) sendData).flip();
        // For an IN endpoint, recvData is backed by the caller's array, so replies land there.
        if (ep.getDirection() == UsbConstants.USB_DIR_IN && buffer != null) {
            recvData = ByteBuffer.wrap(buffer);
        }
    }

    protected int getDataSizeOffset() {
        return 4;
    }

    public String toString() {
        // The mask prints the flagged size unsigned, so 64 shows as 32832.
        return String.format("Bulk EP   :%04x%n" +
                "Max Pacekt:%4d%n" +
                "Interval  :%4d%n" +
                "DataSize  :%4d",
                endpoint.getAddress(),
                sendData.getShort(0) & 0xffff,
                sendData.getShort(2),
                sendData.getInt(4));
    }
}
