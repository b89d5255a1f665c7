package jp.co.garmevia.cotm.driver;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.util.Log;

/**
 * USBバルク転送でスキャナーとのコマンド・データ送受信を行う抽象クラスです。
 * 実際の転送処理はサブクラスで実装します。
 *
 * One command has three phases: a bulk OUT of the 12-byte CDB (command phase), a bulk OUT or
 * bulk IN of the data in chunks of at most packetSize bytes (data phase), and a bulk IN of 4
 * bytes holding the ErrorCode as a big-endian int (status phase).
 */
public abstract class UsbDriver {
    private static final String TAG = "UsbDriver";
    /**
     * This value is passed to every transfer; what 0 means is up to the subclass implementation.
     */
    private static final int TIMEOUT = 0;

    private static final int STATUS_LENGTH = 4;

    /** REQUEST SENSE opcode; answered here without a transfer after a failed transfer. */
    private static final byte REQUEST_SENSE = 0x03;

    /**
     * Chunk size of the data phase; it must be positive, or the transfer loops never advance.
     */
    private int mPacketSize;

    /**
     * The transport's last error, big-endian: NODEVICE after a failed transfer, zero again after
     * the next completed status phase. A device error status is left to the device's own sense.
     */
    private byte[] mLastError = new byte[STATUS_LENGTH];

    public UsbDriver(int packetSize) {
        mPacketSize = packetSize;
    }

    protected abstract int bulkTransfer(boolean isBulkIn, byte[] buffer, int length, int timeout);

    protected abstract int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                           int length, int timeout);

    protected int execNone(ByteBuffer setup) {
        int result;

        try {
            // SETUPフェーズ
            sndCommand(setup, TIMEOUT);

            // レスポンスの取得
            result = rcvResponse(TIMEOUT);
        } catch (TransferException e) {
            // Any transfer failure tries to reset stalled endpoints and is reported as NODEVICE
            // instead of a device response.
            result = transferFailed();
        }

        return result;
    }

    protected int execRead(ByteBuffer setup, ByteBuffer data) {
        int result;

        try {
            // REQUEST SENSE after a failed command is answered here, like NetworkDriver does.
            if (setup.get(0) == REQUEST_SENSE) {
                byte[] err = mLastError;

                if (err[0] != 0 && data.capacity() >= err.length) {
                    ((Buffer) data).position(0);
                    data.put(err);
                    return 0;
                }
            }

            // SETUPフェーズ
            sndCommand(setup, TIMEOUT);
            // データフェーズ
            rcvData(data, TIMEOUT);
            // レスポンスの取得
            result = rcvResponse(TIMEOUT);
        } catch (TransferException e) {
            result = transferFailed();
        }

        return result;
    }

    protected int execWrite(ByteBuffer setup, ByteBuffer data) {
        int result;

        try {
            // SETUPフェーズ
            sndCommand(setup, TIMEOUT);
            // データフェーズ
            sndData(data, TIMEOUT);
            // レスポンスの取得
            result = rcvResponse(TIMEOUT);
        } catch (TransferException e) {
            result = transferFailed();
        }

        return result;
    }

    private int transferFailed() {
        clearFeature();

        int result = ErrorCode.NODEVICE.intValue();
        mLastError = ByteBuffer.allocate(STATUS_LENGTH).putInt(result).array();

        return result;
    }

    protected void sndCommand(ByteBuffer setup, int timeout) throws TransferException {
        // The whole buffer is sent from index 0, whatever its position.
        byte[] buffer = new byte[setup.capacity()];

        ByteBuffer src = setup.duplicate();
        ((Buffer) src).clear();
        src.get(buffer);
        // 送信
        int ret = bulkTransfer(false, buffer, buffer.length, timeout);

        if (ret != buffer.length) {
            Log.d(TAG, "sndCommand() stall");
            throw new TransferException();
        }
    }

    protected void sndData(ByteBuffer data, int timeout) throws TransferException {
        int size = data.capacity();
        ByteBuffer src = data.duplicate();
        ((Buffer) src).clear();

        byte[] chunk = new byte[mPacketSize];
        // Example: size 1000 with packet size 512 sends 512, then 488 bytes.
        for (int i = 0; i < size; i += mPacketSize) {
            int sendSize = Math.min(mPacketSize, size - i);
            src.get(chunk, 0, sendSize);
            // 送信
            int ret = bulkTransfer(false, chunk, sendSize, timeout);

            if (ret != sendSize) {
                Log.d(TAG, "sndData() stall");
                throw new TransferException();
            }
        }
    }

    protected void rcvData(ByteBuffer data, int timeout) throws TransferException {
        int readsize = data.capacity();
        Log.d(TAG, String.format("readsize:%d", readsize));
        ((Buffer) data).position(0);

        byte[] chunk = new byte[mPacketSize];
        // Chunks of at most packetSize; a short transfer asks for the rest in the next one.
        for (int i = 0; i < readsize; ) {
            int rcvSize = Math.min(mPacketSize, readsize - i);
            int ret = bulkTransfer(true, chunk, rcvSize, timeout);

            if (ret <= 0 || ret > rcvSize) {
                Log.d(TAG, String.format("rcvData() RET_SIZE:%d", ret));
                throw new TransferException();
            }

            data.put(chunk, 0, ret);
            i += ret;
        }
    }

    protected int rcvResponse(int timeout) throws TransferException {
        byte[] status = new byte[STATUS_LENGTH];

        int ret = bulkTransfer(true, status, status.length, timeout);

        if (ret != STATUS_LENGTH) {
            Log.d(TAG, "rcvResponse() stall");
            throw new TransferException();
        }

        mLastError = new byte[STATUS_LENGTH];

        return ByteBuffer.wrap(status).getInt();
    }

    protected boolean clearFeature() {
        // Both halts are cleared when the IN endpoint is stalled. The method returns true only
        // when the IN endpoint was stalled; a stall on the OUT endpoint alone is not checked.
        if (isStall(0x81)) {
            clearFeature(0x81);
            clearFeature(0x02);

            return true;
        }

        return false;
    }

    protected boolean isStall(int endPoint) {
        byte[] data = new byte[]{0, 0,};

        // GET_STATUS (標準リクエスト、エンドポイント宛て)
        controlTransfer(0x82, 0x00, 0, endPoint, data, 2, TIMEOUT);

        // Only a status of exactly 1 counts as stalled. The controlTransfer result is ignored, so
        // a failed request leaves data at zero and reports no stall.
        return data[0] == 1;
    }

    protected void clearFeature(int endPoint) {
        // CLEAR_FEATURE(ENDPOINT_HALT) (標準リクエスト、エンドポイント宛て)
        controlTransfer(0x02, 0x01, 0x00, endPoint, null, 0, TIMEOUT);
    }

    protected class TransferException extends Exception {
        private static final long serialVersionUID = 4467209925036913271L;
    }
}
