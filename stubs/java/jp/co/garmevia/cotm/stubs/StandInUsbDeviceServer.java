/*
 * Stand-in for the USB device server (a network box with the scanner plugged into it), which
 * can't be had. It serves the client library jp.telretra.uvl.client.android as
 * driver.SxUvlExecListener uses it, with one USB device: a StandInScanner behind its bulk face,
 * shown with a ProductList product id (DR-C225W, 0x1661, unless told otherwise).
 *
 * What it answers, as read from the client's code (all multi-byte fields big-endian):
 * - JCP over UDP 19540. A request is cond(2) rule(2) command(80, ASCII, zero padded) offset(2)
 *   size(2) [data]. A search (cond 4, broadcast or unicast) gets a 164-byte record: model name @36,
 *   MAC @56, IPv4 @66, version text @72 ("JCP 2.2.0"), status @82, host name @116. A command
 *   (cond 1 = START, then cond 3 = END) gets an 8-byte header (cond, rule, offset echoed, total
 *   length @6) and its data: for "GET USB_DEVICE_LIST" the item count @8 and one item (port name,
 *   device name, user IP, status, VID, PID, location(16), class, reserved); for
 *   "EXEC SCANNER CONNECT:" / "EXEC SCANNER DISCONNECT:" (0x01 0x06, server MAC(6), client IP(4),
 *   port name) the text OK or NG. The END of a CONNECT sends the connection request.
 * - The connection request, UDP to the client's port 19540 (64 bytes): magic 0x2908, bus, device
 *   address, the server's IPv4 @4 (where the client opens TCP), version text @8, the number of
 *   connections @16 (1) and the device's location @48.
 * - The URB tunnel over TCP 19540, for the client the device is connected to. A request is
 *   function(2) frame(2) bus(2) address(1) endpoint(1) 0x0201(2), then for control 0x0008,
 *   bmRequestType, bRequest, wValue, wIndex, length(4), and for bulk or interrupt max packet,
 *   interval, length(4); OUT data (length bytes) follow. Function codes: control 0x0001 IN /
 *   0x8001 OUT, bulk 0x0002 / 0x8002, interrupt 0x0003 / 0x8003; 0x4000 = cancel (not answered).
 *   The answer is function(2) frame(2) result(2) size(4) + data: 0 = done, 0xfffd = stall,
 *   0xffff = error. IN data come back as they are read; an OUT transfer comes back with the data
 *   the device took (the client counts the transferred bytes from the answer's data). Control:
 *   GET_DESCRIPTOR (device, configuration with one interface and bulk OUT 0x02 / bulk IN 0x81,
 *   or only bulk OUT with --no-bulk-in, strings), GET_STATUS and CLEAR_FEATURE of an endpoint halt, SET_CONFIGURATION and
 *   SET_INTERFACE; anything else stalls. A refused bulk transfer halts its endpoint.
 * The device is free, or in use by one client IP (set by CONNECT, cleared by DISCONNECT or when
 * that client's tunnel closes).
 *
 * The client binds UDP 19540 itself, so this runs in a network stack of its own (the tests start
 * it in a network namespace they make: src/test/.../driver/UvlTestNetwork). Plain Java, no
 * Android classes.
 *
 *   java -cp CLASSPATH jp.co.garmevia.cotm.stubs.StandInUsbDeviceServer [--address IP]
 *        [--product NAME] [--pid HEX] [--no-bulk-in] [--exit-on-eof] FOLDER|IMAGE
 *        serve until killed (or, with --exit-on-eof, until stdin ends); prints "ready IP" once
 *        listening
 *   java -cp CLASSPATH jp.co.garmevia.cotm.stubs.StandInUsbDeviceServer --request TARGET_IP
 *        [--address IP] [--product NAME] [--pid HEX]
 *        act as another client: send a disconnection request (message 0x0001, UDP to TARGET_IP:19541) for this server's device
 *        and print each answer's message id ("reply 0x0007"), then "done"
 */
package jp.co.garmevia.cotm.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

public class StandInUsbDeviceServer {
    /** JCP (UDP), the URB tunnel (TCP) and the client's connection request listener (UDP). */
    public static final int PORT = 19540;
    /** Disconnection requests between clients (UDP). */
    public static final int PEER_PORT = 19541;

    public static final String DEFAULT_PRODUCT = "DR-C225W";
    public static final int DEFAULT_PRODUCT_ID = 0x1661;
    /** A vendor id for the stand-in (pid.codes' test vendor id). */
    public static final int VENDOR_ID = 0x1209;
    public static final String PORT_NAME = "USB1";
    public static final String LOCATION = "H11";
    public static final String MODEL = "STANDIN-UDS";
    public static final String VERSION = "JCP 2.2.0";

    static final int COND_START = 1;
    static final int COND_END = 3;
    static final int COND_SEARCH = 4;
    static final int SEARCH_REPLY_LENGTH = 164;
    static final int CONNECTION_REQUEST_LENGTH = 64;
    static final int CONNECTION_REQUEST_MAGIC = 0x2908;
    static final int PEER_MAGIC = 0x9506;
    static final int PEER_PACKET_LENGTH = 0xda;

    static final int RESULT_DONE = 0x0000;
    static final int RESULT_STALL = 0xfffd;
    static final int RESULT_ERROR = 0xffff;

    static final int EP_OUT = 0x02;
    static final int EP_IN = 0x81;
    static final int MAX_PACKET = 512;
    static final int MAX_DATA = 16384;

    private static final int BUS = 1;
    private static final int DEVICE_ADDRESS = 2;
    private static final String[] STRINGS = {null, "Stand-in", null, "0001"};

    private final InetAddress mAddress;
    private final byte[] mMac;
    private final String mProduct;
    private final int mProductId;
    private final StandInScanner mScanner;
    /** The interface shows no bulk IN endpoint (a device the scanner driver can't use). */
    private boolean mNoBulkIn;

    private DatagramSocket mJcp;
    private ServerSocket mTunnel;
    private volatile boolean mClosed;

    /** The client using the device (IPv4 as int), 0 when free; guarded by this. */
    private int mUserIp;
    /** The client whose CONNECT got OK and waits for its END; guarded by this. */
    private int mPendingIp;
    /** The tunnel of the client using the device; guarded by this. */
    private Socket mSession;
    private final boolean[] mHalted = new boolean[256];

    public StandInUsbDeviceServer(InetAddress address, String product, int productId, StandInScanner scanner) {
        mAddress = address;
        mMac = macOf(address);
        mProduct = product;
        mProductId = productId;
        mScanner = scanner;
    }

    /** Binds UDP and TCP 19540 on all addresses and starts answering. */
    public void start() throws IOException {
        mJcp = new DatagramSocket(PORT);
        mTunnel = new ServerSocket();
        mTunnel.setReuseAddress(true);
        mTunnel.bind(new InetSocketAddress(PORT));
        thread("jcp", this::serveJcp);
        thread("tunnel", this::serveTunnel);
    }

    public void close() {
        mClosed = true;
        mJcp.close();
        try {
            mTunnel.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** The device's user, as the device list shows it (0 = free). */
    public synchronized int getUserIp() {
        return mUserIp;
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, "StandInUsbDeviceServer-" + name);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String message) {
        System.err.println("[uds] " + message);
    }

    // ------------------------------------------------------------------ JCP (UDP)

    private void serveJcp() {
        byte[] buf = new byte[2048];
        while (!mClosed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                mJcp.receive(p);
                byte[] reply = jcp(Arrays.copyOf(buf, p.getLength()), p.getAddress());
                if (reply != null) {
                    mJcp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!mClosed) {
                    log("jcp: " + e);
                }
            }
        }
    }

    /** The answer to one JCP packet, or null for none. */
    byte[] jcp(byte[] packet, InetAddress from) throws IOException {
        if (packet.length < 8) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(packet);
        int cond = in.getShort(0) & 0xffff;
        if (cond == COND_SEARCH) {
            return searchReply(in.getShort(2));
        }
        if ((cond != COND_START && cond != COND_END) || packet.length < 88) {
            return null;
        }
        String command = ascii(packet, 4, 80);
        log((cond == COND_START ? "START " : "END ") + command.split(":")[0] + " from " + from.getHostAddress());
        if (command.startsWith("GET USB_DEVICE_LIST")) {
            return commandReply(in, cond == COND_START ? deviceList() : new byte[0]);
        }
        boolean connect = command.startsWith("EXEC SCANNER CONNECT:");
        if (connect || command.startsWith("EXEC SCANNER DISCONNECT:")) {
            int at = 4 + (connect ? 21 : 24);
            if (!Arrays.equals(Arrays.copyOfRange(packet, at + 2, at + 8), mMac)
                    || !ascii(packet, at + 12, 16).equals(PORT_NAME)) {
                return commandReply(in, text(cond == COND_START ? "NG" : ""));
            }
            int client = ByteBuffer.wrap(packet, at + 8, 4).getInt();
            if (cond == COND_END) {
                if (connect) {
                    sendConnectionRequest(client);
                }
                return commandReply(in, new byte[0]);
            }
            return commandReply(in, text(connect ? connect(client) : disconnect(client)));
        }
        return commandReply(in, text(cond == COND_START ? "ER" : ""));
    }

    private synchronized String connect(int client) {
        if (mUserIp != 0 && mUserIp != client) {
            return "NG";
        }
        mPendingIp = client;
        return "OK";
    }

    private synchronized String disconnect(int client) {
        if (mUserIp == 0 || mUserIp != client) {
            return "NG";
        }
        mUserIp = 0;
        log("device released by " + ipText(client));
        return "OK";
    }

    /** After the END of an accepted CONNECT: the device is the client's; ask it to open the tunnel. */
    private void sendConnectionRequest(int client) throws IOException {
        synchronized (this) {
            if (mPendingIp != client) {
                return;
            }
            mPendingIp = 0;
            mUserIp = client;
            Arrays.fill(mHalted, false);
        }
        ByteBuffer b = ByteBuffer.allocate(CONNECTION_REQUEST_LENGTH);
        b.putShort((short) CONNECTION_REQUEST_MAGIC);
        b.put((byte) BUS);
        b.put((byte) DEVICE_ADDRESS);
        b.put(mAddress.getAddress());
        b.put("0100".getBytes(StandardCharsets.US_ASCII));
        b.put(16, (byte) 1);
        put(b, 48, LOCATION, 16);
        InetAddress to = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(client).array());
        mJcp.send(new DatagramPacket(b.array(), b.capacity(), to, PORT));
        log("device connected to " + to.getHostAddress() + ", connection request sent");
    }

    private byte[] searchReply(short rule) {
        ByteBuffer b = ByteBuffer.allocate(SEARCH_REPLY_LENGTH);
        b.putShort((short) COND_SEARCH);
        b.putShort(rule);
        put(b, 36, MODEL, 16);
        b.position(56);
        b.put(mMac);
        b.position(66);
        b.put(mAddress.getAddress());
        put(b, 72, VERSION, 10);
        b.putShort(82, (short) 0);
        put(b, 116, MODEL, 16);
        return b.array();
    }

    /** One item: the scanner on PORT_NAME at LOCATION, with its user. */
    private synchronized byte[] deviceList() {
        ByteBuffer b = ByteBuffer.allocate(128);
        b.put((byte) 1);
        b.put(PORT_NAME.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
        b.put(mProduct.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
        b.putInt(mUserIp);
        b.putShort((short) (mUserIp != 0 ? 1 : 0));
        b.putShort((short) VENDOR_ID);
        b.putShort((short) mProductId);
        byte[] location = new byte[16];
        byte[] l = LOCATION.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(l, 0, location, 0, l.length);
        b.put(location);
        b.putShort((short) 0xff);
        b.putInt(0);
        return Arrays.copyOf(b.array(), b.position());
    }

    /** Header (cond, rule and offset echoed, total length @6), then the data. */
    private static byte[] commandReply(ByteBuffer request, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(8 + data.length);
        b.putShort(request.getShort(0));
        b.putShort(request.getShort(2));
        b.putShort(request.getShort(84));
        b.putShort((short) (8 + data.length));
        b.put(data);
        return b.array();
    }

    private static byte[] text(String s) {
        return s.isEmpty() ? new byte[0] : (s + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    // ------------------------------------------------------------------ URB tunnel (TCP)

    private void serveTunnel() {
        while (!mClosed) {
            try {
                Socket s = mTunnel.accept();
                int peer = ByteBuffer.wrap(s.getInetAddress().getAddress()).getInt();
                synchronized (this) {
                    if (peer != mUserIp) {
                        log("tunnel refused to " + s.getInetAddress().getHostAddress());
                        s.close();
                        continue;
                    }
                    mSession = s;
                }
                thread("urb", () -> serveUrbs(s, peer));
            } catch (IOException e) {
                if (!mClosed) {
                    log("tunnel: " + e);
                }
            }
        }
    }

    private void serveUrbs(Socket s, int peer) {
        log("tunnel open to " + s.getInetAddress().getHostAddress());
        try (Socket socket = s) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[10];
            while (true) {
                in.readFully(header);
                byte[] reply = urb(ByteBuffer.wrap(header), in);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (EOFException | SocketException e) {
            // the client closed the tunnel
        } catch (IOException e) {
            log("urb: " + e);
        }
        synchronized (this) {
            if (mSession == s) {
                mSession = null;
                if (mUserIp == peer) {
                    mUserIp = 0;
                    log("tunnel closed, device released");
                }
            }
        }
    }

    /** Reads the rest of one request and answers it (null for a cancel). */
    private byte[] urb(ByteBuffer header, DataInputStream in) throws IOException {
        int function = header.getShort(0) & 0xffff;
        short frame = header.getShort(2);
        int bus = header.getShort(4) & 0xffff;
        int device = header.get(6) & 0xff;
        int endpoint = header.get(7) & 0xff;
        int type = function & 0x3;
        boolean out = (function & 0x8000) != 0;
        if (type == 0 || (function & 0x3ffc) != 0 || (header.getShort(8) & 0xffff) != 0x0201) {
            // the stream is out of step (a request carried more or less data than it said)
            throw new IOException(String.format("not a request: function 0x%04x", function));
        }

        byte[] setup = new byte[type == 1 ? 12 : 8];
        in.readFully(setup);
        ByteBuffer s = ByteBuffer.wrap(setup);
        int length = s.getInt(setup.length - 4);
        if (length < 0 || length > MAX_DATA) {
            throw new IOException("bad length " + length);
        }
        byte[] data = new byte[out ? length : 0];
        in.readFully(data);
        if ((function & 0x4000) != 0) {
            return null;
        }
        if (bus != BUS || device != DEVICE_ADDRESS) {
            return answer(function, frame, RESULT_ERROR, null);
        }
        if (type == 1) {
            return control(function, frame, setup[2] & 0xff, setup[3] & 0xff, s.getShort(4) & 0xffff,
                    s.getShort(6) & 0xffff, length, data);
        }
        if (type != 2 || (endpoint != EP_OUT && endpoint != EP_IN) || out != (endpoint == EP_OUT)
                || mHalted[endpoint]) {
            return answer(function, frame, RESULT_STALL, null);
        }
        int n;
        byte[] moved;
        if (out) {
            n = mScanner.bulkOut(data, length);
            moved = n < 0 ? null : Arrays.copyOf(data, Math.min(n, length));
        } else {
            byte[] buf = new byte[length];
            n = mScanner.bulkIn(buf, length);
            moved = n < 0 ? null : Arrays.copyOf(buf, n);
        }
        if (moved == null) {
            mHalted[endpoint] = true;
            return answer(function, frame, RESULT_STALL, null);
        }
        return answer(function, frame, RESULT_DONE, moved);
    }

    private byte[] control(int function, short frame, int requestType, int request, int value, int index,
                           int length, byte[] data) {
        byte[] reply = null;
        if (requestType == 0x80 && request == 6) {
            reply = descriptor(value >> 8, value & 0xff);
        } else if ((requestType & 0xfc) == 0x80 && request == 0) {
            reply = new byte[]{(byte) ((requestType & 0x3) == 2 && mHalted[index & 0xff] ? 1 : 0), 0};
        } else if (requestType == 0x02 && request == 1 && value == 0) {
            mHalted[index & 0xff] = false;
            reply = new byte[0];
        } else if ((requestType == 0x00 && request == 9) || (requestType == 0x01 && request == 11)) {
            reply = new byte[0];
        }
        if (reply == null) {
            return answer(function, frame, RESULT_STALL, null);
        }
        return answer(function, frame, RESULT_DONE, Arrays.copyOf(reply, Math.min(reply.length, length)));
    }

    /** USB descriptors (little-endian), or null for none. */
    private byte[] descriptor(int type, int index) {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        if (type == 1 && index == 0) {
            b.put((byte) 18).put((byte) 1).putShort((short) 0x0200).put((byte) 0).put((byte) 0).put((byte) 0)
                    .put((byte) 64).putShort((short) VENDOR_ID).putShort((short) mProductId).putShort((short) 0x0100)
                    .put((byte) 1).put((byte) 2).put((byte) 3).put((byte) 1);
        } else if (type == 2 && index == 0) {
            b.put((byte) 9).put((byte) 2).putShort((short) (mNoBulkIn ? 25 : 32)).put((byte) 1).put((byte) 1).put((byte) 0)
                    .put((byte) 0xc0).put((byte) 50);
            b.put((byte) 9).put((byte) 4).put((byte) 0).put((byte) 0).put((byte) (mNoBulkIn ? 1 : 2)).put((byte) 0xff)
                    .put((byte) 0).put((byte) 0).put((byte) 0);
            b.put((byte) 7).put((byte) 5).put((byte) EP_OUT).put((byte) 2).putShort((short) MAX_PACKET).put((byte) 0);
            if (!mNoBulkIn) {
                b.put((byte) 7).put((byte) 5).put((byte) EP_IN).put((byte) 2).putShort((short) MAX_PACKET).put((byte) 0);
            }
        } else if (type == 3 && index == 0) {
            b.put((byte) 4).put((byte) 3).putShort((short) 0x0409);
        } else if (type == 3 && index < STRINGS.length) {
            String s = index == 2 ? mProduct : STRINGS[index];
            b.put((byte) (2 + 2 * s.length())).put((byte) 3);
            for (char c : s.toCharArray()) {
                b.putChar(c);
            }
        } else {
            return null;
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] answer(int function, short frame, int result, byte[] data) {
        int size = data == null ? 0 : data.length;
        ByteBuffer b = ByteBuffer.allocate(10 + size);
        b.putShort((short) function).putShort(frame).putShort((short) result).putInt(size);
        if (data != null) {
            b.put(data);
        }
        return b.array();
    }

    // ------------------------------------------------------------------ another client

    /**
     * Sends a disconnection request (message 0x0001) for this server's device to target:19541 and
     * returns the message ids of the answers, in order, until one ends the exchange (accepted 0x0003
     * is followed by disconnected 0x0005; refused 0x0004, busy 0x0006, lost 0x0008 and error 0xffff
     * end it) or nothing comes for timeoutMs.
     */
    public int[] requestDisconnection(InetAddress target, int timeoutMs) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(PEER_PACKET_LENGTH);
        b.putShort((short) 0x0006).putShort((short) PEER_MAGIC).putShort((short) (PEER_PACKET_LENGTH - 0x0e))
                .putShort((short) 0x0100).putShort((short) 0x0001);
        b.position(0x0e);
        b.put(mMac);
        b.putInt(0x14, 4);
        b.position(0x18);
        b.put(mAddress.getAddress());
        b.putShort(0x28, (short) VENDOR_ID);
        b.putShort(0x2a, (short) mProductId);
        put(b, 0x2c, mProduct, 64);
        put(b, 0x6c, LOCATION, 16);
        put(b, 0x80, "STANDIN-PEER", 64);
        b.putInt(0xc0, 4);
        b.position(0xc4);
        b.put(mAddress.getAddress());
        int[] ids = new int[0];
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(timeoutMs);
            socket.send(new DatagramPacket(b.array(), b.capacity(), target, PEER_PORT));
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (p.getLength() < 10 || (ByteBuffer.wrap(buf).getShort(2) & 0xffff) != PEER_MAGIC) {
                    continue;
                }
                int id = ByteBuffer.wrap(buf).getShort(8) & 0xffff;
                ids = Arrays.copyOf(ids, ids.length + 1);
                ids[ids.length - 1] = id;
                if (id == 0x0004 || id == 0x0005 || id == 0x0006 || id == 0x0008 || id == 0xffff) {
                    break;
                }
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ helpers

    private static void put(ByteBuffer b, int at, String s, int max) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        b.position(at);
        b.put(bytes, 0, Math.min(bytes.length, max));
    }

    private static String ascii(byte[] data, int at, int max) {
        int end = at;
        while (end < data.length && end < at + max && data[end] != 0) {
            end++;
        }
        return new String(data, at, end - at, StandardCharsets.US_ASCII);
    }

    private static String ipText(int ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    /** The hardware address of the interface holding address, or a fixed local one. */
    private static byte[] macOf(InetAddress address) {
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(address);
            byte[] mac = nif != null ? nif.getHardwareAddress() : null;
            if (mac != null && mac.length == 6) {
                return mac;
            }
        } catch (SocketException e) {
            // fall back
        }
        return new byte[]{0x02, 0x00, 0x00, 0x00, 0x53, 0x01};
    }

    /** The first IPv4 address of an interface that is up and not loopback. */
    static InetAddress ownAddress() throws SocketException {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback()) {
                continue;
            }
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (a instanceof Inet4Address) {
                    return a;
                }
            }
        }
        throw new SocketException("no IPv4 address");
    }

    public static void main(String[] args) throws Exception {
        InetAddress address = null;
        InetAddress target = null;
        String product = DEFAULT_PRODUCT;
        int pid = DEFAULT_PRODUCT_ID;
        String images = null;
        boolean exitOnEof = false;
        boolean noBulkIn = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--address") && i + 1 < args.length) {
                address = InetAddress.getByName(args[++i]);
            } else if (a.equals("--request") && i + 1 < args.length) {
                target = InetAddress.getByName(args[++i]);
            } else if (a.equals("--product") && i + 1 < args.length) {
                product = args[++i];
            } else if (a.equals("--pid") && i + 1 < args.length) {
                pid = Integer.decode(args[++i]);
            } else if (a.equals("--exit-on-eof")) {
                exitOnEof = true;
            } else if (a.equals("--no-bulk-in")) {
                noBulkIn = true;
            } else if (!a.startsWith("--") && images == null) {
                images = a;
            } else {
                images = null;
                target = null;
                break;
            }
        }
        if (images == null && target == null) {
            System.err.println("usage: StandInUsbDeviceServer [--address IP] [--product NAME] [--pid HEX] [--no-bulk-in] [--exit-on-eof] FOLDER|IMAGE");
            System.err.println("       StandInUsbDeviceServer --request TARGET_IP [--address IP] [--product NAME] [--pid HEX]");
            System.exit(2);
        }
        if (address == null) {
            address = ownAddress();
        }
        if (target != null) {
            StandInUsbDeviceServer peer = new StandInUsbDeviceServer(address, product, pid, null);
            for (int id : peer.requestDisconnection(target, 5000)) {
                System.out.println(String.format("reply 0x%04x", id));
            }
            System.out.println("done");
            return;
        }
        StandInScanner scanner = new StandInScanner(product, pid, StandInScanner.listImages(new File(images)));
        StandInUsbDeviceServer server = new StandInUsbDeviceServer(address, product, pid, scanner);
        server.mNoBulkIn = noBulkIn;
        server.start();
        System.out.println("ready " + address.getHostAddress());
        System.out.flush();
        if (exitOnEof) {
            // the process that started it holds the other end of stdin: stop when it goes away
            while (System.in.read() >= 0) {
                // nothing to read
            }
            server.close();
            return;
        }
        Thread.currentThread().join();
    }
}
