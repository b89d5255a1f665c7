package jp.telretra.uvl.client.android;

import static java.util.concurrent.TimeUnit.SECONDS;
import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The receive buffer of a URB: data lands in the caller's buffer, or in a new one. The driver's
 * tunnel to a server end on this machine, and the connection-request listener.
 */
@RunWith(RobolectricTestRunner.class)
public class UrbTest {
    private static Urb newUrb(byte[] callerBuffer) {
        Urb urb = new Urb() {
            // An anonymous subclass that gives the data-size offset as 4 is all these
            // receive-buffer tests need.
            protected int getDataSizeOffset() {
                return 4;
            }
        };
        if (callerBuffer != null) {
            // Assigning recvData directly plays a caller that supplied its own buffer. Left null,
            // setReceiveData must allocate one.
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
        // assertSame on the backing array proves the data went into the caller's 8-byte array
        // itself, and limit 3 marks the received length within it.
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

    /** An endpoint of the given address and type (2 bulk, 3 interrupt), 64-byte packets. */
    private static SxuptpEndpoint endpoint(SxuptpDriver driver, int address, int type) {
        SxuptpEndpoint ep = new SxuptpEndpoint(driver);
        // A standard USB endpoint descriptor: length 7, type 5, the address, the transfer type, a
        // max packet of 64 in little-endian, and interval 1.
        ep.setDescriptor(ByteBuffer.wrap(new byte[] {7, 5, (byte) address, (byte) type, 64, 0, 1}));
        return ep;
    }

    @Test
    public void outUrbsFromALargerBufferCarryOneChunk() {
        byte[] data = new byte[20000]; // bulkTransfer caps the length at one chunk
        // The send buffer is an 8-byte header plus the given length, 8 + 16384 = 16392 and not 8 +
        // 20000, so only the first 16384 bytes of the larger array are carried.
        assertEquals(8 + 16384, new BulkUrb(endpoint(null, 0x02, 2), data, 16384).getSendBuffer().limit());
        assertEquals(8 + 16384, new InterruptUrb(endpoint(null, 0x02, 3), data, 16384).getSendBuffer().limit());
    }

    // ------------------------------------------------------------------ the driver's tunnel

    /** The server end on 127.0.0.1:19540: OUT requests are answered at once, IN ones when told. */
    private static final class Tunnel implements Closeable {
        private final ServerSocket listener = new ServerSocket();
        private final BlockingQueue<ByteBuffer> requests = new LinkedBlockingQueue<ByteBuffer>();
        /**
         * volatile because serve sets it on its own thread, while reply, drop and close read it
         * from the test thread.
         */
        private volatile Socket socket;

        Tunnel() throws IOException {
            // SO_REUSEADDR lets each test rebind the fixed port 19540 while an earlier test's
            // connection is still in TIME_WAIT.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 19540));
            Thread serve = new Thread(this::serve);
            // A daemon thread does not keep the JVM alive if accept is still blocked when the
            // tests end.
            serve.setDaemon(true);
            serve.start();
        }

        private void serve() {
            try {
                while (true) {
                    socket = listener.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    try {
                        while (true) {
                            // A new buffer is made for each request, because each one is handed on
                            // to the queue and must not be overwritten.
                            ByteBuffer request = ByteBuffer.allocate(18); // header, bulk setup
                            in.readFully(request.array());
                            short function = request.getShort(0);
                            // With bit 15 of the function set, the payload length at offset 14 is
                            // read and the payload is discarded. If bit 14 is also clear, the
                            // request is answered at once with its frame from offset 2; otherwise
                            // it waits for reply().
                            if ((function & 0x8000) != 0) {
                                in.readFully(new byte[request.getInt(14)]);
                                if ((function & 0x4000) == 0) {
                                    reply(request.getShort(2));
                                }
                            }
                            // Every request, answered or not, is queued so tests can read its
                            // function and frame.
                            requests.add(request);
                        }
                    } catch (IOException dropped) {
                        // wait for the next connection
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        }

        /** The device's answer to the request of this frame: done, no data. */
        synchronized void reply(short frame) throws IOException {
            // A 10-byte answer, all zero but for the frame at offset 2. It is synchronized so the
            // serve thread and the test thread never interleave writes on the socket.
            socket.getOutputStream().write(ByteBuffer.allocate(10).putShort(2, frame).array());
        }

        /** The next request the driver sent. */
        ByteBuffer next() throws InterruptedException {
            // Two seconds without a request fails the test instead of blocking it.
            ByteBuffer request = requests.poll(2, SECONDS);
            assertNotNull(request);
            return request;
        }

        void drop() throws IOException {
            socket.close();
        }

        @Override
        public void close() throws IOException {
            // Closing the listener makes accept throw, which ends serve. Closing the socket ends
            // any read in progress.
            listener.close();
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * shutdownNow in disconnect interrupts any task that is still blocked.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    private Tunnel tunnel;
    private SxuptpDriver driver;

    private void connect() throws IOException {
        tunnel = new Tunnel();
        byte[] request = new byte[64];
        request[4] = 127;
        request[7] = 1;
        driver = new SxuptpDriver(new SxuptpConnectionRequest(request), null);
    }

    @After
    public void disconnect() throws IOException {
        // Background tasks are stopped first, so none is left waiting on a socket that is about to
        // be closed.
        background.shutdownNow();
        if (driver != null) {
            driver.closeSocket();
        }
        if (tunnel != null) {
            tunnel.close();
        }
    }

    private static Urb read(SxuptpEndpoint in) {
        return new BulkUrb(in, new byte[64], 64);
    }

    private Urb write() {
        return new BulkUrb(endpoint(driver, 0x02, 2), new byte[0], 0);
    }

    private static CountDownLatch completion(Urb urb) {
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens when the URB is reported complete, so an asynchronous send can be
        // awaited with a timeout.
        urb.setCompletionListener(u -> done.countDown());
        return done;
    }

    @Test
    public void aPendingReadDoesNotHoldUpAWrite() throws Exception {
        connect();
        // The Tunnel does not answer this read, so it stays pending while the write is sent.
        assertTrue(driver.sendAsync(read(endpoint(driver, 0x81, 2))));
        tunnel.next();
        Urb write = write();
        // The write must finish within 2 s while the read before it still has no answer, and it
        // must end with status 3.
        assertTrue(background.submit(() -> driver.send(write, 2000)).get(2, SECONDS));
        assertEquals(3, write.getStatus());
    }

    @Test
    public void aTimedOutReadIsNoLongerWaitedFor() throws Exception {
        connect();
        Urb read = read(endpoint(driver, 0x81, 2));
        // No answer comes for this read, so it ends by the 200 ms timeout. send still returns true
        // and the status is 18.
        assertTrue(driver.send(read, 200));
        assertEquals(18, read.getStatus());
        // The driver must no longer wait for that read, so this write has to get through.
        assertTrue(driver.send(write(), 2000));
        // queued requests go out again
        Urb queued = write();
        CountDownLatch done = completion(queued);
        assertTrue(driver.sendAsync(queued));
        assertTrue(done.await(2, SECONDS));
    }

    /** A read the driver sent, cancelled (times) while the device answers it. */
    private SxuptpEndpoint cancelWhileAnswered(int times) throws Exception {
        SxuptpEndpoint in = endpoint(driver, 0x81, 2);
        Urb read = read(in);
        assertTrue(driver.sendAsync(read));
        // The frame at offset 2 of the read request is what reply() must send back.
        short frame = tunnel.next().getShort(2);
        waitFor(() -> read.getStatus() == 2); // sent
        for (int i = 0; i < times; i++) {
            // Cancel is issued once or twice before the answer is sent, so the answer crosses a
            // cancel that is already on its way.
            assertTrue(driver.cancel(in, false));
        }
        tunnel.reply(frame);
        assertEquals(0x4002, tunnel.next().getShort(0)); // the cancel
        return in;
    }

    private static Set<Thread> receiveThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                // Threads are matched by a frame of SxuptpDriver.run in their stack. This is how
                // the driver's receive thread is found without a handle to it.
                if (frame.getClassName().equals(SxuptpDriver.class.getName()) && frame.getMethodName().equals("run")) {
                    threads.add(t.getKey());
                }
            }
        }
        return threads;
    }

    @Test
    public void aPendingReadLetsAQueuedWriteAndACancelThrough() throws Exception {
        connect();
        SxuptpEndpoint in = endpoint(driver, 0x81, 2);
        assertTrue(driver.sendAsync(read(in)));
        tunnel.next();
        Urb queued = write();
        CountDownLatch done = completion(queued);
        assertTrue(driver.sendAsync(queued));
        assertTrue(done.await(2, SECONDS));
        assertEquals(3, queued.getStatus());
        assertTrue(background.submit(() -> driver.cancel(in, true)).get(2, SECONDS));
    }

    @Test
    public void theAnswerToACancelledReadLeavesTheDriverIdle() throws Exception {
        // Receive threads left over from earlier tests are noted first, so that assertIdle picks
        // out only this driver's thread.
        Set<Thread> others = receiveThreads();
        connect();
        cancelWhileAnswered(1);
        assertIdle(others);
    }

    @Test
    public void theLateAnswerToATimedOutReadLeavesTheDriverIdle() throws Exception {
        Set<Thread> others = receiveThreads();
        connect();
        // The read times out unanswered, and its frame is answered only after a write has gone
        // through.
        assertTrue(driver.send(read(endpoint(driver, 0x81, 2)), 200));
        short frame = tunnel.next().getShort(2);
        assertTrue(driver.send(write(), 2000));
        tunnel.reply(frame);
        assertIdle(others);
    }

    /** The driver's receive thread, the one not among others, uses next to no processor time. */
    private static void assertIdle(Set<Thread> others) throws InterruptedException {
        Set<Thread> threads = receiveThreads();
        threads.removeAll(others);
        // Takes a thread that is left after the earlier ones are removed. If none is left, next
        // throws and the test fails.
        long id = threads.iterator().next().getId();
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        long start = cpu.getThreadCpuTime(id);
        Thread.sleep(500);
        // Under 100,000,000 ns, or 100 ms of CPU during a 500 ms sleep, counts as idle. A thread
        // spinning on the late answer would use close to the whole 500 ms.
        assertTrue(cpu.getThreadCpuTime(id) - start < 100000000L);
    }

    @Test
    public void aSecondCancelOfTheSameReadStillLetsACancelEnd() throws Exception {
        connect();
        SxuptpEndpoint in = cancelWhileAnswered(2);
        // After the double cancel, a cancel that waits (true) must still return within 2 s.
        assertTrue(background.submit(() -> driver.cancel(in, true)).get(2, SECONDS));
    }

    @Test
    public void aDropFailsAndCompletesPendingRequests() throws Exception {
        connect();
        Urb read = read(endpoint(driver, 0x81, 2));
        CountDownLatch done = completion(read);
        assertTrue(driver.sendAsync(read));
        tunnel.next();
        // The server side of the connection is closed while the read is still pending.
        tunnel.drop();
        assertTrue(done.await(2, SECONDS));
        // 20 is the status the pending read gets when the connection drops.
        assertEquals(20, read.getStatus());
    }

    @Test
    public void reconnectAfterADropCarriesRequestsAgain() throws Exception {
        connect();
        Urb read = read(endpoint(driver, 0x81, 2));
        // The blocking send runs on a background thread, so the test thread can drop the
        // connection while the send is pending. It must return within 2 s after the drop.
        Future<Boolean> pending = background.submit(() -> driver.send(read, 0));
        tunnel.next();
        tunnel.drop();
        pending.get(2, SECONDS);
        waitFor(() -> read.getStatus() == 20);
        assertTrue(driver.reconnect(0x7f000001));
        Urb queued = write();
        CountDownLatch done = completion(queued);
        assertTrue(driver.sendAsync(queued));
        assertTrue(done.await(2, SECONDS));
        assertEquals(3, queued.getStatus());
    }

    @Test
    public void aRequestTheDriverRefusesIsNotWaitedFor() throws Exception {
        connect();
        driver.preDisconnect(); // as closing the connection does
        SxuptpDeviceConnection connection = new SxuptpDeviceConnection(null, null);
        // After preDisconnect, queue refuses the read. requestWait must then return null within 2
        // s rather than wait for a request that was never queued.
        assertFalse(connection.queue(read(endpoint(driver, 0x81, 2))));
        assertNull(background.submit(connection::requestWait).get(2, SECONDS));
    }

    // ------------------------------------------------------------------ the connection-request listener

    @Test
    public void anInterruptedListenerEndsWithoutHandingOnARequestAgain() throws Exception {
        int port;
        // Opening and closing a socket on port 0 finds a port that is free at that moment, which
        // openPort then binds.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        SxuptpClient client = new SxuptpClient();
        BlockingQueue<SxuptpConnectionRequest> requests = new LinkedBlockingQueue<SxuptpConnectionRequest>();
        // Each request the listener hands on lands in this queue, so a second hand-off would be
        // seen here.
        client.setConnectionListener(requests::add);
        assertTrue(client.openPort(port));
        Thread thread = new Thread(client);
        thread.start();
        byte[] request = new byte[64];
        request[0] = 0x29; // magic 0x2908
        request[1] = 0x08;
        try (DatagramSocket server = new DatagramSocket()) {
            server.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), port));
        }
        assertNotNull(requests.poll(2, SECONDS));
        thread.interrupt();
        // an interrupt does not break a receive already waiting: that one ends by its 5 s timeout
        thread.join(7000);
        assertFalse(thread.isAlive());
        // The one request was taken out by poll, so an empty queue shows nothing more was handed
        // on after the interrupt.
        assertTrue(requests.isEmpty());
    }
}
