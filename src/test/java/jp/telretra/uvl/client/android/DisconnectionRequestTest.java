/*
 * Checks that a DisconnectionRequestReceiver built for the loopback host reports isRunningRoutine
 * as true at once, before any thread has run it.
 */
package jp.telretra.uvl.client.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.InetAddress;

/** The routines that handle a disconnection request. */
public class DisconnectionRequestTest {
    @Test
    public void aReceiverCountsAsRunningBeforeItsThreadRuns() {
        DisconnectionRequestInformation info = new DisconnectionRequestInformation((DisconnectionRequestBlock) null);
        info.setHostIpAddress(InetAddress.getLoopbackAddress());
        assertTrue(new DisconnectionRequestReceiver(info, null).isRunningRoutine());
    }
}
