/*
 * Runs command, read and write exchanges with a scanner through primitives that subclasses
 * provide: a control transfer, a bulk transfer carrying a setup block with optional data, and the
 * last error and response. Each exec method performs its setup and data phase, then returns
 * getLastResponse as its result. A TransferException from any phase triggers clearFeature, which
 * checks the IN endpoint for a halt and, if one is set, sends a reset command and clears halts on
 * both endpoints; the call then returns NODEVICE. Reads are split into packet-sized bulk
 * transfers, so the packet size given at construction bounds each one.
 */
package jp.co.garmevia.cotm.driver;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.util.Log;

/**
 * スキャナーとのコマンド・データ送受信を行う抽象クラスです。
 * 実際の転送処理はサブクラスで実装します。
 */
public abstract class NetworkDriver {
    private static final String TAG = "NetworkDriver";
    /**
     * Passed unchanged to every transfer; its meaning is up to the subclass.
     */
    private static final int TIMEOUT = 0;

    private int mPacketSize;

    /**
     * Must be positive: rcvData steps through the read by this amount, so zero would never finish
     * the loop.
     */
    public NetworkDriver(int packetSize) {
        mPacketSize = packetSize;
    }

    protected abstract int controlTransfer(int requestType, int request, int value, int index, byte[] data, int length,
                                           int timeout);

    protected abstract int bulkTransfer(boolean input, byte[] setup, int setupLength, byte[] data, int dataLength,
                                        int timeout);

    protected abstract byte[] getLastError();

    protected abstract int getLastResponse();

    protected int execNone(ByteBuffer setup) {
        int result;

        try {
            // SETUPフェーズ
            sndCommand(setup, TIMEOUT);

            // レスポンスの取得
            result = rcvResponse(TIMEOUT);
        } catch (TransferException e) {
            clearFeature();

            // NODEVICE is returned whether or not clearFeature found a stall to clear.
            result = ErrorCode.NODEVICE.intValue();
        }

        return result;
    }

    protected int execRead(ByteBuffer setup, ByteBuffer data) {
        int result;

        try {
            // SETUPフェーズ
            if (setup.get(0) == 0x03) {
                byte[] err = getLastError();

                if (err[0] != 0) {
                    data.put(err);
                    return 0;
                }
            }

            rcvData(setup, data, TIMEOUT);
            // レスポンスの取得
            result = rcvResponse(TIMEOUT);
        } catch (TransferException e) {
            clearFeature();

            result = ErrorCode.NODEVICE.intValue();
        }

        return result;
    }

    protected int execWrite(ByteBuffer setup, ByteBuffer data) {
        int result;
        try {
            // SETUPフェーズ
            sndData(setup, data, TIMEOUT);

            // レスポンスの取得
            result = rcvResponse(TIMEOUT);
        } catch (TransferException e) {
            clearFeature();

            result = ErrorCode.NODEVICE.intValue();
        }

        return result;
    }

    protected void sndCommand(ByteBuffer data, int timeout) throws TransferException {
        // A relative get of capacity bytes, so the buffer must sit at position 0 with its limit at
        // capacity; otherwise BufferUnderflowException escapes the exec methods, which catch only
        // TransferException.
        byte[] buffer = new byte[data.capacity()];

        data.get(buffer, 0, data.capacity());
        // 送信
        int ret = bulkTransfer(false, buffer, buffer.length, null, 0, timeout);

        // Only a negative return counts as failure; zero or any positive count is accepted.
        if (ret < 0) {
            Log.d(TAG, "rcvCommand() stall");
            throw new TransferException();
        }
    }

    protected void sndData(ByteBuffer setup, ByteBuffer data, int timeout) throws TransferException {
        byte[] setupBuffer = new byte[setup.capacity()];

        setup.get(setupBuffer, 0, setup.capacity());

        // The data buffer has the same position and limit requirement as setup.
        byte[] dataBuffer = new byte[data.capacity()];

        data.get(dataBuffer, 0, data.capacity());
        // 送信
        int ret = bulkTransfer(false, setupBuffer, setupBuffer.length, dataBuffer, dataBuffer.length, timeout);

        if (ret < 0) {
            Log.d(TAG, "sndData() stall");
            throw new TransferException();
        }
    }

    protected void rcvData(ByteBuffer setup, ByteBuffer data, int timeout) throws TransferException {
        // Unlike sndCommand, only the bytes remaining from setup's current position are sent.
        byte[] buffer = new byte[setup.remaining()];

        setup.get(buffer);

        // data is rewound to position 0 below, so it is always filled from its start, up to its
        // full capacity.
        int readsize = data.capacity();
        Log.d(TAG, String.format("readsize:%d", readsize));
        ((Buffer) data).position(0);

        byte[] chunk = new byte[mPacketSize];
        // With a capacity of 10000 and a packet size of 4096, three transfers ask for 4096, 4096
        // and 1808 bytes.
        for (int i = 0; i < readsize; i += mPacketSize) {

            int sendSize = Math.min(mPacketSize, readsize - i);
            Log.d(TAG, String.format("SEND_SIZE:%d", sendSize));
            // Every chunk transfer resends the whole setup block.
            int ret = bulkTransfer(true, buffer, buffer.length, chunk, sendSize, timeout);

            Log.d(TAG, String.format("RET_SIZE:%d", ret));
            if (ret < 0) {
                throw new TransferException();
            }

            data.put(chunk, 0, ret);

            // A nonzero response after any chunk stops the read; bytes already stored stay in
            // data.
            if (getLastResponse() != 0) {
                // 途中で終了した場合
                throw new TransferException();
            }
        }
    }

    protected int rcvResponse(int timeout) throws TransferException {
        // The result is whatever the subclass recorded last; the timeout is not used.
        return getLastResponse();
    }

    /**
     * Returns true only when a halt was found and the reset attempted; the exec methods ignore the
     * result.
     */
    protected boolean clearFeature() {
        // Function Reset if the IN endpoint is stalled.
        if (isStall(0x81)) {
            // Function Resetの開始
            byte[] header = new byte[]{0, 0, 0, 0, 0, 0};
            ByteBuffer bb = ByteBuffer.wrap(header);

            try {
                // A failed reset command is ignored so both halts are still cleared.
                sndCommand(bb, TIMEOUT);
            } catch (TransferException e) {
                // 何もしない
            }

            // In USB endpoint addresses bit 7 marks direction, so 0x81 is IN endpoint 1 and 0x02
            // is OUT endpoint 2.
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

        // In the endpoint GET_STATUS reply, bit 0 of the first byte is the halt flag; the
        // transfer's return value is not checked, so a failed request leaves zeros and reads as
        // not stalled.
        if (data[0] == 1) {
            return true;
        } else {
            return false;
        }
    }

    protected void clearFeature(int endPoint) {
        // CLEAR_FEATURE(ENDPOINT_HALT) (標準リクエスト、エンドポイント宛て)
        controlTransfer(0x02, 0x01, 0x00, endPoint, null, 0, TIMEOUT);
    }

    /**
     * Carries no message or cause; it only signals to the exec methods that a phase failed.
     */
    protected class TransferException extends Exception {
        private static final long serialVersionUID = -979936973743657562L;
    }
}
