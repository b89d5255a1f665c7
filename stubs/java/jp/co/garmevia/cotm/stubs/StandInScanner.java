/*
 * Stand-in for the scanner device, which can't be had.
 *
 * It answers the device command set of the native driver contract (12-byte big-endian CDBs):
 *   0x00 TEST UNIT READY, 0x12 INQUIRY (product name, NUL padded), 0x24 SET WINDOW
 *   ("Mode=..;Size=..;Resolution=..;Side=.."), 0x1B START PAGE (SUCCESS or NOPAPER),
 *   0x25 PAGE INFO (width, height, channels as int32 BE), 0x28 READ (n bytes of raw pixels, n in
 *   CDB bytes 6..9), 0x03 REQUEST SENSE (last error as int32 BE).
 * Pages come from image files read with javax.imageio. Each file is the front side of one sheet,
 * taken as a 300 dpi scan; the back side of a sheet is a white page of the same size. Simplex
 * feeds fronts only; Duplex and BlankSkip feed front and back (dropping blank pages is the
 * driver's job). Pixels follow the window: Color = 3 channels RGB, Gray = 1 channel,
 * Binary = 1 channel of 0/255; Resolution scales from 300 dpi. Size is left to the driver.
 * SET WINDOW starts a job and puts the whole stack back into the feeder.
 *
 * Two faces: exec(cdb, dataOut, readLength) for tests, and bulkOut/bulkIn for USB transports
 * (command OUT 12 bytes, then data OUT or IN, then status IN 4 bytes as int32 BE). Plain Java
 * (no Android classes), usable in a test JVM or a standalone one.
 */
package jp.co.garmevia.cotm.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

public class StandInScanner {
    /** ErrorCode values of the contract (sdk.ErrorCode). */
    public static final int SUCCESS = 0;
    public static final int SOFTERROR = -1;
    public static final int NOPAPER = -6;
    public static final int NOTREADY = -8;
    public static final int HARDERROR = -11;

    public static final int OP_TEST_UNIT_READY = 0x00;
    public static final int OP_REQUEST_SENSE = 0x03;
    public static final int OP_INQUIRY = 0x12;
    public static final int OP_START_PAGE = 0x1B;
    public static final int OP_SET_WINDOW = 0x24;
    public static final int OP_PAGE_INFO = 0x25;
    public static final int OP_READ = 0x28;

    public static final int CDB_LENGTH = 12;
    public static final int STATUS_LENGTH = 4;
    public static final int INQUIRY_LENGTH = 64;
    public static final int PAGE_INFO_LENGTH = 12;
    public static final int SENSE_LENGTH = 4;

    public static final String DEFAULT_PRODUCT_NAME = "StandInScanner";
    public static final int DEFAULT_PRODUCT_ID = 0x1F01;

    /** The answer of one command: its status (ErrorCode) and the data it sends back. */
    public static final class Result {
        public final int status;
        public final byte[] data;

        Result(int status, byte[] data) {
            this.status = status;
            this.data = data != null ? data : new byte[0];
        }
    }

    private final String mProductName;
    private final int mProductId;
    private final List<File> mSheets;

    // window
    private String mMode = "Color";
    private String mSize = "Auto";
    private String mSide = "Simplex";
    private int mDpi = 300;

    // feeder and the fed page
    private int mNextSheet;
    private boolean mBackPending;
    private byte[] mPage;
    private int mPageWidth;
    private int mPageHeight;
    private int mPageChannels;
    private int mReadPos;
    private int mLastError = SUCCESS;

    // bulk phases
    private enum Phase { COMMAND, DATA_OUT, DATA_IN, STATUS }

    private Phase mPhase = Phase.COMMAND;
    private byte[] mCdb;
    private int mExpectedOut;
    private ByteArrayOutputStream mDataOut;
    private byte[] mDataIn;
    private int mDataInPos;
    private int mStatus;

    /** A folder (its image files, sorted by name) or a single image file. */
    public StandInScanner(File folderOrFile) {
        this(DEFAULT_PRODUCT_NAME, DEFAULT_PRODUCT_ID, listImages(folderOrFile));
    }

    public StandInScanner(List<File> files) {
        this(DEFAULT_PRODUCT_NAME, DEFAULT_PRODUCT_ID, files);
    }

    public StandInScanner(String productName, int productId, List<File> files) {
        mProductName = productName;
        mProductId = productId;
        mSheets = new ArrayList<File>(files);
    }

    /** The image files of a folder that javax.imageio can read, sorted by name. */
    public static List<File> listImages(File folderOrFile) {
        List<File> result = new ArrayList<File>();
        if (folderOrFile.isFile()) {
            result.add(folderOrFile);
            return result;
        }
        List<String> suffixes = Arrays.asList(ImageIO.getReaderFileSuffixes());
        File[] files = folderOrFile.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                int dot = name.lastIndexOf('.');
                if (f.isFile() && dot > 0
                        && suffixes.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                    result.add(f);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    public String getProductName() {
        return mProductName;
    }

    public int getProductId() {
        return mProductId;
    }

    /** Puts the whole stack back into the feeder (SET WINDOW does this too). */
    public synchronized void reload() {
        mNextSheet = 0;
        mBackPending = false;
        mPage = null;
    }

    // ------------------------------------------------------------------ exec face

    /**
     * Runs one command. dataOut is the data a write command sends (else null); readLength is how
     * many bytes a read command asks for (0 = the command's own length; the CDB's bytes 6..9
     * are used when readLength is 0).
     */
    public synchronized Result exec(byte[] cdb, byte[] dataOut, int readLength) {
        int op = cdb[0] & 0xff;
        if (readLength <= 0) {
            readLength = cdbLength(cdb);
        }
        Result result;
        switch (op) {
            case OP_TEST_UNIT_READY:
                result = new Result(SUCCESS, null);
                break;
            case OP_INQUIRY: {
                byte[] d = new byte[readLength > 0 ? readLength : INQUIRY_LENGTH];
                byte[] name = mProductName.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(name, 0, d, 0, Math.min(name.length, d.length - 1));
                result = new Result(SUCCESS, d);
                break;
            }
            case OP_SET_WINDOW:
                result = new Result(setWindow(dataOut == null ? ""
                        : new String(dataOut, StandardCharsets.US_ASCII)), null);
                break;
            case OP_START_PAGE:
                result = new Result(startPage(), null);
                break;
            case OP_PAGE_INFO:
                if (mPage == null) {
                    result = new Result(NOTREADY, null);
                } else {
                    result = new Result(SUCCESS, ByteBuffer.allocate(PAGE_INFO_LENGTH)
                            .putInt(mPageWidth).putInt(mPageHeight).putInt(mPageChannels).array());
                }
                break;
            case OP_READ:
                if (mPage == null) {
                    result = new Result(NOTREADY, null);
                } else {
                    int n = Math.max(0, Math.min(readLength, mPage.length - mReadPos));
                    byte[] d = Arrays.copyOfRange(mPage, mReadPos, mReadPos + n);
                    mReadPos += n;
                    result = new Result(SUCCESS, d);
                }
                break;
            case OP_REQUEST_SENSE: {
                byte[] d = ByteBuffer.allocate(SENSE_LENGTH).putInt(mLastError).array();
                mLastError = SUCCESS;
                return new Result(SUCCESS, d);
            }
            default:
                result = new Result(SOFTERROR, null);
                break;
        }
        mLastError = result.status;
        return result;
    }

    private static int cdbLength(byte[] cdb) {
        if (cdb.length < 10) {
            return 0;
        }
        return ByteBuffer.wrap(cdb, 6, 4).getInt();
    }

    private int setWindow(String window) {
        String mode = mMode, size = mSize, side = mSide;
        int dpi = mDpi;
        for (String item : window.split(";")) {
            if (item.isEmpty()) {
                continue;
            }
            int eq = item.indexOf('=');
            if (eq < 0) {
                return SOFTERROR;
            }
            String key = item.substring(0, eq), value = item.substring(eq + 1);
            if (key.equals("Mode") && Arrays.asList("Color", "Gray", "Binary").contains(value)) {
                mode = value;
            } else if (key.equals("Size") && Arrays.asList("Auto", "LETTER", "A4", "Adjust").contains(value)) {
                size = value;
            } else if (key.equals("Side") && Arrays.asList("Simplex", "Duplex", "BlankSkip").contains(value)) {
                side = value;
            } else if (key.equals("Resolution") && value.matches("[1-9][0-9]{1,3}dpi")) {
                dpi = Integer.parseInt(value.substring(0, value.length() - 3));
            } else {
                return SOFTERROR;
            }
        }
        mMode = mode;
        mSize = size;
        mSide = side;
        mDpi = dpi;
        reload();
        return SUCCESS;
    }

    private int startPage() {
        int channels = mMode.equals("Color") ? 3 : 1;
        if (mBackPending) {
            // back side of the sheet: white, same size as its front
            mBackPending = false;
            mPage = new byte[mPageWidth * mPageHeight * channels];
            Arrays.fill(mPage, (byte) 255);
            mPageChannels = channels;
            mReadPos = 0;
            return SUCCESS;
        }
        if (mNextSheet >= mSheets.size()) {
            mPage = null;
            return NOPAPER;
        }
        try {
            render(mSheets.get(mNextSheet++), channels);
        } catch (IOException e) {
            mPage = null;
            return HARDERROR;
        }
        mBackPending = !mSide.equals("Simplex");
        return SUCCESS;
    }

    /** Scales the 300 dpi source to the window's resolution and converts it to the mode. */
    private void render(File file, int channels) throws IOException {
        BufferedImage src = ImageIO.read(file);
        if (src == null) {
            throw new IOException("not an image: " + file);
        }
        int w = Math.max(1, Math.round(src.getWidth() * mDpi / 300f));
        int h = Math.max(1, Math.round(src.getHeight() * mDpi / 300f));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();

        byte[] page = new byte[w * h * channels];
        int[] row = new int[w];
        int i = 0;
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int r = (row[x] >> 16) & 0xff, gr = (row[x] >> 8) & 0xff, b = row[x] & 0xff;
                if (channels == 3) {
                    page[i++] = (byte) r;
                    page[i++] = (byte) gr;
                    page[i++] = (byte) b;
                } else {
                    int luma = (r * 299 + gr * 587 + b * 114) / 1000;
                    if (mMode.equals("Binary")) {
                        luma = luma < 128 ? 0 : 255;
                    }
                    page[i++] = (byte) luma;
                }
            }
        }
        mPage = page;
        mPageWidth = w;
        mPageHeight = h;
        mPageChannels = channels;
        mReadPos = 0;
    }

    // ------------------------------------------------------------------ bulk face

    /** Bulk OUT: a 12-byte command, or data of a write command. Returns len, or -1 if refused. */
    public synchronized int bulkOut(byte[] buf, int len) {
        if (mPhase == Phase.DATA_OUT) {
            int n = mExpectedOut >= 0 ? Math.min(len, mExpectedOut - mDataOut.size()) : len;
            mDataOut.write(buf, 0, n);
            if (mExpectedOut >= 0 && mDataOut.size() >= mExpectedOut) {
                finishDataOut();
            }
            return len;
        }
        // a command; in any other phase the host has given up the last one
        if (len != CDB_LENGTH) {
            mPhase = Phase.COMMAND;
            return -1;
        }
        mCdb = Arrays.copyOf(buf, CDB_LENGTH);
        int op = mCdb[0] & 0xff;
        int n = cdbLength(mCdb);
        if (op == OP_SET_WINDOW) {
            // length from CDB bytes 6..9; without it the data ends when the status is asked for
            mExpectedOut = n > 0 ? n : -1;
            mDataOut = new ByteArrayOutputStream();
            mPhase = Phase.DATA_OUT;
        } else if (op == OP_INQUIRY || op == OP_PAGE_INFO || op == OP_READ || op == OP_REQUEST_SENSE) {
            int length = n > 0 ? n : op == OP_INQUIRY ? INQUIRY_LENGTH
                    : op == OP_PAGE_INFO ? PAGE_INFO_LENGTH : op == OP_REQUEST_SENSE ? SENSE_LENGTH : 0;
            Result r = exec(mCdb, null, length);
            // the data phase always carries exactly the asked length (zero padded)
            mDataIn = Arrays.copyOf(r.data, length);
            mDataInPos = 0;
            mStatus = r.status;
            mPhase = length > 0 ? Phase.DATA_IN : Phase.STATUS;
        } else {
            mStatus = exec(mCdb, null, 0).status;
            mPhase = Phase.STATUS;
        }
        return len;
    }

    /** Bulk IN: data of a read command, then the 4-byte status. Returns the byte count, or -1. */
    public synchronized int bulkIn(byte[] buf, int len) {
        if (mPhase == Phase.DATA_OUT) {
            finishDataOut();
        }
        if (mPhase == Phase.DATA_IN) {
            int n = Math.min(len, mDataIn.length - mDataInPos);
            System.arraycopy(mDataIn, mDataInPos, buf, 0, n);
            mDataInPos += n;
            if (mDataInPos >= mDataIn.length) {
                mPhase = Phase.STATUS;
            }
            return n;
        }
        if (mPhase == Phase.STATUS && len >= STATUS_LENGTH) {
            ByteBuffer.wrap(buf, 0, STATUS_LENGTH).putInt(mStatus);
            mPhase = Phase.COMMAND;
            return STATUS_LENGTH;
        }
        return -1;
    }

    private void finishDataOut() {
        mStatus = exec(mCdb, mDataOut.toByteArray(), 0).status;
        mDataOut = null;
        mPhase = Phase.STATUS;
    }

    /** Standalone use: java StandInScanner FOLDER [WINDOW] feeds every page and prints its size. */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: StandInScanner FOLDER|FILE [Mode=..;Size=..;Resolution=..;Side=..]");
            System.exit(2);
        }
        StandInScanner scanner = new StandInScanner(new File(args[0]));
        byte[] window = (args.length > 1 ? args[1] : "").getBytes(StandardCharsets.US_ASCII);
        int status = scanner.exec(cdb(OP_SET_WINDOW, window.length), window, 0).status;
        for (int page = 1; status == SUCCESS; page++) {
            status = scanner.exec(cdb(OP_START_PAGE, 0), null, 0).status;
            if (status == SUCCESS) {
                ByteBuffer info = ByteBuffer.wrap(scanner.exec(cdb(OP_PAGE_INFO, PAGE_INFO_LENGTH), null, 0).data);
                System.out.println("page " + page + ": " + info.getInt() + "x" + info.getInt() + "x" + info.getInt());
            }
        }
        System.out.println("status " + status);
    }

    /** A CDB with the opcode in byte 0 and a transfer length in bytes 6..9. */
    public static byte[] cdb(int op, int length) {
        byte[] cdb = new byte[CDB_LENGTH];
        cdb[0] = (byte) op;
        ByteBuffer.wrap(cdb, 6, 4).putInt(length);
        return cdb;
    }
}
