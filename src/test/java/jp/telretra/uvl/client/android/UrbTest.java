package jp.telretra.uvl.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.nio.ByteBuffer;

/** The receive buffer of a URB: data lands in the caller's buffer, or in a new one. */
public class UrbTest {
    private static Urb newUrb(byte[] callerBuffer) {
        Urb urb = new Urb() {
            protected int getDataSizeOffset() {
                return 4;
            }
        };
        if (callerBuffer != null) {
            urb.recvData = ByteBuffer.wrap(callerBuffer);
        }
        return urb;
    }

    @Test
    public void receivedDataLandsInTheCallersBuffer() {
        byte[] caller = new byte[8];
        Urb urb = newUrb(caller);
        urb.setReceiveData(new byte[] {5, 6, 7}, 3);
        ByteBuffer received = urb.getReceiveData();
        assertSame(caller, received.array());
        assertEquals(3, received.limit());
        assertEquals(7, caller[2]);
    }

    @Test
    public void receivedDataWithoutABufferIsKeptInANewOne() {
        Urb urb = newUrb(null);
        urb.setReceiveData(new byte[] {9, 8}, 2);
        ByteBuffer received = urb.getReceiveData();
        assertEquals(2, received.limit());
        assertEquals(9, received.array()[0]);
    }
}
