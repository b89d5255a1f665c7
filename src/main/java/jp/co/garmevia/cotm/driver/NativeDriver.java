/*
 * Java side of a native scanner driver: it loads the native libraries, declares the native entry
 * points, and routes init, setState and the public on* methods to a MetaExecListener built from
 * per-transport listeners in the constructor. setSpecialState copies Intent extras into a static
 * Bundle and from it switches the FileIO listener, the dummy-scanner flag and the log level.
 * createWithFileIO(Context) stores the preferences that onProbe reads, so it must run before
 * onProbe whenever FileIO is enabled. onProbe merges the listeners' probe list with a native
 * FileIO probe and returns the entries sorted, each followed by ';'.
 */
package jp.co.garmevia.cotm.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventListener;
import java.util.Set;

import jp.co.garmevia.cotm.util.Log;

/**
 * Native Scanner Driver class.
 */
public class NativeDriver {
    /**
     * Each transport listener registered in the constructor fulfils this contract; NativeDriver
     * forwards every call to the composite, which holds all of them.
     */
    public interface ExecListener extends EventListener {
        /**
         * onInitはinit()が呼び出されたタイミングに呼び出されます。
         */
        void onInit(Context context);

        /**
         * onSetStateはsetState()が呼び出されたタイミングに呼び出されます。
         */
        void onSetState(Bundle extras);

        /**
         * onProbeはonProbe()が呼び出されたタイミングに呼び出されます。
         *
         * @return ユニーク名+製品名のセミコロン区切り文字列。
         */
        String onProbe();

        /**
         * onLoadはonExecLoad()が呼び出されたタイミングに呼び出されます。
         *
         * @param searchPath 製品関連ファイルの検索パス。
         * @param uniqname   接続機器のユニークな名前。
         * @return エラーコード。
         */
        int onLoad(String searchPath, String uniqname);

        /**
         * onUnloadはonExecUnload()が呼び出されたタイミングに呼び出されます。
         *
         * @return エラーコード。
         */
        int onUnload();

        /**
         * onExecNoneはonExecNone()が呼び出されたタイミングに呼び出されます。
         *
         * @param setup SETUPフェーズの送信データ。
         * @return エラーコード。
         */
        int onExecNone(ByteBuffer setup);

        /**
         * onExecReadはonExecRead()が呼び出されたタイミングに呼び出されます。
         *
         * @param setup SETUPフェーズの送信データ。
         * @param data  受信データの格納先。
         * @return エラーコード。
         */
        int onExecRead(ByteBuffer setup, ByteBuffer data);

        /**
         * onExecWriteはonExecWrite()が呼び出されたタイミングに呼び出されます。
         *
         * @param setup SETUPフェーズの送信データ。
         * @param data  送信データ。
         * @return エラーコード。
         */
        int onExecWrite(ByteBuffer setup, ByteBuffer data);
    }

    private final MetaExecListener mListener;

    /**
     * Recomputed on every setSpecialState call, false when the key is absent; when true, onProbe
     * probes FileIO even with no saved device.
     */
    private boolean mUseDummyScanner = false;
    private SharedPreferences mPref;
    /**
     * Static, so it is shared by every instance and kept between calls; a call with a null Intent
     * or no extras reapplies the extras stored last time.
     */
    private static Bundle mExtra = new Bundle();

    static {
        // The libraries load once per class load in this order; a failure is only printed, the
        // class still loads, and any later native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("stlport_shared");
            System.loadLibrary("Driver");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public native int createWithFileIO(String target);

    public native int destroy();

    public native String probe(String target);

    public native int load(String uniqname, String searchPath);

    public native int unload();

    public native void cancel();

    public native int select(String select);

    public native int scan(String target);

    public native int read(String[] path);

    public native int rotateJpg(String src, String dst, String cmd, int angle);

    public native int createPdf(String destDir, String tmpDir, String[] path, int pageSize);

    public native int shading();

    public native int waitShadingDone();

    public native int clearShadingData();

    public native int create();

    public native int getState();

    public native int changeLogLevel(int level);

    public native String getValue(String key);

    public native boolean setValue(String keyVal);

    public native String getErrorString(int errCode);

    public NativeDriver(Resources res) {
        // Driverの呼び出しとリンクさせるための処理
        MetaExecListener stub = new MetaExecListener();

        // ＷｉＦｉ通信が可能かどうかを決定するリスナを登録します。
        stub.add(new SxUvlExecListener());

        // Import/Export可能かどうかを決定するリスナを登録します。
        stub.add(new FileIOExecListener());

        // The USB listener is registered only on API level 12 or later, so older devices never see
        // a USB transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // ＵＳＢ通信が可能かどうかを決定するリスナを登録します。
            stub.add(new UsbExecListener());
        }

        mListener = stub;
    }

    public void setSpecialState(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // Clearing first keeps keys from an earlier Intent from lingering once a new set of
            // extras arrives.
            mExtra.clear();

            mExtra.putAll(intent.getExtras());
        }

        Set<String> keys = mExtra.keySet();
        // ＷｉＦｉの設定値は読み出すのみで反映しません。
        if (keys.contains("jp.co.garmevia.cotm.sdk.ENABLE_WIFI")) {
            mExtra.getBoolean("jp.co.garmevia.cotm.sdk.ENABLE_WIFI");
        }

        // FileIO通信が可能かどうかを設定します。
        if (keys.contains("jp.co.garmevia.cotm.sdk.ENABLE_FILEIO")) {
            boolean value = mExtra.getBoolean("jp.co.garmevia.cotm.sdk.ENABLE_FILEIO");

            // Listeners are switched by class name; onProbe checks the same name to decide whether
            // to probe FileIO.
            mListener.setEnabled(FileIOExecListener.class.getName(), value);
        }

        // ダミースキャナーの通信が可能かどうかを設定します。
        mUseDummyScanner = mExtra.getBoolean("jp.co.garmevia.cotm.sdk.DUMMY_SCANNER", false);

        if (keys.contains("jp.co.garmevia.cotm.sdk.ENABLE_LOGGER")) {
            // The key is known to exist here, so the default of 3 applies only when the stored
            // value is not an int.
            Log.LogLevel level = Log.LogLevel.valueOf(mExtra.getInt("jp.co.garmevia.cotm.sdk.ENABLE_LOGGER", 3));

            Log.setCustomLogger(level);

            // The Java logger and the native driver are set to the same level, the driver through
            // its own numbering.
            changeLogLevel(level.getDriverLogLevel());
        }
    }

    public int createWithFileIO(Context context) {
        // Kept for onProbe, which reads the saved FileIO device from it.
        mPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        ProductList[] products = ProductList.values();

        StringBuilder builder = new StringBuilder();

        // Every product name is followed by ';', so names "X" and "Y" give "X;Y;", and an empty
        // product list gives "".
        for (ProductList product : products) {
            builder.append(product.getName());
            builder.append(";");
        }

        return createWithFileIO(builder.toString());
    }

    public void init(Context context) {
        mListener.onInit(context);
    }

    public void setState(Bundle extras) {
        mListener.onSetState(extras);
    }

    public String onProbe() {
        String list = mListener.onProbe();
        String value = "";

        boolean enableFileIO = mListener.isEnabled(FileIOExecListener.class.getName());
        if (enableFileIO) {
            // 保存されたFileIOデバイスを取得
            value = mPref.getString("fileio", "");

            // With the dummy flag and nothing saved, the native probe receives just "FileIO:".
            if (value.length() > 0 || mUseDummyScanner) {
                list += probe("FileIO:" + value);
            }
        }

        // split drops trailing empty strings, so a trailing ';' adds no entry, but an empty list
        // still yields one empty entry and the method then returns ";".
        String[] entries = list.split(";");

        // String.compareTo orders by UTF-16 code unit, so uppercase sorts first: "b;A;a;" becomes
        // "A;a;b;".
        Arrays.sort(entries, new Comparator<String>() {
            public int compare(String v1, String v2) {
                return v1.compareTo(v2);
            }
        });

        list = "";
        for (String entry : entries) {
            list += entry + ";";
        }

        return list;
    }

    /**
     * The listener takes searchPath first, while the native load takes uniqname first; keep the
     * order straight when calling either.
     */
    public int onExecLoad(String searchPath, String uniqname) {
        return mListener.onLoad(searchPath, uniqname);
    }

    public int onExecUnload() {
        return mListener.onUnload();
    }

    public int onExecNone(ByteBuffer setup) {
        return mListener.onExecNone(setup);
    }

    public int onExecRead(ByteBuffer setup, ByteBuffer data) {
        return mListener.onExecRead(setup, data);
    }

    public int onExecWrite(ByteBuffer setup, ByteBuffer data) {
        return mListener.onExecWrite(setup, data);
    }
}
