/*
 * Packs a control request into a big-endian header, adding the caller's data only for
 * host-to-device requests. For device-to-host requests it wraps the caller's array as the receive
 * buffer instead, and getFunction derives a code from the direction and the completion status.
 */
package jp.telretra.uvl.client.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * コントロール用のURB
 */
class ControlUrb extends Urb{
    ControlUrb(SxuptpEndpoint ep, byte requestType, byte request, short value, short index, int length, byte[] buffer){
        int bufferLength = (buffer == null || (requestType & 0x80) != 0)? 0 : buffer.length;
        endpoint = ep;
        sendData = ByteBuffer.allocate(bufferLength + 22);
        sendData.putShort((short)8);
        sendData.put(requestType);
        sendData.put(request);
        sendData.putShort(value);
        sendData.putShort(index);
        sendData.putInt(length);
        if (bufferLength > 0){
            sendData.put(buffer);
        }
        ((Buffer) sendData).flip();
        if ((requestType & 0x80) > 0 && buffer != null) {
            recvData = ByteBuffer.wrap(buffer);
        }
    }

    protected int getDataSizeOffset() {
        // Offset of the 4-byte length field; the 2-byte size, type, request, value and index come
        // before it.
        return 8;
    }

    public String toString() {
        return String.format("Control  :%04x%n" +
                "Data Size:%4d%n" +
                "Req Type :%04x%n" +
                "Request  :%04x%n" +
                "Value    :%04x%n" +
                "Index    :%04x%n" +
                "Length   :%4d%n",
                endpoint.getAddress(),
                sendData.getShort(0),
                sendData.get(2),
                sendData.get(3),
                sendData.getShort(4),
                sendData.getShort(6),
                sendData.getInt(8));
    }

    @Override
    short getFunction() {
        // Starts at 1 for device-to-host. An OUT request gives -32767, bit pattern 0x8001, and a
        // set 0x80 status bit adds 0x4000, so OUT with that bit yields 0xC001.
        short function = 1;
        byte type = sendData.get(2);
        if ((type & 0x80) == 0) {
            function = -32767;
        }
        if ((status & 0x80) > 0) {
            function |= 0x4000;
        }
        return function;
    }
}
