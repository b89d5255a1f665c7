/*
 * Runs one native scanner driver as an Android service and shares it, through an IDriverService
 * binder, among clients that each carry a lock id. Each binder call first checks and updates the
 * ownership and busy fields under the service monitor. It then hands the native work to a
 * single-thread executor, either waiting for the result (callDriver) or queueing it (execute).
 * Preload and scan return SUCCESS at once and report later through IDriverCallback methods, which
 * are posted to the main looper and filtered by lock id. A scan is a chain of driver tasks: load
 * and start, one read per task, then finishScan, which clears the busy state. The scanner list
 * merges the native probe with web API scanners that MulticastTask finds, keyed by MAC.
 */
package jp.co.garmevia.cotm.driver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.IDriverCallback;
import jp.co.garmevia.cotm.sdk.IDriverService;
import jp.co.garmevia.cotm.sdk.R;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.sdk.StateCode;
import jp.co.garmevia.cotm.util.FileEx;
import jp.co.garmevia.cotm.util.Log;

/**
 * スキャナードライバサービス.
 *
 * NativeDriverを一つ持ち、IDriverServiceでクライアント(アプリのDriverController、SDKの
 * DriverClientActivity)に提供します。
 *
 * <p>ロック: スキャナーを選択したクライアント(ロックID)が所有者になります。所有者がロック中
 * (選択、ロード、スキャンから、アンロードまたはコールバックが全て解除されるまで)、または
 * 処理中の間は、他のクライアントの選択・ロード・スキャンはNODEVICE_BECAUSE_USED_BY_ANOTHER、
 * それ以外の操作はDRIVERBUSYになります。アンロードしたクライアントは選択したスキャナーを
 * 覚えたまま所有者に残りますが、他のクライアントが選択すると所有者が替わります。
 * 選択解除で所有者はいなくなります。
 *
 * <p>状態(onStateInquired): 所有者には SELECTED、処理中は PRELOADING / SCANNING / CANCELING
 * です。他のクライアントには、所有者がロック中または処理中なら同じ状態を
 * NODEVICE_BECAUSE_USED_BY_ANOTHER と共に、そうでなければ READY を返します。
 *
 * <p>ネイティブドライバはスレッドセーフではない(cancel()を除く)ので、ネイティブの呼び出しは
 * 全て一つのスレッドで実行します。コールバックはメインスレッドから呼び出すので、同じプロセスの
 * クライアントにも、それを始めた呼び出しが戻った後に届きます。
 */
public class DriverService extends Service {
    /**
     * Also names the driver thread that the executor's thread factory creates.
     */
    private static final String TAG = "DriverService";

    /** Lock id of the calls that carry none (registerCallback, selectScanner, ...). */
    private static final int DEFAULT_LOCK_ID = 0;

    /**
     * Port of the web API of the scanners mDNS finds; without it, http's own (80). A stand-in on
     * this machine serves on a port of its own.
     */
    private static final String WEBAPI_PORT_PROPERTY = "jp.co.garmevia.cotm.webapi.port";

    /** Folder in the cache where createPdfWithRotate puts the rotated copies. */
    private static final String PDF_TEMP_FOLDER = "pdf";

    /**
     * Pairs a registered callback with the lock id it came with. Notifications and lock checks go
     * by the lock id, while removal matches by callback or binder. Several clients may share one
     * lock id.
     */
    private static class Client {
        final IDriverCallback mCallback;
        final int mLockId;

        Client(IDriverCallback callback, int lockId) {
            mCallback = callback;
            mLockId = lockId;
        }
    }

    /**
     * One callback call for one client.
     */
    private interface Notification {
        /**
         * Runs on the main thread inside sendToClients with the client's own lock id, so one
         * Notification can build a different answer for each client, as inquireState does. A
         * RemoteException drops that client.
         */
        void send(IDriverCallback callback, int lockId) throws RemoteException;
    }

    /**
     * Created in onCreate; every native call except cancel goes through mExecutor.
     */
    private NativeDriver mDriver;
    /**
     * Single thread, so tasks run one at a time in the order they are queued; the scan chain and
     * the unload queued by releaseScanner depend on that order.
     */
    private ExecutorService mExecutor;
    /**
     * Recorded by the thread factory so that callDriver can tell when it is already on the driver
     * thread; volatile because binder threads read it.
     */
    private volatile Thread mDriverThread = null;
    /** Delivers the client callbacks. */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Guarded by this.
    private final List<Client> mClients = new ArrayList<Client>();
    /** Lock id of the client that selected mSelectedScanner; null when none is selected. */
    private Integer mOwnerId = null;
    /** True while the owner keeps the scanner from the other clients. */
    private boolean mLocked = false;
    /**
     * Set together with mOwnerId by selectScanner; loadScanner and startScanning take their target
     * from it under the lock.
     */
    private ScannerInfo mSelectedScanner = null;
    /** PRELOADING, SCANNING or CANCELING while a job runs, otherwise null. */
    private StateCode mBusyState = null;
    /**
     * Lets a scan task that is still queued skip its work. cancelScanning, forceUnselectScanner
     * and onDestroy set it; startScanning and finishScan clear it.
     */
    private boolean mCancelRequested = false;
    /**
     * Starts empty, so a list requested during a scan, before any probe has run, goes out as an
     * empty array.
     */
    private ScannerInfo[] mLastScanners = new ScannerInfo[0];
    /** Web API scanners that mDNS found (webapi.WebApiClient scans them), by MAC. */
    private final Map<String, ScannerInfo> mWebApiScanners = new LinkedHashMap<String, ScannerInfo>();

    /**
     * Reports mDNS replies on its own thread through the listener set in onCreate.
     */
    private MulticastTask mMulticastTask;

    /** The scanner the native driver has loaded; changed on the driver thread only. */
    private volatile ScannerInfo mLoadedScanner = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // The factory keeps the thread it makes so that callDriver can recognise calls made on it.
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                mDriverThread = thread;
                return thread;
            }
        });

        // Only the Java object is made here; the native create and init run on the driver thread.
        mDriver = new NativeDriver(getResources());

        final Context context = this;
        // Queued as the first task, so every later driver task runs after the native driver
        // exists.
        execute(new Runnable() {
            @Override
            public void run() {
                // The result is only logged; init runs whatever it returns.
                int result = mDriver.createWithFileIO(context);
                Log.d(TAG, "createWithFileIO() return " + result);
                mDriver.init(context);
            }
        });

        mMulticastTask = new MulticastTask();
        mMulticastTask.setListener(new MulticastTask.ScanListener() {
            @Override
            public void onSuccess(String productName, String serial, String escl, InetAddress address, int udpPort, String mac) {
                onWebApiScannerFound(productName, serial, address, mac);
            }
        });
        mMulticastTask.taskStart();
    }

    /**
     * MulticastTask's thread. The scanner joins the list as "product,Wifi:ip,mac,Wifi:ip,serial,host"
     * (see ScannerInfoEx); host is where WebApiClient finds its web API. A scanner seen again with
     * other details replaces the one with its MAC.
     */
    private void onWebApiScannerFound(String product, String serial, InetAddress address, String mac) {
        // When the port property is set, the host becomes "ip:port"; otherwise it is the bare
        // address.
        String ip = address.getHostAddress();
        String port = System.getProperty(WEBAPI_PORT_PROPERTY);
        String deviceId = "Wifi:" + ip;
        ScannerInfo info = new ScannerInfo(product, deviceId, mac, deviceId, serial,
                (port == null) ? ip : ip + ":" + port);
        Log.d(TAG, "onWebApiScannerFound() " + info);
        synchronized (this) {
            // put returns the entry it replaced. When that equals the new one there is nothing new
            // to tell, so no probe runs; a new MAC or changed details reprobes and resends the
            // list to every client.
            if (info.equals(mWebApiScanners.put(mac, info))) {
                return;
            }
        }
        triggerOnChangeConnectedScanner();
    }

    /**
     * True for a scanner that webapi.WebApiClient scans (viewer.ViewerFragment decides the same
     * way): one whose product ProductList does not list. The native driver does not load it.
     */
    private static boolean isWebApiScanner(ScannerInfo scanner) {
        // FileIO scanners are ruled out first, so they count as native even when ProductList does
        // not know their product.
        return !ScannerInfoEx.isScannerInfoFileIO(scanner)
                && ProductList.getScannerProductId(scanner.getProductName()) == null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // Queued on the driver thread behind the create task, so the native driver exists when the
        // intent is applied.
        applySpecialState(intent);
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        applySpecialState(intent);
        // The system does not restart the service with this intent if it kills the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // A native cancel is sent only for a running scan; mCancelRequested also makes a scan task
        // that is still queued end without scanning.
        boolean scanning;
        synchronized (this) {
            scanning = (mBusyState == StateCode.SCANNING);
            mCancelRequested = true;
            // sendToClients copies the list when it runs, so callbacks posted after this reach
            // nobody.
            mClients.clear();
        }
        if (scanning) {
            cancelDriver();
        }
        // Queued behind every pending task. shutdown lets the queue drain but rejects new tasks,
        // so later execute calls only log.
        execute(new Runnable() {
            @Override
            public void run() {
                unloadDriver();
                mDriver.destroy();
            }
        });
        mExecutor.shutdown();
        // MulticastTask has no stop: its thread goes on waiting for replies and drops them.
        mMulticastTask.setListener(null);
        super.onDestroy();
    }

    /**
     * The debug extras (ENABLE_FILEIO, DUMMY_SCANNER, ENABLE_LOGGER, ...) and the transport options
     * of the Intent the service was bound or started with.
     */
    private void applySpecialState(final Intent intent) {
        // The intent may be null here; the driver then gets an empty Bundle as its state.
        execute(new Runnable() {
            @Override
            public void run() {
                mDriver.setSpecialState(intent);
                Bundle extras = (intent == null) ? null : intent.getExtras();
                mDriver.setState(extras == null ? new Bundle() : extras);
            }
        });
    }

    /*************************************************************
     * driver thread                                             *
     *************************************************************/

    /**
     * Runs the task on the driver thread without waiting.
     */
    private void execute(final Runnable task) {
        // A throwable from the task is logged and swallowed and the thread lives on. Tasks that
        // must report a result catch their own errors first, as loadScanner, startScanning and
        // readNextPage do.
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        // For example UnsatisfiedLinkError without the native library.
                        Log.e(TAG, "driver task failed: " + e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Happens after onDestroy has shut the executor down; the task is dropped.
            Log.w(TAG, "execute() the service has been destroyed");
        }
    }

    /**
     * Runs the task on the driver thread and waits for its result. A callback that calls the
     * service from the driver thread runs it at once.
     *
     * @return the result, or failure if the task could not run or threw
     */
    private <T> T callDriver(Callable<T> task, T failure) {
        try {
            // Waiting on a future from the executor's only thread would block forever, because the
            // task could not start until the waiting one ends.
            if (Thread.currentThread() == mDriverThread) {
                return task.call();
            }
            // Blocks the calling binder thread until the task ends. ExecutionException,
            // InterruptedException and rejection after shutdown all fall into the catch and give
            // the failure value.
            return mExecutor.submit(task).get();
        } catch (Throwable e) {
            Log.e(TAG, "driver call failed: " + e);
            return failure;
        }
    }

    /** Driver thread. */
    private int loadDriver(ScannerInfo scanner) {
        // A scanner that is already loaded costs no native call, so a preload followed by a scan
        // loads only once.
        if (scanner.equals(mLoadedScanner)) {
            return ErrorCode.SUCCESS.intValue();
        }
        // Keeps at most one scanner loaded; if anything below fails, none is loaded.
        unloadDriver();
        if (isWebApiScanner(scanner)) {
            // Nothing to load: WebApiClient connects at each scan. A scan through this service
            // then gets NODEVICE from the native driver, which has no device.
            return ErrorCode.SUCCESS.intValue();
        }

        // load runs only after a successful select, and mLoadedScanner is set only when both
        // succeed, so a failed load is tried again in full next time.
        int result = mDriver.select(scanner.getScannerId());
        if (ErrorCode.isSuccess(result)) {
            result = mDriver.load(scanner.getScannerId(), scanner.getProductName());
        }
        Log.d(TAG, "loadDriver() " + scanner + " return " + result);
        if (ErrorCode.isSuccess(result)) {
            mLoadedScanner = scanner;
        }
        return result;
    }

    /** Driver thread. */
    private void unloadDriver() {
        if (mLoadedScanner != null) {
            Log.d(TAG, "unloadDriver() " + mLoadedScanner);
            // Cleared before the native unload, so even an unload that throws leaves the scanner
            // counted as unloaded and the next load selects it again.
            mLoadedScanner = null;
            mDriver.unload();
        }
    }

    /** Any thread: the native cancel is thread safe. */
    private void cancelDriver() {
        try {
            // Called from binder threads and onDestroy, outside execute's guard, so its own catch
            // keeps a native failure from reaching the caller.
            mDriver.cancel();
        } catch (Throwable e) {
            Log.e(TAG, "cancel failed: " + e);
        }
    }

    /**
     * Calls the clients registered with lockId, or all clients when lockId is null, on the main
     * thread, in the order of the calls.
     */
    private void notifyClients(final Integer lockId, final Notification notification) {
        // Posts from the driver thread come in task order and the main looper keeps that order, so
        // a client gets onPreLoaded, onReadImage and onFinishScan in the order the work happened.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendToClients(lockId, notification);
            }
        });
    }

    private void sendToClients(Integer lockId, Notification notification) {
        List<Client> clients;
        synchronized (this) {
            // Works on a copy so that no lock is held during IPC and so that unregisterCallback,
            // called inside the loop, can change mClients safely.
            clients = new ArrayList<Client>(mClients);
        }
        for (Client client : clients) {
            // With a lock id, every client registered under that id gets the call, not just one.
            if (lockId != null && lockId.intValue() != client.mLockId) {
                continue;
            }
            try {
                notification.send(client.mCallback, client.mLockId);
            } catch (RemoteException e) {
                Log.w(TAG, "notifyClients() client is gone: " + e);
                // The client's process is gone; removing it may also release its lock through
                // unregisterCallback.
                unregisterCallback(client.mCallback);
            } catch (RuntimeException e) {
                // A same-process client that throws is logged, and the loop goes on to the next
                // client.
                Log.e(TAG, "notifyClients() client threw " + e);
            }
        }
    }

    /*************************************************************
     * lock and state (call with this locked)                    *
     *************************************************************/

    private boolean isHeldByAnother(int lockId) {
        // Needs a different owner that is locked or busy. For example, when owner 3 has unloaded
        // (mLocked false, mBusyState null), this is false for client 5, so 5 may select and take
        // over.
        return mOwnerId != null && mOwnerId.intValue() != lockId && (mLocked || mBusyState != null);
    }

    /** A scan is running or being cancelled. */
    private boolean isScanning() {
        // PRELOADING is left out, so release, setParam and clearShadingData stay allowed during a
        // preload, and a scan started then queues behind the load.
        return mBusyState == StateCode.SCANNING || mBusyState == StateCode.CANCELING;
    }

    private boolean isOwner(int lockId) {
        return mOwnerId != null && mOwnerId.intValue() == lockId;
    }

    /**
     * Example: owner 3 is selected, unlocked and idle; client 3 gets SELECTED and client 5 gets
     * READY. If 3 were scanning, client 5 would get SCANNING.
     */
    private StateCode getState(int lockId) {
        if (!isOwner(lockId) && !isHeldByAnother(lockId)) {
            return StateCode.READY;
        }
        return (mBusyState != null) ? mBusyState : StateCode.SELECTED;
    }

    /**
     * Tells whether an owner still has any callback registered under its id.
     */
    private boolean hasClient(int lockId) {
        for (Client client : mClients) {
            if (client.mLockId == lockId) {
                return true;
            }
        }
        return false;
    }

    /*************************************************************
     * IDriverService                                            *
     *************************************************************/

    private boolean registerCallback(IDriverCallback callback, int lockId) {
        // A null callback is refused and nothing is registered.
        if (callback == null) {
            return false;
        }
        Log.d(TAG, "registerCallback() lockId:" + lockId);
        synchronized (this) {
            // Removing first means a callback registered again replaces its lock id instead of
            // being listed twice.
            removeClient(callback);
            mClients.add(new Client(callback, lockId));
        }
        return true;
    }

    private boolean unregisterCallback(IDriverCallback callback) {
        if (callback == null) {
            return false;
        }
        synchronized (this) {
            Client client = removeClient(callback);
            if (client == null) {
                return false;
            }
            Log.d(TAG, "unregisterCallback() lockId:" + client.mLockId);
            // An owner that has gone away lets the other clients have the scanner.
            if (isOwner(client.mLockId) && mBusyState == null && !hasClient(client.mLockId)) {
                // Only the lock goes; the owner id and selection stay, so another client's select
                // takes over. While a job runs this is skipped, and finishScan makes the same
                // check when the scan ends.
                mLocked = false;
            }
            return true;
        }
    }

    private Client removeClient(IDriverCallback callback) {
        // The same remote callback can arrive as a different proxy object on each call, so a match
        // by asBinder() catches it.
        IBinder binder = callback.asBinder();
        for (int i = 0; i < mClients.size(); i++) {
            Client client = mClients.get(i);
            if (client.mCallback == callback || client.mCallback.asBinder() == binder) {
                // Removes the first match only; registerCallback keeps at most one entry per
                // callback.
                return mClients.remove(i);
            }
        }
        return null;
    }

    /**
     * Every client gets the state and lock state as it sees them: SUCCESS, or
     * NODEVICE_BECAUSE_USED_BY_ANOTHER when another client holds the scanner.
     */
    private void inquireState() {
        // Queued on the driver thread, so the answer reaches clients after the callbacks of tasks
        // already queued.
        execute(new Runnable() {
            @Override
            public void run() {
                notifyClients(null, new Notification() {
                    @Override
                    public void send(IDriverCallback callback, int lockId) throws RemoteException {
                        StateCode state;
                        int code;
                        // State and code are read under the lock while each client is being sent
                        // to, so every client gets the state as of its own delivery.
                        synchronized (DriverService.this) {
                            state = getState(lockId);
                            code = isHeldByAnother(lockId)
                                    ? ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue()
                                    : ErrorCode.SUCCESS.intValue();
                        }
                        callback.onStateInquired(state.intValue(), code);
                    }
                });
            }
        });
    }

    /**
     * Probes the scanners and sends the list to every client. While a scan runs the device is left
     * alone and the last list is sent again.
     */
    private void triggerOnChangeConnectedScanner() {
        execute(new Runnable() {
            @Override
            public void run() {
                boolean scanning;
                synchronized (DriverService.this) {
                    // The probe is skipped while a scan runs or is being cancelled; during a
                    // preload it simply waits behind the load on the same thread.
                    scanning = isScanning();
                }
                if (!scanning) {
                    // The slow native probe runs outside the lock; only the store of its result is
                    // guarded.
                    ScannerInfo[] scanners = probe();
                    synchronized (DriverService.this) {
                        mLastScanners = scanners;
                    }
                }
                final ScannerInfo[] scanners;
                synchronized (DriverService.this) {
                    // Every client is sent this same array.
                    scanners = mLastScanners;
                }
                notifyClients(null, new Notification() {
                    @Override
                    public void send(IDriverCallback callback, int lockId) throws RemoteException {
                        callback.onChangeConnectedScanner(scanners);
                    }
                });
            }
        });
    }

    /** Driver thread. */
    private ScannerInfo[] probe() {
        String list;
        try {
            // A throwing probe gives "", whose single empty entry is filtered out below, so the
            // list then holds only web API scanners.
            list = mDriver.onProbe();
        } catch (Throwable e) {
            Log.e(TAG, "probe() failed: " + e);
            list = "";
        }
        Log.d(TAG, "probe() " + list);

        List<ScannerInfo> scanners = new ArrayList<ScannerInfo>();
        // Entries are separated by ";". split drops trailing empty strings, and entries that parse
        // to an empty product name are skipped, so "A;B;" gives two scanners.
        for (String entry : list.split(";")) {
            ScannerInfo info = ScannerInfo.createScannerInfo(entry);
            if (info.getProductName().length() > 0) {
                scanners.add(info);
            }
        }
        synchronized (this) {
            // Web API scanners follow the native ones in the order their MACs were first seen,
            // because a LinkedHashMap keeps that order when a key is put again.
            scanners.addAll(mWebApiScanners.values());
        }
        return scanners.toArray(new ScannerInfo[scanners.size()]);
    }

    private int selectScanner(final ScannerInfo info, int lockId) {
        Log.d(TAG, "selectScanner() " + info + " lockId:" + lockId);
        // A null scanner gives SOFTERROR before any lock check.
        if (info == null) {
            return ErrorCode.SOFTERROR.intValue();
        }
        synchronized (this) {
            if (isHeldByAnother(lockId)) {
                return ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue();
            }
            // Reaching this point while busy means the caller is the owner or there is no owner.
            // Selecting the scanner already selected then returns SUCCESS with no change; any
            // other scanner gets DRIVERBUSY.
            if (mBusyState != null) {
                return info.equals(mSelectedScanner)
                        ? ErrorCode.SUCCESS.intValue() : ErrorCode.DRIVERBUSY.intValue();
            }
        }

        // The native select runs on the driver thread outside the lock, so the checks are made
        // again afterwards.
        int result = callDriver(new Callable<Integer>() {
            @Override
            public Integer call() {
                // A loaded scanner equal to the one selected stays loaded, so selecting it again
                // costs no reload.
                if (mLoadedScanner != null && !mLoadedScanner.equals(info)) {
                    unloadDriver();
                }
                return mDriver.select(info.getScannerId());
            }
        }, ErrorCode.SOFTERROR.intValue());

        if (ErrorCode.isSuccess(result)) {
            synchronized (this) {
                // Another client may have come first while the driver was busy.
                if (isHeldByAnother(lockId)) {
                    return ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue();
                }
                // A job may have started in the meantime; only the selected scanner is accepted
                // then.
                if (mBusyState != null && !info.equals(mSelectedScanner)) {
                    return ErrorCode.DRIVERBUSY.intValue();
                }
                // Ownership moves to the caller. For example, after client 3 has unloaded, client
                // 5 selecting becomes owner and locks, and client 3's preloads and scans then get
                // NODEVICE_BECAUSE_USED_BY_ANOTHER.
                mOwnerId = lockId;
                mLocked = true;
                mSelectedScanner = info;
            }
        }
        // A failed select leaves ownership and selection as they were.
        return result;
    }

    /**
     * Unloads the scanner and lets the other clients have it. With unselect the caller's
     * selection and ownership go too; without it the caller stays the owner and keeps its
     * selection until another client selects. The lock is the caller's, or nobody's.
     */
    private int releaseScanner(int lockId, boolean unselect) {
        Log.d(TAG, "releaseScanner() lockId:" + lockId + " unselect:" + unselect);
        synchronized (this) {
            // A non-owner gets DRIVERBUSY when someone else holds the scanner, otherwise SUCCESS
            // with nothing done.
            if (!isOwner(lockId)) {
                return isHeldByAnother(lockId)
                        ? ErrorCode.DRIVERBUSY.intValue() : ErrorCode.SUCCESS.intValue();
            }
            // A running or cancelling scan cannot be released; the scan must end with onFinishScan
            // first.
            if (isScanning()) {
                return ErrorCode.DRIVERBUSY.intValue();
            }
            // A preload still queued runs first and reports; the unload follows it.
            if (unselect) {
                mOwnerId = null;
                mSelectedScanner = null;
            }
            mLocked = false;
            // Only null or PRELOADING can reach this line; the preload task then finds its state
            // already cleared and leaves it null.
            mBusyState = null;
        }
        // Queued behind any pending preload, so it unloads what that load leaves.
        execute(new Runnable() {
            @Override
            public void run() {
                unloadDriver();
            }
        });
        return ErrorCode.SUCCESS.intValue();
    }

    private void forceUnselectScanner() {
        Log.d(TAG, "forceUnselectScanner()");
        boolean scanning;
        synchronized (this) {
            // Only a running scan gets a native cancel; its CANCELING state stays until finishScan
            // clears it. Ownership is cleared whichever client holds it.
            scanning = (mBusyState == StateCode.SCANNING);
            if (scanning) {
                mBusyState = StateCode.CANCELING;
                mCancelRequested = true;
            }
            mOwnerId = null;
            mLocked = false;
            mSelectedScanner = null;
        }
        if (scanning) {
            cancelDriver();
        }
        // Queued behind pending tasks, so a load or scan already queued runs first and is then
        // unloaded.
        execute(new Runnable() {
            @Override
            public void run() {
                unloadDriver();
            }
        });
    }

    /**
     * Loads the selected scanner in the background, then calls onPreLoaded(result, scanner) (the
     * scanner is null on failure).
     *
     * @param reload unload first if the scanner is loaded already
     */
    private int loadScanner(final boolean reload, final int lockId) {
        Log.d(TAG, "loadScanner() reload:" + reload + " lockId:" + lockId);
        final ScannerInfo target;
        synchronized (this) {
            if (isHeldByAnother(lockId)) {
                return ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue();
            }
            // Owning means having selected; a caller with no selection gets NODEVICE.
            if (!isOwner(lockId)) {
                Log.w(TAG, "loadScanner() no scanner selected");
                return ErrorCode.NODEVICE.intValue();
            }
            // A second preload while one is pending returns SUCCESS without queueing another, so
            // only one onPreLoaded follows.
            if (mBusyState == StateCode.PRELOADING) {
                return ErrorCode.SUCCESS.intValue();
            }
            if (mBusyState != null) {
                return ErrorCode.DRIVERBUSY.intValue();
            }
            mLocked = true;
            mBusyState = StateCode.PRELOADING;
            // Taken under the lock, so a later select does not change what this task loads.
            target = mSelectedScanner;
        }

        execute(new Runnable() {
            @Override
            public void run() {
                int result;
                try {
                    if (reload) {
                        unloadDriver();
                    }
                    result = loadDriver(target);
                    // Shading runs only for native scanners. waitShadingDone holds the driver
                    // thread until it finishes, so other driver calls wait behind it.
                    if (ErrorCode.isSuccess(result) && !isWebApiScanner(target)) {
                        result = mDriver.shading();
                        if (ErrorCode.isSuccess(result)) {
                            result = mDriver.waitShadingDone();
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "loadScanner() failed: " + e);
                    result = ErrorCode.SOFTERROR.intValue();
                }
                synchronized (DriverService.this) {
                    // Only PRELOADING is cleared; a scan started during the load has already set
                    // SCANNING, and that state stays.
                    if (mBusyState == StateCode.PRELOADING) {
                        mBusyState = null;
                    }
                }
                final int code = result;
                final ScannerInfo loaded = ErrorCode.isSuccess(result) ? target : null;
                // Only clients registered under the caller's lock id get onPreLoaded.
                notifyClients(lockId, new Notification() {
                    @Override
                    public void send(IDriverCallback callback, int lockId) throws RemoteException {
                        callback.onPreLoaded(code, loaded);
                    }
                });
            }
        });
        // SUCCESS means the load was queued, not that it worked; the outcome comes through
        // onPreLoaded.
        return ErrorCode.SUCCESS.intValue();
    }

    /**
     * Scans into the folder in the background: onReadImage(path) for each page, then
     * onFinishScan(NOPAPER) at the normal end or onFinishScan(error). The scanner is loaded first
     * if it is not. Each page is read by a task of its own, so other calls are served between
     * pages.
     */
    private int startScanning(final String folder, final int lockId) {
        Log.d(TAG, "startScanning() " + folder + " lockId:" + lockId);
        // A null or empty folder gives NOSDCARD before any lock check.
        if (folder == null || folder.length() == 0) {
            return ErrorCode.NOSDCARD.intValue();
        }
        final ScannerInfo target;
        synchronized (this) {
            if (isHeldByAnother(lockId)) {
                return ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue();
            }
            if (!isOwner(lockId)) {
                Log.w(TAG, "startScanning() no scanner selected");
                return ErrorCode.NODEVICE.intValue();
            }
            // Allowed during PRELOADING: the state becomes SCANNING and the scan task runs after
            // the load task, whose check then leaves SCANNING alone.
            if (isScanning()) {
                return ErrorCode.DRIVERBUSY.intValue();
            }
            // While PRELOADING the scan is queued behind the load.
            mLocked = true;
            mBusyState = StateCode.SCANNING;
            // Clears a cancel left from an earlier scan so that it cannot end this one.
            mCancelRequested = false;
            target = mSelectedScanner;
        }

        execute(new Runnable() {
            @Override
            public void run() {
                int result;
                try {
                    boolean canceled;
                    synchronized (DriverService.this) {
                        canceled = mCancelRequested;
                    }
                    // A cancel made before the task ran ends it without loading, with NOPAPER, the
                    // same end code as a finished scan.
                    if (canceled) {
                        result = ErrorCode.NOPAPER.intValue();
                    } else {
                        result = loadDriver(target);
                        if (ErrorCode.isSuccess(result)) {
                            // The folder is created before the native scan writes its pages; the
                            // result of the create is not checked.
                            FileEx.createDirectoryIfNotExists(new File(folder));
                            result = mDriver.scan(folder);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "startScanning() failed: " + e);
                    result = ErrorCode.SOFTERROR.intValue();
                }
                // Success starts the per-page read chain; anything else ends the scan at once.
                if (ErrorCode.isSuccess(result)) {
                    readNextPage(lockId);
                } else {
                    finishScan(lockId, result);
                }
            }
        });
        return ErrorCode.SUCCESS.intValue();
    }

    /**
     * Each page is a new task at the back of the queue, so driver calls queued meanwhile, such as
     * getParam or a probe, run between pages.
     */
    private void readNextPage(final int lockId) {
        execute(new Runnable() {
            @Override
            public void run() {
                String[] path = new String[1];
                int result;
                try {
                    // read fills path[0]. A result that is not success, NOPAPER at the normal end
                    // included, ends the scan.
                    result = mDriver.read(path);
                } catch (Throwable e) {
                    Log.e(TAG, "read() failed: " + e);
                    result = ErrorCode.SOFTERROR.intValue();
                }
                if (!ErrorCode.isSuccess(result)) {
                    finishScan(lockId, result);
                    return;
                }
                final String image = path[0];
                Log.d(TAG, "read() " + image);
                // A successful read with no path sends nothing, and the chain simply reads again.
                if (image != null) {
                    notifyClients(lockId, new Notification() {
                        @Override
                        public void send(IDriverCallback callback, int lockId) throws RemoteException {
                            callback.onReadImage(image);
                        }
                    });
                }
                readNextPage(lockId);
            }
        });
    }

    /** Driver thread. */
    private void finishScan(int lockId, final int result) {
        Log.d(TAG, "finishScan() " + result);
        // Unloading clears mLoadedScanner, so the next load selects the device again.
        if (result == ErrorCode.NODEVICE.intValue()) {
            // The device has gone: the next scan or preload looks for it again.
            unloadDriver();
        }
        synchronized (this) {
            // Clears SCANNING or CANCELING alike.
            mBusyState = null;
            mCancelRequested = false;
            // Releases the lock only if the owner has no callback left, the case
            // unregisterCallback skipped while the scan was busy.
            if (isOwner(lockId) && !hasClient(lockId)) {
                mLocked = false;
            }
        }
        // Goes to the lock id that started the scan, even if forceUnselectScanner has cleared its
        // ownership since.
        notifyClients(lockId, new Notification() {
            @Override
            public void send(IDriverCallback callback, int lockId) throws RemoteException {
                callback.onFinishScan(result);
            }
        });
    }

    private int cancelScanning(int lockId) {
        Log.d(TAG, "cancelScanning() lockId:" + lockId);
        synchronized (this) {
            // A scan held by another client cannot be cancelled from here.
            if (isHeldByAnother(lockId)) {
                return ErrorCode.DRIVERBUSY.intValue();
            }
            // Nothing to do unless a scan runs; a scan already cancelling also returns SUCCESS, so
            // repeated cancels send one native cancel.
            if (mBusyState != StateCode.SCANNING) {
                return ErrorCode.SUCCESS.intValue();
            }
            mBusyState = StateCode.CANCELING;
            mCancelRequested = true;
        }
        // The next read returns NOPAPER, which ends the scan.
        cancelDriver();
        // SUCCESS means the cancel was sent; the scan ends later with onFinishScan.
        return ErrorCode.SUCCESS.intValue();
    }

    private String getParam(final String key) {
        if (key == null) {
            return null;
        }
        // No lock check, so any client can read a value; the binder thread waits behind any queued
        // driver work.
        return callDriver(new Callable<String>() {
            @Override
            public String call() {
                return mDriver.getValue(key);
            }
        }, null);
    }

    /**
     * @param params "key=value;key=value", a trailing ";" allowed
     */
    private int setParam(String params, int lockId) {
        Log.d(TAG, "setParam() " + params + " lockId:" + lockId);
        if (params == null) {
            return ErrorCode.SOFTERROR.intValue();
        }
        synchronized (this) {
            // A preload does not block this; the setValue call waits behind the load on the driver
            // thread.
            if (isHeldByAnother(lockId) || isScanning()) {
                return ErrorCode.DRIVERBUSY.intValue();
            }
        }

        StringBuilder builder = new StringBuilder();
        // Drops blank entries and trims the rest, so " a=1 ; ;b=2;" becomes "a=1;b=2"; when
        // nothing is left, SUCCESS returns without a driver call.
        for (String keyValue : params.split(";")) {
            if (keyValue.trim().length() > 0) {
                if (builder.length() > 0) {
                    builder.append(";");
                }
                builder.append(keyValue.trim());
            }
        }
        if (builder.length() == 0) {
            return ErrorCode.SUCCESS.intValue();
        }
        final String keyValues = builder.toString();

        boolean result = callDriver(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mDriver.setValue(keyValues);
            }
        }, Boolean.FALSE);
        // The driver's boolean maps to SUCCESS or SOFTERROR.
        return result ? ErrorCode.SUCCESS.intValue() : ErrorCode.SOFTERROR.intValue();
    }

    private int clearShadingData(int lockId) {
        Log.d(TAG, "clearShadingData() lockId:" + lockId);
        synchronized (this) {
            // Refused while another client holds the scanner or a scan runs; a preload does not
            // block it.
            if (isHeldByAnother(lockId) || isScanning()) {
                return ErrorCode.DRIVERBUSY.intValue();
            }
        }
        return callDriver(new Callable<Integer>() {
            @Override
            public Integer call() {
                return mDriver.clearShadingData();
            }
        }, ErrorCode.SOFTERROR.intValue());
    }

    private String getErrorMessage(final int errorCode) {
        // Codes with a message of their own use the app's string; only the others are asked of the
        // native driver.
        int id = getErrorStringId(errorCode);
        if (id != 0) {
            return getString(id);
        }
        String message = callDriver(new Callable<String>() {
            @Override
            public String call() {
                return mDriver.getErrorString(errorCode);
            }
        }, null);
        // A failed or empty native answer falls back to the generic soft error message.
        if (message == null || message.length() == 0) {
            message = getString(R.string.error_softerror);
        }
        return message;
    }

    /**
     * @return the message of the code, or 0 for the codes the native driver explains
     */
    private static int getErrorStringId(int errorCode) {
        // Finds the enum with that int value; an int that matches none, or a code without a case
        // such as a success code, gives 0.
        for (ErrorCode code : ErrorCode.values()) {
            if (code.intValue() != errorCode) {
                continue;
            }
            switch (code) {
            case SOFTERROR:
                return R.string.error_softerror;
            case DRIVERBUSY:
                return R.string.error_driverbusy;
            case NODEVICE:
                return R.string.error_nodevice;
            case NODEVICE_BECAUSE_USED_BY_ANOTHER:
                return R.string.error_used_by_another;
            case NODEVICE_BECAUSE_AUTOSTART_ON:
                return R.string.error_autostart_on;
            case NOPAPER:
                return R.string.error_nopaper;
            case NOSDCARD:
                return R.string.error_nosdcard;
            case NOTREADY:
                return R.string.error_notready;
            case NOMEMORY:
                return R.string.error_nomem;
            case JAM:
                return R.string.error_jam;
            case HARDERROR:
                return R.string.error_harderror;
            case FILEPERMISSION:
                return R.string.error_filepermission;
            case DOUBLEFEED:
                return R.string.error_doublefeed;
            case DISCFULL:
                return R.string.error_discfull;
            case COVEROPEN:
                return R.string.error_coveropen;
            default:
                return 0;
            }
        }
        return 0;
    }

    private int rotateJpg(final String srcPath, final String dstPath, final int rotateDegree) {
        if (srcPath == null || dstPath == null) {
            return ErrorCode.SOFTERROR.intValue();
        }
        // Runs on the driver thread, and the caller waits for the native result.
        return callDriver(new Callable<Integer>() {
            @Override
            public Integer call() {
                return mDriver.rotateJpg(srcPath, dstPath, "", rotateDegree);
            }
        }, ErrorCode.SOFTERROR.intValue());
    }

    /**
     * One page per JPEG. A page with a rotation is rotated into a copy in a temporary folder
     * first, so the source files stay as they are.
     *
     * @param rotateDegrees rotation of each page; null, or missing entries, mean 0
     */
    private int createPdf(final String path, final String[] paths, final int[] rotateDegrees) {
        Log.d(TAG, "createPdf() " + path);
        if (path == null || paths == null) {
            return ErrorCode.SOFTERROR.intValue();
        }
        return callDriver(new Callable<Integer>() {
            @Override
            public Integer call() {
                // The one temporary folder is emptied before and after each call; calls on the
                // driver thread run one at a time, so two PDFs never share it at once.
                File tempDir = new File(getCacheDir(), PDF_TEMP_FOLDER);
                FileEx.removeDirectory(tempDir);
                // A folder that cannot be made gives NOSDCARD and no PDF.
                if (FileEx.createDirectoryIfNotExists(tempDir) == null) {
                    return ErrorCode.NOSDCARD.intValue();
                }
                try {
                    // Works on a copy so the caller's array keeps its paths when rotated copies
                    // replace entries.
                    String[] sources = paths.clone();
                    for (int i = 0; i < sources.length; i++) {
                        int degree = (rotateDegrees != null && i < rotateDegrees.length) ? rotateDegrees[i] : 0;
                        // Multiples of 360 need no copy. For example, with three paths and
                        // rotateDegrees {0, 90}, page 1 is rotated into rotated1.jpg while pages 0
                        // and 2 are used as they are.
                        if (degree % 360 == 0) {
                            continue;
                        }
                        String rotated = new File(tempDir, "rotated" + i + ".jpg").getPath();
                        int result = mDriver.rotateJpg(paths[i], rotated, "", degree);
                        // The first failed rotation ends the call with its code; the finally block
                        // still removes the folder.
                        if (ErrorCode.isError(result)) {
                            return result;
                        }
                        sources[i] = rotated;
                    }
                    // The temporary folder is passed on as well, so the driver works inside the
                    // folder that is then removed.
                    return mDriver.createPdf(path, tempDir.getPath(), sources, 0);
                } finally {
                    FileEx.removeDirectory(tempDir);
                }
            }
        }, ErrorCode.SOFTERROR.intValue());
    }

    private ScannerInfo getLoadedScanner() {
        // Read without the lock; the value may change as soon as it returns.
        return mLoadedScanner;
    }

    /**
     * Synchronized because isOwner reads guarded fields. True for the owner whether or not it is
     * locked, so it stays true after an unload.
     */
    private synchronized boolean isLockedByMe(int lockId) {
        return isOwner(lockId);
    }

    /**
     * Binder calls run on binder threads. Every method without a lock id uses DEFAULT_LOCK_ID, so
     * all clients using them share one identity and count as the same owner.
     */
    private final IDriverService.Stub mBinder = new IDriverService.Stub() {
        @Override
        public boolean registerCallback(IDriverCallback callback) throws RemoteException {
            return DriverService.this.registerCallback(callback, DEFAULT_LOCK_ID);
        }

        @Override
        public boolean unregisterCallback(IDriverCallback callback) throws RemoteException {
            return DriverService.this.unregisterCallback(callback);
        }

        @Override
        public void inquireState() throws RemoteException {
            DriverService.this.inquireState();
        }

        @Override
        public void triggerOnChangeConnectedScanner() throws RemoteException {
            DriverService.this.triggerOnChangeConnectedScanner();
        }

        @Override
        public int selectScanner(ScannerInfo info) throws RemoteException {
            return DriverService.this.selectScanner(info, DEFAULT_LOCK_ID);
        }

        @Override
        public int unselectScanner() throws RemoteException {
            return DriverService.this.releaseScanner(DEFAULT_LOCK_ID, true);
        }

        @Override
        public int preLoadScanner() throws RemoteException {
            return DriverService.this.loadScanner(false, DEFAULT_LOCK_ID);
        }

        @Override
        public int startScanning(String resultInfoJSON) throws RemoteException {
            // The string is used as the folder the pages are scanned into.
            return DriverService.this.startScanning(resultInfoJSON, DEFAULT_LOCK_ID);
        }

        @Override
        public int cancelScanning() throws RemoteException {
            return DriverService.this.cancelScanning(DEFAULT_LOCK_ID);
        }

        @Override
        public String getParam(String paramKey) throws RemoteException {
            return DriverService.this.getParam(paramKey);
        }

        @Override
        public int setParam(String resultInfoJSON) throws RemoteException {
            // The string is parsed as a ";"-separated list of key=value entries.
            return DriverService.this.setParam(resultInfoJSON, DEFAULT_LOCK_ID);
        }

        @Override
        public String getErrorMessage(int errorCode) throws RemoteException {
            return DriverService.this.getErrorMessage(errorCode);
        }

        @Override
        public int createPdf(String path, String[] paths) throws RemoteException {
            // No rotations, so every page goes into the PDF as it is.
            return DriverService.this.createPdf(path, paths, null);
        }

        @Override
        public boolean isLockedByMe() throws RemoteException {
            return DriverService.this.isLockedByMe(DEFAULT_LOCK_ID);
        }

        @Override
        public int createPdfWithRotate(String path, String[] paths, int[] rotateDegrees) throws RemoteException {
            return DriverService.this.createPdf(path, paths, rotateDegrees);
        }

        @Override
        public int rotateJpg(String srcPath, String dstPath, int rotateDegree) throws RemoteException {
            return DriverService.this.rotateJpg(srcPath, dstPath, rotateDegree);
        }

        @Override
        public boolean registerCallbackWithLockId(IDriverCallback callback, int lockId) throws RemoteException {
            return DriverService.this.registerCallback(callback, lockId);
        }

        @Override
        public int selectScannerWithLockId(ScannerInfo info, int lockId) throws RemoteException {
            return DriverService.this.selectScanner(info, lockId);
        }

        @Override
        public int unselectScannerWithLockId(int lockId) throws RemoteException {
            return DriverService.this.releaseScanner(lockId, true);
        }

        @Override
        public ScannerInfo getLoadedScanner() throws RemoteException {
            return DriverService.this.getLoadedScanner();
        }

        @Override
        public int preLoadScannerWithLockId(int lockId) throws RemoteException {
            return DriverService.this.loadScanner(false, lockId);
        }

        /**
         * The first flag unloads the scanner before loading it again; the second is not used.
         */
        @Override
        public int loadScannerWithLockId(boolean sendUnload, boolean restartProcess, int lockId) throws RemoteException {
            return DriverService.this.loadScanner(sendUnload, lockId);
        }

        @Override
        public int unloadScannerWithLockId(int lockId) throws RemoteException {
            // Unloads but keeps the caller as owner with its selection, until another client
            // selects.
            return DriverService.this.releaseScanner(lockId, false);
        }

        @Override
        public int unloadAndUnselectScannerWithLockId(int lockId) throws RemoteException {
            // Same as unselectScannerWithLockId: the caller's ownership and selection go too.
            return DriverService.this.releaseScanner(lockId, true);
        }

        @Override
        public int clearShadingDataWithLockId(int lockId) throws RemoteException {
            return DriverService.this.clearShadingData(lockId);
        }

        @Override
        public int startScanningWithLockId(String resultInfoJSON, int lockId) throws RemoteException {
            return DriverService.this.startScanning(resultInfoJSON, lockId);
        }

        @Override
        public int cancelScanningWithLockId(int lockId) throws RemoteException {
            return DriverService.this.cancelScanning(lockId);
        }

        @Override
        public int setParamWithLockId(String resultInfoJSON, int lockId) throws RemoteException {
            return DriverService.this.setParam(resultInfoJSON, lockId);
        }

        @Override
        public boolean isLockedByMeWithLockId(int lockId) throws RemoteException {
            return DriverService.this.isLockedByMe(lockId);
        }

        @Override
        public void forceUnselectScanner() throws RemoteException {
            // Carries no lock id and clears the owner whoever it is, cancelling a running scan.
            DriverService.this.forceUnselectScanner();
        }
    };
}
