package jp.co.garmevia.cotm.driver;

import android.content.Context;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.util.Log;

/**
 * 複数のExecListenerを束ねて、NativeDriverからは一つのExecListenerとして見せるクラス.
 *
 * onInit/onSetStateは全てのリスナに、onProbeは有効なリスナに配ります。onLoadは接続機器を持つ
 * リスナに渡し、そのリスナをロード中のリスナとして覚えます。onUnload/onExec*はロード中のリスナ
 * に渡します。
 */
public class MetaExecListener implements NativeDriver.ExecListener {
    private static final String TAG = "MetaExecListener";

    /** Registration order. */
    private final List<NativeDriver.ExecListener> mListeners = new ArrayList<NativeDriver.ExecListener>();
    /** Enabled state by class name. */
    private final Map<String, Boolean> mEnabled = new HashMap<String, Boolean>();
    /** The entries each listener returned from its last onProbe. */
    private final Map<NativeDriver.ExecListener, List<String>> mLastProbe =
            new HashMap<NativeDriver.ExecListener, List<String>>();
    /** The listener that loaded the current device, or null. */
    private NativeDriver.ExecListener mLoaded = null;

    /**
     * コンストラクタ
     */
    public MetaExecListener() {
    }

    /**
     * リスナを登録します。FileIO(インポート/ダミースキャナー)は開発用なので、ENABLE_FILEIOで
     * 有効にされるまで無効です。それ以外のリスナは登録した時点で有効です。
     *
     * @param listener 登録するリスナ
     */
    public void add(NativeDriver.ExecListener listener) {
        mListeners.add(listener);
        mEnabled.put(listener.getClass().getName(), !(listener instanceof FileIOExecListener));
    }

    /**
     * @param className リスナのクラス名 (Class.getName())
     * @param enabled   trueで有効
     */
    public void setEnabled(String className, boolean enabled) {
        Log.d(TAG, "setEnabled() " + className + " " + enabled);
        mEnabled.put(className, enabled);
    }

    /**
     * @param className リスナのクラス名 (Class.getName())
     * @return 有効ならtrue。登録されていないクラスはfalse。
     */
    public boolean isEnabled(String className) {
        Boolean enabled = mEnabled.get(className);
        return enabled != null && enabled;
    }

    private boolean isEnabled(NativeDriver.ExecListener listener) {
        return isEnabled(listener.getClass().getName());
    }

    @Override
    public void onInit(Context context) {
        for (NativeDriver.ExecListener listener : mListeners) {
            // One transport that fails to start must not keep the others from starting.
            try {
                listener.onInit(context);
            } catch (RuntimeException e) {
                Log.w(TAG, "onInit() " + listener.getClass().getName() + " " + e);
            }
        }
    }

    @Override
    public void onSetState(Bundle extras) {
        for (NativeDriver.ExecListener listener : mListeners) {
            try {
                listener.onSetState(extras);
            } catch (RuntimeException e) {
                Log.w(TAG, "onSetState() " + listener.getClass().getName() + " " + e);
            }
        }
    }

    /**
     * @return 有効なリスナの結果をつないだ文字列。各エントリは";"で終わります。
     */
    @Override
    public String onProbe() {
        StringBuilder builder = new StringBuilder();

        for (NativeDriver.ExecListener listener : mListeners) {
            List<String> entries = new ArrayList<String>();
            if (isEnabled(listener)) {
                String result = null;
                try {
                    result = listener.onProbe();
                } catch (RuntimeException e) {
                    Log.w(TAG, "onProbe() " + listener.getClass().getName() + " " + e);
                }
                if (result != null) {
                    for (String entry : result.split(";")) {
                        if (entry.length() > 0) {
                            entries.add(entry);
                            builder.append(entry);
                            builder.append(";");
                        }
                    }
                }
            }
            // A disabled listener lists nothing, so no load is routed to it by its old result.
            mLastProbe.put(listener, entries);
        }

        return builder.toString();
    }

    /**
     * 接続機器のユニーク名を前回のonProbeで返したリスナにロードを依頼します。どのリスナも返して
     * いない名前(FileIO、プローブ前のロード)は、有効なリスナに登録の逆順で尋ね、NODEVICE以外を
     * 返したリスナの結果を返します。
     *
     * @param product 製品名
     * @param id      接続機器のユニーク名(ScannerInfoのスキャナーID)
     * @return エラーコード
     */
    @Override
    public int onLoad(String product, String id) {
        Log.d(TAG, "onLoad() product:" + product + " id:" + id);
        mLoaded = null;

        for (NativeDriver.ExecListener listener : mListeners) {
            List<String> entries = mLastProbe.get(listener);
            if (isEnabled(listener) && entries != null && entries.contains(id)) {
                int result = load(listener, product, id);
                if (ErrorCode.isSuccess(result)) {
                    mLoaded = listener;
                }
                return result;
            }
        }

        // Asked from the last registered listener back: USB and FileIO answer at once from the
        // device id, while the network listener searches the LAN before it can say NODEVICE.
        List<NativeDriver.ExecListener> reversed = new ArrayList<NativeDriver.ExecListener>(mListeners);
        Collections.reverse(reversed);
        for (NativeDriver.ExecListener listener : reversed) {
            if (!isEnabled(listener)) {
                continue;
            }
            int result = load(listener, product, id);
            if (result != ErrorCode.NODEVICE.intValue()) {
                if (ErrorCode.isSuccess(result)) {
                    mLoaded = listener;
                }
                return result;
            }
        }

        Log.w(TAG, "onLoad() no listener has " + id);
        return ErrorCode.NODEVICE.intValue();
    }

    /**
     * This runs inside a call from the native driver, so an exception must not escape to it.
     */
    private int load(NativeDriver.ExecListener listener, String product, String id) {
        try {
            return listener.onLoad(product, id);
        } catch (RuntimeException e) {
            Log.w(TAG, "onLoad() " + listener.getClass().getName() + " " + e);
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    @Override
    public int onUnload() {
        if (mLoaded == null) {
            return ErrorCode.NODEVICE.intValue();
        }
        NativeDriver.ExecListener loaded = mLoaded;
        mLoaded = null;
        try {
            return loaded.onUnload();
        } catch (RuntimeException e) {
            Log.w(TAG, "onUnload() " + e);
            return ErrorCode.SOFTERROR.intValue();
        }
    }

    @Override
    public int onExecNone(ByteBuffer setup) {
        if (mLoaded == null) {
            return ErrorCode.NODEVICE.intValue();
        }
        try {
            return mLoaded.onExecNone(setup);
        } catch (RuntimeException e) {
            // For example a transport whose connection has gone away.
            Log.w(TAG, "onExecNone() " + e);
            return ErrorCode.NODEVICE.intValue();
        }
    }

    @Override
    public int onExecRead(ByteBuffer setup, ByteBuffer data) {
        if (mLoaded == null) {
            return ErrorCode.NODEVICE.intValue();
        }
        try {
            return mLoaded.onExecRead(setup, data);
        } catch (RuntimeException e) {
            // For example a transport whose connection has gone away.
            Log.w(TAG, "onExecRead() " + e);
            return ErrorCode.NODEVICE.intValue();
        }
    }

    @Override
    public int onExecWrite(ByteBuffer setup, ByteBuffer data) {
        if (mLoaded == null) {
            return ErrorCode.NODEVICE.intValue();
        }
        try {
            return mLoaded.onExecWrite(setup, data);
        } catch (RuntimeException e) {
            // For example a transport whose connection has gone away.
            Log.w(TAG, "onExecWrite() " + e);
            return ErrorCode.NODEVICE.intValue();
        }
    }
}
