/*
 * Stand-in for the network scanner (a scanner with an HTTP web API, found by mDNS), which can't
 * be had. It answers on this machine only (127.0.0.1).
 *
 * Web API (what webapi.WebApiClient calls; JSON replies, HTTP 200 unless the request itself is
 * wrong; "internal_code" 0 = success, else one of the scanner-side codes below):
 *   GET    /api/v1/scanners                       {"scanners":[{"scanner_id","scanner_name"}]}
 *   POST   /api/v1/scanners/{id}/connection       {"connection_id"}; NotReady if another holds it
 *   PUT    /api/v1/scanners/{id}/settings         {connection_id, colormode 4|3|1 (colour, gray,
 *                                                  binary), resolution (dpi), pagesize A4|LETTER|
 *                                                  AUTO, scanside 0|1|2 (simplex, duplex, duplex
 *                                                  skipping blank pages), fileformat 3 (JPEG)}
 *   PUT    /api/v1/scanners/{id}/scanning         {connection_id, "status":1} starts feeding;
 *                                                  {"scan_id"}, or NoPaperIsSet with an empty feeder
 *   GET    /api/v1/scanners/{id}/scanning?{"connection_id":".."}
 *                                                  status 1 (feeding, internal_status = pages so
 *                                                  far), 0 (done: filenames, number_of_images) or
 *                                                  2 (error: internal_code)
 *   GET    /api/v1/scanners/{id}/file/{scan_id}/{n}.jpg?{"connection_id":".."}  page n as JPEG
 *   DELETE /api/v1/scanners/{id}/connection       {connection_id}; stops a scan that still runs
 * The query is raw JSON after "?", as WebApiClient sends it (percent-encoded is taken too), which
 * is why this is a small HTTP server of its own: com.sun.net.httpserver refuses such a URI.
 *
 * Pages come from image files (javax.imageio), one file per sheet, through StandInScanner's page
 * making (each file is the front of a sheet taken as a 300 dpi scan, the back is white; the
 * resolution scales, the colour mode converts). Then the page size: A4 and LETTER give a page of
 * that size at the resolution (the scan at its top left, cropped or padded with white); AUTO keeps
 * the scan's own size. Each page takes pageDelay ms to feed. A fault (page n, code) stops the feed
 * at page n with that code, as a paper jam would.
 *
 * mDNS: a UDP socket on 127.0.0.1 answers a PTR query for "_scanner._tcp.local" (as
 * driver.MulticastTask sends it) with PTR, SRV (the HTTP port), TXT ("SERIAL=" 8 chars,
 * "mdl=CANON <product>", "device=ESCL", "ethaddr=" MAC, in that order) and A (127.0.0.1), sent
 * back to the asker's address and port.
 *
 * Plain Java (no Android classes), usable in a test JVM or a standalone one (see main).
 */
package jp.co.garmevia.cotm.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInNetworkScanner implements Closeable {
    /** Scanner-side codes (webapi.InternalCode) that the client maps to its error codes. */
    public static final int SUCCESS = 0;
    public static final int CAPACITY_OVER = -4509;
    public static final int NOT_READY = -4400;
    public static final int NO_PAPER_IS_SET = -4401;
    public static final int PAPER_JAMMED = -4426;
    public static final int COVER_IS_OPEN = -4429;
    public static final int SCANNER_HARDWARE = -4431;
    public static final int SCANNER_OUT_OF_MEMORY = -4500;
    public static final int FILE_ACCESS = -4513;
    public static final int UNKNOWN_STORAGE = -4506;
    public static final int PAPER_FEED = -4619;

    /** Scan status of GET .../scanning. */
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_SCANNING = 1;
    public static final int STATUS_ERROR = 2;

    public static final String DEFAULT_PRODUCT_NAME = "NetworkStandIn";
    public static final String DEFAULT_SERIAL = "NS000001";
    public static final String DEFAULT_MAC = "02:00:00:00:53:01";
    public static final String SCANNER_ID = "1";
    public static final String SERVICE = "_scanner._tcp.local";

    /** What the current or last scan job did. */
    public enum JobState { NONE, SCANNING, DONE, ERROR, STOPPED }

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Pattern FIELD = Pattern.compile(
            "\"([^\"\\\\]*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-+0-9.eE]+|true|false|null)");

    private final List<File> mSheets;
    private String mProductName = DEFAULT_PRODUCT_NAME;
    private String mSerial = DEFAULT_SERIAL;
    private String mMac = DEFAULT_MAC;
    private volatile long mPageDelay = 100;
    private int mFaultPage = 0;
    private int mFaultCode = SUCCESS;

    private ServerSocket mHttp;
    private DatagramSocket mMdns;
    private volatile boolean mClosed;
    private int mQueries;

    // Guarded by this.
    private String mConnection;
    private int mConnectionCount;
    private int mScanCount;
    private String mMode = "Color";
    private int mDpi = 300;
    private String mPageSize = "AUTO";
    private int mScanSide = 0;
    private Job mJob;

    /** One scan: the pages it has made so far, and how it ended. */
    private final class Job implements Runnable {
        final String mScanId;
        final String mWindow;
        final String mPageSize;
        final boolean mSkipBlank;
        final List<byte[]> mPages = new ArrayList<byte[]>();
        JobState mState = JobState.SCANNING;
        int mCode = SUCCESS;

        Job(String scanId, String window, String pageSize, boolean skipBlank) {
            mScanId = scanId;
            mWindow = window;
            mPageSize = pageSize;
            mSkipBlank = skipBlank;
        }

        @Override
        public void run() {
            StandInScanner feeder = new StandInScanner(mProductName, StandInScanner.DEFAULT_PRODUCT_ID, mSheets);
            byte[] window = mWindow.getBytes(StandardCharsets.US_ASCII);
            int status = feeder.exec(StandInScanner.cdb(StandInScanner.OP_SET_WINDOW, window.length), window, 0).status;
            int fed = 0;
            while (status == StandInScanner.SUCCESS) {
                try {
                    Thread.sleep(mPageDelay);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (StandInNetworkScanner.this) {
                    if (mState != JobState.SCANNING) {
                        return;
                    }
                    if (mFaultPage > 0 && fed + 1 >= mFaultPage) {
                        end(JobState.ERROR, mFaultCode);
                        return;
                    }
                }
                status = feeder.exec(StandInScanner.cdb(StandInScanner.OP_START_PAGE, 0), null, 0).status;
                if (status != StandInScanner.SUCCESS) {
                    break;
                }
                byte[] page;
                try {
                    page = makePage(feeder);
                } catch (IOException e) {
                    status = StandInScanner.HARDERROR;
                    break;
                }
                fed++;
                synchronized (StandInNetworkScanner.this) {
                    if (page != null) {
                        mPages.add(page);
                    }
                }
            }
            synchronized (StandInNetworkScanner.this) {
                if (mState == JobState.SCANNING) {
                    end(status == StandInScanner.NOPAPER ? JobState.DONE : JobState.ERROR,
                            status == StandInScanner.NOPAPER ? SUCCESS : SCANNER_HARDWARE);
                }
            }
        }

        /** The fed page as JPEG, or null for a blank page that is skipped. */
        private byte[] makePage(StandInScanner feeder) throws IOException {
            ByteBuffer info = ByteBuffer.wrap(feeder.exec(
                    StandInScanner.cdb(StandInScanner.OP_PAGE_INFO, StandInScanner.PAGE_INFO_LENGTH), null, 0).data);
            int w = info.getInt(), h = info.getInt(), channels = info.getInt();
            byte[] pixels = feeder.exec(StandInScanner.cdb(StandInScanner.OP_READ, w * h * channels), null, 0).data;
            if (mSkipBlank && isBlank(pixels)) {
                return null;
            }
            BufferedImage scan = new BufferedImage(w, h,
                    channels == 3 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
            // RGB (or gray) per pixel, in the raster's band order
            scan.getRaster().setDataElements(0, 0, w, h, pixels);

            int dpi = dpiOf(mWindow);
            int pw = w, ph = h;
            if (mPageSize.equals("A4")) {
                pw = Math.round(210f / 25.4f * dpi);
                ph = Math.round(297f / 25.4f * dpi);
            } else if (mPageSize.equals("LETTER")) {
                pw = Math.round(8.5f * dpi);
                ph = Math.round(11f * dpi);
            }
            BufferedImage page = scan;
            if (pw != w || ph != h) {
                page = new BufferedImage(pw, ph, scan.getType());
                Graphics2D g = page.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, pw, ph);
                g.drawImage(scan, 0, 0, null);
                g.dispose();
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!ImageIO.write(page, "jpg", jpeg)) {
                throw new IOException("no JPEG writer");
            }
            return jpeg.toByteArray();
        }

        /** Call with the scanner locked. */
        void end(JobState state, int code) {
            mState = state;
            mCode = code;
        }
    }

    private static int dpiOf(String window) {
        Matcher m = Pattern.compile("Resolution=([0-9]+)dpi").matcher(window);
        return m.find() ? Integer.parseInt(m.group(1)) : 300;
    }

    private static boolean isBlank(byte[] pixels) {
        for (byte b : pixels) {
            if ((b & 0xff) < 250) {
                return false;
            }
        }
        return true;
    }

    /** A folder (its image files, sorted by name) or a single image file. */
    public StandInNetworkScanner(File folderOrFile) {
        this(StandInScanner.listImages(folderOrFile));
    }

    public StandInNetworkScanner(List<File> sheets) {
        mSheets = new ArrayList<File>(sheets);
    }

    public StandInNetworkScanner setProductName(String productName) {
        mProductName = productName;
        return this;
    }

    /** Exactly 8 characters, as MulticastTask reads it. */
    public StandInNetworkScanner setSerial(String serial) {
        mSerial = serial;
        return this;
    }

    /** 17 characters ("02:00:00:00:53:01"), as MulticastTask reads it. */
    public StandInNetworkScanner setMac(String mac) {
        mMac = mac;
        return this;
    }

    /** Time each page takes to feed. */
    public synchronized StandInNetworkScanner setPageDelay(long millis) {
        mPageDelay = millis;
        return this;
    }

    /** Scans stop at the page-th page with this scanner-side code (0 page: no fault). */
    public synchronized StandInNetworkScanner setFault(int page, int code) {
        mFaultPage = page;
        mFaultCode = code;
        return this;
    }

    /** Binds the web API and the mDNS answerer on 127.0.0.1 (0 = any free port) and starts them. */
    public StandInNetworkScanner start(int httpPort, int mdnsPort) throws IOException {
        mHttp = new ServerSocket();
        mHttp.bind(new InetSocketAddress(LOOPBACK, httpPort));
        mMdns = new DatagramSocket(new InetSocketAddress(LOOPBACK, mdnsPort));
        startThread("StandInNetworkScanner-http", new Runnable() {
            @Override
            public void run() {
                serveHttp();
            }
        });
        startThread("StandInNetworkScanner-mdns", new Runnable() {
            @Override
            public void run() {
                serveMdns();
            }
        });
        return this;
    }

    private static void startThread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    public int getHttpPort() {
        return mHttp.getLocalPort();
    }

    public int getMdnsPort() {
        return mMdns.getLocalPort();
    }

    /** The scanner's host as ScannerInfo carries it for WebApiClient ("127.0.0.1:port"). */
    public String getHost() {
        return LOOPBACK.getHostAddress() + ":" + getHttpPort();
    }

    public String getProductName() {
        return mProductName;
    }

    public String getSerial() {
        return mSerial;
    }

    public String getMac() {
        return mMac;
    }

    public synchronized int getQueryCount() {
        return mQueries;
    }

    /** True while a client holds the connection. */
    public synchronized boolean isConnected() {
        return mConnection != null;
    }

    /** How many connections clients have opened so far. */
    public synchronized int getConnectionCount() {
        return mConnectionCount;
    }

    public synchronized JobState getJobState() {
        return mJob == null ? JobState.NONE : mJob.mState;
    }

    /** Pages the current or last job has made. */
    public synchronized int getPageCount() {
        return mJob == null ? 0 : mJob.mPages.size();
    }

    /** The last settings: colour mode (Color, Gray, Binary), dpi, page size, scan side. */
    public synchronized String getSettings() {
        return mMode + ";" + mDpi + "dpi;" + mPageSize + ";" + mScanSide;
    }

    @Override
    public void close() {
        mClosed = true;
        try {
            if (mHttp != null) {
                mHttp.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        if (mMdns != null) {
            mMdns.close();
        }
        synchronized (this) {
            if (mJob != null && mJob.mState == JobState.SCANNING) {
                mJob.end(JobState.STOPPED, SUCCESS);
            }
        }
    }

    // ------------------------------------------------------------------ mDNS

    private void serveMdns() {
        byte[] buf = new byte[1500];
        while (!mClosed) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                mMdns.receive(packet);
                if (asksForService(Arrays.copyOf(packet.getData(), packet.getLength()))) {
                    byte[] answer = answer(buf[0], buf[1]);
                    // The reply goes by unicast to the asker's own address and port and carries
                    // the query's id. A standard mDNS responder answers a query sent from the mDNS
                    // port by multicast to the mDNS group, unless the query's unicast-response bit
                    // is set.
                    mMdns.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    synchronized (this) {
                        mQueries++;
                    }
                }
            } catch (IOException e) {
                if (!mClosed) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** A query (QR 0) whose first question is PTR (or ANY) of _scanner._tcp.local. */
    private static boolean asksForService(byte[] q) {
        // Only the first question is read, while a DNS message may carry several. A name is read
        // as plain labels only: a length byte above 63 makes the query go unanswered. Such a byte
        // starts a compression pointer, which DNS allows in a question name, so a query whose name
        // uses compression gets no reply here.
        if (q.length < 12 || (q[2] & 0x80) != 0 || ((q[4] & 0xff) << 8 | (q[5] & 0xff)) < 1) {
            return false;
        }
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (i < q.length && q[i] != 0) {
            int len = q[i] & 0xff;
            if (len > 63 || i + 1 + len > q.length) {
                return false;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(q, i + 1, len, StandardCharsets.US_ASCII));
            i += 1 + len;
        }
        if (i + 5 > q.length) {
            return false;
        }
        int type = (q[i + 1] & 0xff) << 8 | (q[i + 2] & 0xff);
        return name.toString().equalsIgnoreCase(SERVICE) && (type == 12 || type == 255);
    }

    private byte[] answer(byte id0, byte id1) {
        String instance = mProductName + "." + SERVICE;
        String target = "standin.local";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // header: the query's id, response + authoritative, 1 answer, 3 additional records
        out.write(id0);
        out.write(id1);
        writeShorts(out, 0x8400, 0, 1, 0, 3);
        // PTR service -> instance
        record(out, SERVICE, 12, 1, 4500, name(instance));
        // SRV: priority 0, weight 0, the HTTP port, target host
        ByteArrayOutputStream srv = new ByteArrayOutputStream();
        writeShorts(srv, 0, 0, getHttpPort());
        srv.write(name(target), 0, name(target).length);
        record(out, instance, 33, 0x8001, 120, srv.toByteArray());
        // TXT: MulticastTask wants SERIAL= (8 chars), then mdl=, device=, ethaddr= in this order
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        for (String entry : new String[] {"txtvers=1", "SERIAL=" + mSerial, "mdl=CANON " + mProductName,
                "device=ESCL", "ethaddr=" + mMac}) {
            byte[] b = entry.getBytes(StandardCharsets.US_ASCII);
            txt.write(Math.min(b.length, 127));
            txt.write(b, 0, Math.min(b.length, 127));
        }
        record(out, instance, 16, 0x8001, 4500, txt.toByteArray());
        // A: 127.0.0.1
        record(out, target, 1, 0x8001, 120, LOOPBACK.getAddress());
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, String name, int type, int cls, int ttl, byte[] data) {
        byte[] n = name(name);
        out.write(n, 0, n.length);
        writeShorts(out, type, cls, ttl >>> 16, ttl & 0xffff, data.length);
        out.write(data, 0, data.length);
    }

    private static byte[] name(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            byte[] b = label.getBytes(StandardCharsets.US_ASCII);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    private static void writeShorts(ByteArrayOutputStream out, int... values) {
        for (int v : values) {
            out.write((v >> 8) & 0xff);
            out.write(v & 0xff);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void serveHttp() {
        while (!mClosed) {
            final Socket socket;
            try {
                socket = mHttp.accept();
            } catch (IOException e) {
                if (!mClosed) {
                    e.printStackTrace();
                }
                return;
            }
            startThread("StandInNetworkScanner-request", new Runnable() {
                @Override
                public void run() {
                    try {
                        serve(socket);
                    } catch (IOException e) {
                        if (!mClosed) {
                            e.printStackTrace();
                        }
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            // closed anyway
                        }
                    }
                }
            });
        }
    }

    /** One request per connection ("Connection: close"). */
    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        int length = 0;
        // The body is framed by Content-Length alone. A request sent with chunked
        // Transfer-Encoding, which HTTP/1.1 servers accept, has no Content-Length, so its body is
        // read here as empty.
        for (String header = readLine(in); header != null && header.length() > 0; header = readLine(in)) {
            int colon = header.indexOf(':');
            if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(header.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        String[] parts = requestLine.split(" ");
        Response response;
        if (parts.length < 2) {
            response = Response.status(400);
        } else {
            String target = parts[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : percentDecode(target.substring(q + 1));
            response = handle(parts[0], path, query, new String(body, StandardCharsets.UTF_8));
        }
        OutputStream out = socket.getOutputStream();
        // Every status other than 200 gets the reason phrase "Error", where HTTP names each status
        // on its own (404 Not Found, 403 Forbidden, 405 Method Not Allowed).
        String head = "HTTP/1.1 " + response.mStatus + " " + (response.mStatus == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + response.mType + "\r\n"
                + "Content-Length: " + response.mBody.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(response.mBody);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // a plain '%'
                }
            }
            byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static final class Response {
        final int mStatus;
        final String mType;
        final byte[] mBody;

        Response(int status, String type, byte[] body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }

        static Response status(int status) {
            return new Response(status, "text/plain", ("HTTP " + status).getBytes(StandardCharsets.US_ASCII));
        }

        /** A JSON object of the key/value pairs (values: String, Number, or raw JSON in a String[]). */
        static Response json(Object... keyValues) {
            StringBuilder b = new StringBuilder("{");
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (b.length() > 1) {
                    b.append(',');
                }
                b.append('"').append(keyValues[i]).append("\":");
                Object v = keyValues[i + 1];
                if (v instanceof Number) {
                    b.append(v);
                } else if (v instanceof String[]) {
                    b.append(((String[]) v)[0]);
                } else {
                    // Only backslash and double quote are escaped. JSON also requires control
                    // characters such as a newline to be escaped inside a string, and this stub
                    // writes them raw.
                    b.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                }
            }
            b.append('}');
            return new Response(200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The flat JSON object's fields, as text (strings unquoted). */
    static Map<String, String> parseJson(String json) {
        Map<String, String> fields = new HashMap<String, String>();
        Matcher m = FIELD.matcher(json == null ? "" : json);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2);
            fields.put(m.group(1), value);
        }
        return fields;
    }

    private static final Pattern SCANNER_PATH = Pattern.compile("/api/v1/scanners/([^/]+)/(connection|settings|scanning)");
    private static final Pattern FILE_PATH = Pattern.compile("/api/v1/scanners/([^/]+)/file/([^/]+)/([0-9]+)\\.jpg");

    private synchronized Response handle(String method, String path, String query, String body) {
        if (path.equals("/api/v1/scanners") && method.equals("GET")) {
            String list = "[{\"scanner_id\":\"" + SCANNER_ID + "\",\"scanner_name\":\"" + mProductName + "\"}]";
            return Response.json("scanners", new String[] {list}, "internal_code", SUCCESS);
        }
        Matcher file = FILE_PATH.matcher(path);
        if (file.matches() && method.equals("GET")) {
            if (!file.group(1).equals(SCANNER_ID)) {
                return Response.status(404);
            }
            if (!isConnection(parseJson(query).get("connection_id"))) {
                return Response.status(403);
            }
            if (mJob == null || !mJob.mScanId.equals(file.group(2)) || mJob.mState != JobState.DONE) {
                return Response.status(404);
            }
            int n = Integer.parseInt(file.group(3));
            if (n < 1 || n > mJob.mPages.size()) {
                return Response.status(404);
            }
            return new Response(200, "image/jpeg", mJob.mPages.get(n - 1));
        }
        Matcher m = SCANNER_PATH.matcher(path);
        if (!m.matches()) {
            return Response.status(404);
        }
        if (!m.group(1).equals(SCANNER_ID)) {
            return Response.status(404);
        }
        String what = m.group(2);
        if (what.equals("connection") && method.equals("POST")) {
            if (mConnection != null) {
                return Response.json("internal_code", NOT_READY);
            }
            mConnectionCount++;
            mConnection = "c" + mConnectionCount;
            return Response.json("connection_id", mConnection, "internal_code", SUCCESS);
        }
        if (what.equals("scanning") && method.equals("GET")) {
            if (!isConnection(parseJson(query).get("connection_id"))) {
                return Response.status(403);
            }
            if (mJob == null) {
                return Response.json("status", STATUS_WAITING, "number_of_images", 0, "filenames", new String[] {"[]"});
            }
            switch (mJob.mState) {
                case SCANNING:
                    return Response.json("status", STATUS_SCANNING, "internal_status", mJob.mPages.size());
                case ERROR:
                    return Response.json("status", STATUS_ERROR, "internal_code", mJob.mCode);
                default:
                    StringBuilder names = new StringBuilder("[");
                    for (int i = 1; i <= mJob.mPages.size(); i++) {
                        names.append(i > 1 ? "," : "").append('"').append(i).append(".jpg\"");
                    }
                    names.append(']');
                    return Response.json("status", STATUS_WAITING, "filenames", new String[] {names.toString()},
                            "number_of_images", mJob.mPages.size(), "internal_code", SUCCESS);
            }
        }
        Map<String, String> request = parseJson(body);
        if (!isConnection(request.get("connection_id"))) {
            return Response.status(403);
        }
        if (what.equals("connection") && method.equals("DELETE")) {
            mConnection = null;
            if (mJob != null && mJob.mState == JobState.SCANNING) {
                mJob.end(JobState.STOPPED, SUCCESS);
            }
            return Response.json("internal_code", SUCCESS);
        }
        if (what.equals("settings") && method.equals("PUT")) {
            return settings(request);
        }
        if (what.equals("scanning") && method.equals("PUT")) {
            if (!"1".equals(request.get("status"))) {
                return Response.status(400);
            }
            if (mJob != null && mJob.mState == JobState.SCANNING) {
                return Response.json("internal_code", NOT_READY);
            }
            if (mSheets.isEmpty()) {
                return Response.json("internal_code", NO_PAPER_IS_SET);
            }
            mScanCount++;
            String side = mScanSide == 0 ? "Simplex" : mScanSide == 1 ? "Duplex" : "BlankSkip";
            String window = "Mode=" + mMode + ";Resolution=" + mDpi + "dpi;Side=" + side;
            mJob = new Job("s" + mScanCount, window, mPageSize, mScanSide == 2);
            startThread("StandInNetworkScanner-job", mJob);
            return Response.json("connection_id", mConnection, "scan_id", mJob.mScanId, "internal_code", SUCCESS);
        }
        return Response.status(405);
    }

    private boolean isConnection(String id) {
        return mConnection != null && mConnection.equals(id);
    }

    private Response settings(Map<String, String> request) {
        String mode = mMode, pageSize = mPageSize;
        int dpi = mDpi, side = mScanSide;
        try {
            if (request.containsKey("colormode")) {
                int c = Integer.parseInt(request.get("colormode"));
                mode = c == 4 ? "Color" : c == 3 ? "Gray" : c == 1 ? "Binary" : null;
            }
            if (request.containsKey("resolution")) {
                dpi = Integer.parseInt(request.get("resolution"));
            }
            if (request.containsKey("pagesize")) {
                pageSize = request.get("pagesize").toUpperCase(Locale.ROOT);
            }
            if (request.containsKey("scanside")) {
                side = Integer.parseInt(request.get("scanside"));
            }
            if (request.containsKey("fileformat") && Integer.parseInt(request.get("fileformat")) != 3) {
                return Response.status(400);
            }
        } catch (NumberFormatException e) {
            return Response.status(400);
        }
        if (mode == null || dpi < 50 || dpi > 600 || side < 0 || side > 2
                || !Arrays.asList("A4", "LETTER", "AUTO").contains(pageSize)) {
            return Response.status(400);
        }
        mMode = mode;
        mDpi = dpi;
        mPageSize = pageSize;
        mScanSide = side;
        return Response.json("connection_id", mConnection, "internal_code", SUCCESS);
    }

    // ------------------------------------------------------------------ standalone

    /**
     * java -cp target/test-classes jp.co.garmevia.cotm.stubs.StandInNetworkScanner
     * [--http-port N] [--mdns-port N] [--page-delay MS] [--fault PAGE:CODE] FOLDER|FILE...
     */
    public static void main(String[] args) throws Exception {
        int httpPort = 0, mdnsPort = 0;
        long delay = 100;
        int faultPage = 0, faultCode = SUCCESS;
        List<File> sheets = new ArrayList<File>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--http-port") && i + 1 < args.length) {
                httpPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--mdns-port") && i + 1 < args.length) {
                mdnsPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--page-delay") && i + 1 < args.length) {
                delay = Long.parseLong(args[++i]);
            } else if (args[i].equals("--fault") && i + 1 < args.length) {
                String[] f = args[++i].split(":");
                faultPage = Integer.parseInt(f[0]);
                faultCode = Integer.parseInt(f[1]);
            } else {
                sheets.addAll(StandInScanner.listImages(new File(args[i])));
            }
        }
        if (sheets.isEmpty()) {
            System.err.println("usage: StandInNetworkScanner [--http-port N] [--mdns-port N] [--page-delay MS]"
                    + " [--fault PAGE:CODE] FOLDER|FILE...");
            System.exit(2);
        }
        StandInNetworkScanner scanner = new StandInNetworkScanner(sheets)
                .setPageDelay(delay).setFault(faultPage, faultCode).start(httpPort, mdnsPort);
        System.out.println("web API: http://" + scanner.getHost() + "/api/v1/scanners");
        System.out.println("mDNS:    127.0.0.1:" + scanner.getMdnsPort()
                + " (run the app with -Djp.co.garmevia.cotm.mdns.address=127.0.0.1"
                + " -Djp.co.garmevia.cotm.mdns.port=" + scanner.getMdnsPort()
                + " -Djp.co.garmevia.cotm.webapi.port=" + scanner.getHttpPort() + ")");
        Thread.currentThread().join();
    }
}
