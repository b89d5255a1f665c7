/*
 * Sends control requests over one endpoint bound to the given driver, building a ControlUrb per
 * call and waiting on the driver up to the timeout. send maps the outcome to a byte count or a
 * negative code, and the standard feature, interface and configuration requests go through it.
 * getDescriptor and getString call the driver directly and return null rather than a code.
 */
package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * デフォルトのコントロールパイプ(FIDS０固定)
 */
class DefaultControlPipe {
    private SxuptpEndpoint endpointZero;
    DefaultControlPipe(SxuptpDriver driver){
        endpointZero = new SxuptpEndpoint(driver);
        byte [] descriptor = new byte[7];
        endpointZero.setDescriptor(ByteBuffer.wrap(descriptor));
    }

    /**
     * コントロールデータの送信
     */
    int send(byte requestType, byte request, short value, short index, byte[] buffer, int length, int timeoutMilliseconds ){
        // -2 is also returned when the endpoint or its driver is null, since neither branch then
        // assigns a result.
        int result = -2;
        if (buffer == null && length > 0 || (buffer != null && buffer.length < length)) {
            result = -2;
        }
        else {
            ControlUrb urb = new ControlUrb(endpointZero, requestType, request, value, index, length, buffer);
            if (endpointZero != null) {
                SxuptpDriver driver = endpointZero.getDriver();
                if (driver != null) {
                    if (driver.send(urb, timeoutMilliseconds)) {
                        switch (urb.getStatus()) {
                            // Status 17 or 18 gives -1 and 3 is success. Any other status, like a
                            // false return from the driver, gives -3.
                            case 17:
                            case 18:
                                result = -1;
                                break;
                            case 3:
                                ByteBuffer data = urb.getReceiveData();
                                result = 0;
                                if (data != null && buffer != null) {
                                    // Returns the bytes copied, capped by the buffer: an 18-byte
                                    // reply into a 64-byte buffer returns 18. With no data or no
                                    // buffer it returns 0.
                                    result = (data.limit() > buffer.length) ? buffer.length : data.limit();
                                    System.arraycopy(data.array(), 0, buffer, 0, result);
                                }
                                break;
                            default:
                                result = -3;
                        }
                    } else {
                        SxLog.e("Bulk send error");
                        result = -3;
                    }
                }
            }
        }
        return result;
    }

    /**
     * フィーチャーのクリア
     */
    int clearFeature(byte recip, short feature, short index) {
        // Masking to the low five bits keeps only the recipient, so the request goes
        // host-to-device as a standard request with no data and a 5-second timeout.
        return send((byte)(recip & 0x1f), (byte) 1, feature, index, null, 0, 5000);
    }

    /**
     * デスクリプタの取得
     * @param type デスクリプタタイプ
     * @param index デスクリプタインデックス
     * @param length デスクリプタサイズ
     * @return デスクリプタの値(バイト列)
     */
    byte[] getDescriptor( byte type, short index, int length ) {
        byte[] result = null;
        // Request 6 is GET_DESCRIPTOR; the type goes in the high byte of value and the index in its
        // low byte, so type 2 index 1 gives 0x0201. Null if the send fails or no data returns.
        ControlUrb urb = new ControlUrb(endpointZero, (byte) 0x80,
                (byte) 6,(short)((type << 8) | (index & 0xff)), (short) 0, length, null );
        // The result depends only on the driver's return and the received data, which is copied up
        // to its limit.
        if (endpointZero.getDriver().send(urb, 5000)) {
            ByteBuffer data = urb.getReceiveData();
            if (data != null) {
                result = new byte[data.limit()];
                System.arraycopy(data.array(), 0, result, 0, data.limit());
            }
        }
        return result;
    }

    /**
     * ディスクリプタストリングの取得
     */
    String getString(short langId, byte index) {
        String result = null;
        // String descriptor (type 3), up to 255 bytes; the reply after its length and type bytes is
        // read as little-endian 16-bit chars.
        ControlUrb urb = new ControlUrb(endpointZero, (byte) 0x80, 
                (byte) 6, (short)((0x300 | (index & 0xff)) & 0xffff), langId, 255, null);
        if (endpointZero.getDriver().send(urb, 5000)) {
            ByteBuffer data = urb.getReceiveData();
            if (data != null) {
                data.order(ByteOrder.LITTLE_ENDIAN);
                // One char per 2 bytes after the 2-byte header, floored at 0: a 10-byte reply
                // gives 4 chars, read at offsets 2, 4, 6 and 8. The loop bound drops an odd
                // trailing byte.
                char[] chars = new char[Math.max(data.limit()/2 - 1, 0)];
                for (int i = 2; i + 1 < data.limit(); i+=2) {
                    chars[i/2 - 1] = data.getChar(i);
                }
                result = new String(chars);
            }
        }
        return result;
    }

    /**
     * フィーチャーのセット
     */
    int setFeature(byte recip, short feature, short index) {
        return send((byte)(recip & 0x1f), (byte) 3, feature, index, null, 0, 5000);
    }
    /* Alternateセッティングのセット */
    int setInterface( int index, int alt) {
        // Request type 1 targets an interface: value carries the alternate setting and index the
        // interface number.
        return send( (byte) 1, (byte) 11,
                (short)alt, (short)index, null, 0, 5000 );
    }

    /* コンフィグレーションのセット */
    int setConfiguration( int configuration ) {
        // Request type 0 targets the device, with the configuration value in value and index 0.
        return send( (byte) 0, (byte) 9,
                (short)configuration, (short)0, null, 0, 5000 );
    }
}
