package jp.co.garmevia.cotm.driver;

import android.content.Context;
import android.os.Bundle;

import java.nio.ByteBuffer;

import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.Log;

/**
 * ファイルから画像を読み込むスキャナー(インポート/ダミースキャナー)の NativeDriver拡張クラス.
 *
 * FileIOのデバイスはNativeDriver.onProbe()がネイティブドライバに直接プローブし、ページも
 * ネイティブドライバがファイルから読み込みます。このリスナはデバイスIDが"FileIO:"で始まる
 * スキャナーのロードを引き受けるだけで、通信は行いません。
 * 有効/無効はNativeDriver.setSpecialState()のENABLE_FILEIOで切り替わります(既定は無効)。
 */
public class FileIOExecListener implements NativeDriver.ExecListener {
    private static final String TAG = "FileIOExecListener";

    /** Device id prefix of the FileIO devices, "FileIO:<folder>"; "FileIO:" alone is the dummy scanner. */
    public static final String DEVICE_ID_PREFIX = "FileIO:";

    private boolean mLoaded = false;

    /**
     * コンストラクタ
     */
    public FileIOExecListener() {
    }

    @Override
    public void onInit(Context context) {
    }

    @Override
    public void onSetState(Bundle extras) {
    }

    /**
     * @return 常に空文字列。FileIOのデバイスはNativeDriver.onProbe()が追加します。
     */
    @Override
    public String onProbe() {
        return "";
    }

    @Override
    public int onLoad(String product, String id) {
        if (id == null || !ScannerInfo.createScannerInfo(id).getDeviceId().startsWith(DEVICE_ID_PREFIX)) {
            return ErrorCode.NODEVICE.intValue();
        }
        Log.d(TAG, "onLoad() product:" + product + " id:" + id);
        mLoaded = true;
        return ErrorCode.SUCCESS.intValue();
    }

    @Override
    public int onUnload() {
        mLoaded = false;
        return ErrorCode.SUCCESS.intValue();
    }

    /**
     * There is no wire to a FileIO device: a command without data has nothing to do.
     */
    @Override
    public int onExecNone(ByteBuffer setup) {
        return mLoaded ? ErrorCode.SUCCESS.intValue() : ErrorCode.NODEVICE.intValue();
    }

    /**
     * There is no wire to a FileIO device, so no data can come from it; the native driver reads the
     * pages from the files itself.
     */
    @Override
    public int onExecRead(ByteBuffer setup, ByteBuffer data) {
        return ErrorCode.NODEVICE.intValue();
    }

    /**
     * There is no wire to a FileIO device: the data is dropped.
     */
    @Override
    public int onExecWrite(ByteBuffer setup, ByteBuffer data) {
        return mLoaded ? ErrorCode.SUCCESS.intValue() : ErrorCode.NODEVICE.intValue();
    }
}
