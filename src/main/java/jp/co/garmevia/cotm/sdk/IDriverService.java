/*
 * Defines the Binder contract between the SDK and the scanner driver service, with the client-side
 * proxy, the service-side dispatcher and a do-nothing implementation. On the client, Proxy writes
 * the interface token and the arguments into a Parcel, sends it to the remote binder with a
 * transaction code, then reads the exception header and the result from the reply. On the service,
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the
 * implementing method, and writes a no-exception header and then the result. Stub.asInterface
 * decides whether a caller talks to a local Stub directly or through a Proxy. Both sides must
 * agree on DESCRIPTOR, every transaction code, and the exact order and encoding of each argument
 * and result.
 */
package jp.co.garmevia.cotm.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * AIDL interface of scanner driver service. This is communication interface between scanner
 * driver service and SDK.
 */
public interface IDriverService extends IInterface {
    /**
     * Every proxy call writes this token first, and the stub checks it before dispatching. Client
     * and service must use the same value, or every call fails the interface check.
     */
    String DESCRIPTOR = "jp.co.garmevia.cotm.sdk.IDriverService";

    /**
     * Over Binder the callback travels as a strong binder reference, and the boolean result comes
     * back as an int where any nonzero value means true.
     */
    boolean registerCallback(IDriverCallback callback) throws RemoteException;

    boolean unregisterCallback(IDriverCallback callback) throws RemoteException;

    /**
     * Proxy sends this call one-way, so the caller neither waits for the service nor learns of
     * anything the service does or throws while handling it.
     */
    void inquireState() throws RemoteException;

    /**
     * One-way like inquireState: the call returns to the caller without waiting for the service,
     * and no exception from the service reaches the caller.
     */
    void triggerOnChangeConnectedScanner() throws RemoteException;

    /**
     * The info argument may be null. It is sent behind a presence marker, so the service receives
     * null rather than an empty object.
     */
    int selectScanner(ScannerInfo info) throws RemoteException;

    int unselectScanner() throws RemoteException;

    int preLoadScanner() throws RemoteException;

    /**
     * The JSON text is passed through as an opaque string. Neither proxy nor stub parses it, and a
     * null string reaches the service as null.
     */
    int startScanning(String resultInfoJSON) throws RemoteException;

    int cancelScanning() throws RemoteException;

    String getParam(String paramKey) throws RemoteException;

    int setParam(String resultInfoJSON) throws RemoteException;

    String getErrorMessage(int errorCode) throws RemoteException;

    /**
     * The output path is sent first and the array of input paths second, and the stub reads them
     * in that order. A null array is encoded with a length of -1 and comes back as null.
     */
    int createPdf(String path, String[] paths) throws RemoteException;

    boolean isLockedByMe() throws RemoteException;

    /**
     * The path array and the degree array are marshalled separately. Nothing at this layer checks
     * that their lengths match.
     */
    int createPdfWithRotate(String path, String[] paths, int[] rotateDegrees) throws RemoteException;

    int rotateJpg(String srcPath, String dstPath, int rotateDegree) throws RemoteException;

    /**
     * Same encoding as registerCallback, with the lock id sent as an int after the callback
     * binder.
     */
    boolean registerCallbackWithLockId(IDriverCallback callback, int lockId) throws RemoteException;

    int selectScannerWithLockId(ScannerInfo info, int lockId) throws RemoteException;

    int unselectScannerWithLockId(int lockId) throws RemoteException;

    /**
     * May return null. The reply carries a presence marker before the object, and a 0 marker
     * decodes to null.
     */
    ScannerInfo getLoadedScanner() throws RemoteException;

    int preLoadScannerWithLockId(int lockId) throws RemoteException;

    /**
     * The two booleans go over the wire as ints 1 or 0, and only their position matters. Proxy,
     * Stub and Default give them different parameter names, but all three use the same order.
     */
    int loadScannerWithLockId(boolean sendUnload, boolean restartProcess, int lockId) throws RemoteException;

    int unloadScannerWithLockId(int lockId) throws RemoteException;

    int unloadAndUnselectScannerWithLockId(int lockId) throws RemoteException;

    int clearShadingDataWithLockId(int lockId) throws RemoteException;

    int startScanningWithLockId(String resultInfoJSON, int lockId) throws RemoteException;

    int cancelScanningWithLockId(int lockId) throws RemoteException;

    int setParamWithLockId(String resultInfoJSON, int lockId) throws RemoteException;

    boolean isLockedByMeWithLockId(int lockId) throws RemoteException;

    /**
     * Unlike the other void methods, this one is not one-way. The caller blocks until the service
     * finishes, and an exception the service reports is rethrown by Proxy.
     */
    void forceUnselectScanner() throws RemoteException;

    /**
     * Reads and writes nullable Parcelable values as an int presence marker followed by the
     * object's fields. Proxy and Stub both go through these two methods, so the encoding stays the
     * same on both sides.
     */
    class _Parcel {
        /**
         * Reads the marker first. A nonzero value means the object follows and is built by the
         * creator, and 0 means null with nothing else to read. For example, a reply holding 1
         * followed by ScannerInfo fields yields a ScannerInfo, and a reply holding only 0 yields
         * null.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        /**
         * Counterpart of readTypedObject. It writes 1 and then the object's fields, or a lone 0
         * for null, so the reader always knows whether more data follows. The flags are passed
         * unchanged to writeToParcel.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Service-side base class. A driver service extends it, implements the interface methods, and
     * returns the instance as its binder. Incoming transactions are decoded in onTransact and
     * passed to those methods on the same object.
     */
    abstract class Stub extends Binder implements IDriverService {
        /**
         * Transaction codes shared by both sides of the connection. Proxy and onTransact both use
         * these constants, so client and service must be built with the same values. Codes run
         * from 1 to 30 with no gaps, which keeps them inside the Binder range checked in
         * onTransact.
         */
        static final int TRANSACTION_cancelScanning = 9;
        static final int TRANSACTION_cancelScanningWithLockId = 27;
        static final int TRANSACTION_clearShadingDataWithLockId = 25;
        static final int TRANSACTION_createPdf = 13;
        static final int TRANSACTION_createPdfWithRotate = 15;
        static final int TRANSACTION_forceUnselectScanner = 30;
        static final int TRANSACTION_getErrorMessage = 12;
        static final int TRANSACTION_getLoadedScanner = 20;
        static final int TRANSACTION_getParam = 10;
        static final int TRANSACTION_inquireState = 3;
        static final int TRANSACTION_isLockedByMe = 14;
        static final int TRANSACTION_isLockedByMeWithLockId = 29;
        static final int TRANSACTION_loadScannerWithLockId = 22;
        static final int TRANSACTION_preLoadScanner = 7;
        static final int TRANSACTION_preLoadScannerWithLockId = 21;
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_registerCallbackWithLockId = 17;
        static final int TRANSACTION_rotateJpg = 16;
        static final int TRANSACTION_selectScanner = 5;
        static final int TRANSACTION_selectScannerWithLockId = 18;
        static final int TRANSACTION_setParam = 11;
        static final int TRANSACTION_setParamWithLockId = 28;
        static final int TRANSACTION_startScanning = 8;
        static final int TRANSACTION_startScanningWithLockId = 26;
        static final int TRANSACTION_triggerOnChangeConnectedScanner = 4;
        static final int TRANSACTION_unloadAndUnselectScannerWithLockId = 24;
        static final int TRANSACTION_unloadScannerWithLockId = 23;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_unselectScanner = 6;
        static final int TRANSACTION_unselectScannerWithLockId = 19;

        /**
         * Client-side implementation returned by asInterface when the binder belongs to another
         * process. Each method marshals its arguments in declaration order, calls transact, and
         * decodes the reply. It keeps no state beyond the remote binder.
         */
        private static class Proxy implements IDriverService {
            /**
             * Set once in the constructor, and every call goes through it. If the remote process
             * dies, transact throws RemoteException to the caller.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the remote binder itself, so callers can use it for things such as death
             * notifications or identity comparison.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * writeStrongInterface writes the callback's binder, or a null binder when callback is
             * null. The service reconstructs it with IDriverCallback.Stub.asInterface.
             */
            public boolean registerCallback(IDriverCallback callback)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    // Flags 0 make the call synchronous: transact returns only after the service's
                    // onTransact has filled the reply.
                    this.mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    // Must come before reading the result. It consumes the header written by
                    // writeNoException, or rethrows an exception the service wrote there, and
                    // skipping it would misread that header as the result.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool whether the call returned or threw. They
                    // must not be touched after recycle, which is why the result is read before
                    // this block runs.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same marshalling as registerCallback with a different transaction code. The boolean
             * comes back as an int where nonzero means true.
             */
            public boolean unregisterCallback(IDriverCallback callback)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sent with IBinder.FLAG_ONEWAY. No reply parcel is passed, so only the data parcel is
             * obtained and recycled here.
             */
            public void inquireState()  throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_inquireState, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * One-way like inquireState, so only the data parcel exists and nothing is read back.
             */
            public void triggerOnChangeConnectedScanner()  throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_triggerOnChangeConnectedScanner, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Returns the service's int status as is. The meaning of its values is defined by the
             * service, not by this proxy.
             */
            public int selectScanner(ScannerInfo scannerInfo)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 here, whereas getLoadedScanner's reply is written with
                    // PARCELABLE_WRITE_RETURN_VALUE. This parcel is an argument, not a return
                    // value.
                    _Parcel.writeTypedObject(data, scannerInfo, 0);
                    this.mRemote.transact(Stub.TRANSACTION_selectScanner, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the interface token, because the service needs no arguments for this
             * call.
             */
            public int unselectScanner()  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_unselectScanner, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int preLoadScanner()  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_preLoadScanner, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * writeString accepts null, which the stub's readString turns back into null.
             */
            public int startScanning(String resultInfoJSON)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(resultInfoJSON);
                    this.mRemote.transact(Stub.TRANSACTION_startScanning, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int cancelScanning()  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_cancelScanning, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The reply string may be null if the service returned null, because writeString and
             * readString carry null through.
             */
            public String getParam(String paramKey)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(paramKey);
                    this.mRemote.transact(Stub.TRANSACTION_getParam, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int setParam(String resultInfoJSON)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(resultInfoJSON);
                    this.mRemote.transact(Stub.TRANSACTION_setParam, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The error code is sent as a plain int, and the message comes back as a string that
             * may be null.
             */
            public String getErrorMessage(int errorCode)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    this.mRemote.transact(Stub.TRANSACTION_getErrorMessage, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The write order here is path, then paths. It must stay in step with the stub's
             * readString followed by createStringArray.
             */
            public int createPdf(String path, String[] paths)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeStringArray(paths);
                    this.mRemote.transact(Stub.TRANSACTION_createPdf, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Starts false and is set true only when the reply int is nonzero. The result is the
             * same as returning reply.readInt() != 0 directly.
             */
            public boolean isLockedByMe()  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean locked = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isLockedByMe, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        locked = true;
                    }
                    return locked;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the path, then the path array, then the degree array. Reordering these on one
             * side alone would make the stub read the wrong type at each position.
             */
            public int createPdfWithRotate(String path, String[] paths, int[] rotateDegrees)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeStringArray(paths);
                    data.writeIntArray(rotateDegrees);
                    this.mRemote.transact(Stub.TRANSACTION_createPdfWithRotate, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Both paths are strings, so swapping their write order would not fail. It would
             * silently swap source and destination on the service side.
             */
            public int rotateJpg(String srcPath, String dstPath, int rotateDegree)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(srcPath);
                    data.writeString(dstPath);
                    data.writeInt(rotateDegree);
                    this.mRemote.transact(Stub.TRANSACTION_rotateJpg, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The lock id is written after the callback binder, matching the stub's read order.
             */
            public boolean registerCallbackWithLockId(IDriverCallback callback, int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean registered = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_registerCallbackWithLockId, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        registered = true;
                    }
                    return registered;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The typed object goes first, with its presence marker, so the stub can tell where
             * the lock id begins even when scannerInfo is null.
             */
            public int selectScannerWithLockId(ScannerInfo scannerInfo, int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, scannerInfo, 0);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_selectScannerWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int unselectScannerWithLockId(int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_unselectScannerWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Decoded through readTypedObject, so a 0 marker from the service returns null to the
             * caller.
             */
            public ScannerInfo getLoadedScanner()  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getLoadedScanner, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedObject(reply, ScannerInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int preLoadScannerWithLockId(int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_preLoadScannerWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Booleans become ints. For example, (true, false, 7) is written as 1, 0, 7, and the
             * stub turns nonzero back into true.
             */
            public int loadScannerWithLockId(boolean isStartScanBoot, boolean isAllowSelectOtherScanner, int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isStartScanBoot ? 1 : 0);
                    data.writeInt(isAllowSelectOtherScanner ? 1 : 0);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_loadScannerWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Single-int request: token, then lock id, then the int status comes back.
             */
            public int unloadScannerWithLockId(int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_unloadScannerWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same shape as unloadScannerWithLockId with its own transaction code. The code alone
             * decides which service method runs.
             */
            public int unloadAndUnselectScannerWithLockId(int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_unloadAndUnselectScannerWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the lock id after the token and returns the service's int status.
             */
            public int clearShadingDataWithLockId(int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_clearShadingDataWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * JSON string first, then lock id. The stub reads them in this order.
             */
            public int startScanningWithLockId(String resultInfoJSON, int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(resultInfoJSON);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_startScanningWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same token plus lock id request as the other single-argument lock calls.
             */
            public int cancelScanningWithLockId(int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_cancelScanningWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the JSON string and then the lock id, like startScanningWithLockId, but under
             * a different transaction code.
             */
            public int setParamWithLockId(String resultInfoJSON, int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(resultInfoJSON);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_setParamWithLockId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same local-flag pattern as isLockedByMe, with the lock id added to the request.
             */
            public boolean isLockedByMeWithLockId(int lockId)  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean locked = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lockId);
                    this.mRemote.transact(Stub.TRANSACTION_isLockedByMeWithLockId, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        locked = true;
                    }
                    return locked;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Obtains a reply parcel even though nothing is returned, because the synchronous call
             * still carries an exception header that readException must consume.
             */
            public void forceUnselectScanner()  throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_forceUnselectScanner, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * attachInterface registers this object under DESCRIPTOR. That lets queryLocalInterface in
         * the same process find it, so asInterface can skip Binder marshalling there.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local object when the binder lives in
         * this process and implements the interface, and a new Proxy otherwise.
         */
        public static IDriverService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local interface that is missing, or that belongs to some other type under this
            // descriptor, is treated as remote and wrapped in a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IDriverService)) {
                return new Proxy(binder);
            }
            return (IDriverService) queryLocalInterface;
        }

        /**
         * A Stub is its own binder, so the object the service hands out and the object that
         * receives transactions are the same.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads arguments in exactly the order the matching Proxy method wrote them. It
         * then writes the no-exception header and the result. Returning true marks the transaction
         * as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)  throws RemoteException {
            // Only user codes carry the token, so system codes are not checked against it.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface throws SecurityException when the token does not match
                // DESCRIPTOR, so a mismatched client fails before any method runs.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers a descriptor query with the descriptor string and does not call any
                // method.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // All interface-specific codes are handled by this inner switch. Anything not
                // listed falls through to Binder's own handling.
                default:
                    switch (code) {
                        case TRANSACTION_registerCallback:
                            // The received binder is wrapped with IDriverCallback.Stub.asInterface
                            // before being passed in. The boolean result is turned into 1 or 0 for
                            // the reply.
                            int registerCallback = registerCallback(IDriverCallback.Stub.asInterface(data.readStrongBinder())) ? 1 : 0;
                            // The header is written before the result, because Proxy calls
                            // readException before reading any value.
                            reply.writeNoException();
                            reply.writeInt(registerCallback);
                            return true;
                        case TRANSACTION_unregisterCallback:
                            int unregisterCallback = unregisterCallback(IDriverCallback.Stub.asInterface(data.readStrongBinder())) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(unregisterCallback);
                            return true;
                        // No reply is written, which matches the one-way Proxy call that passes no
                        // reply parcel.
                        case TRANSACTION_inquireState:
                            inquireState();
                            return true;
                        case TRANSACTION_triggerOnChangeConnectedScanner:
                            triggerOnChangeConnectedScanner();
                            return true;
                        case TRANSACTION_selectScanner:
                            // Decodes the presence marker, so a null ScannerInfo sent by the
                            // client arrives as null.
                            int selectScanner = selectScanner(_Parcel.readTypedObject(data, ScannerInfo.CREATOR));
                            reply.writeNoException();
                            reply.writeInt(selectScanner);
                            return true;
                        case TRANSACTION_unselectScanner:
                            int unselectScanner = unselectScanner();
                            reply.writeNoException();
                            reply.writeInt(unselectScanner);
                            return true;
                        case TRANSACTION_preLoadScanner:
                            int preLoadScanner = preLoadScanner();
                            reply.writeNoException();
                            reply.writeInt(preLoadScanner);
                            return true;
                        case TRANSACTION_startScanning:
                            int startScanning = startScanning(data.readString());
                            reply.writeNoException();
                            reply.writeInt(startScanning);
                            return true;
                        case TRANSACTION_cancelScanning:
                            int cancelScanning = cancelScanning();
                            reply.writeNoException();
                            reply.writeInt(cancelScanning);
                            return true;
                        case TRANSACTION_getParam:
                            String param = getParam(data.readString());
                            reply.writeNoException();
                            reply.writeString(param);
                            return true;
                        case TRANSACTION_setParam:
                            int setParam = setParam(data.readString());
                            reply.writeNoException();
                            reply.writeInt(setParam);
                            return true;
                        case TRANSACTION_getErrorMessage:
                            String errorMessage = getErrorMessage(data.readInt());
                            reply.writeNoException();
                            reply.writeString(errorMessage);
                            return true;
                        case TRANSACTION_createPdf:
                            // Java evaluates arguments left to right, so the path is read before
                            // the array, matching Proxy's write order.
                            int createPdf = createPdf(data.readString(), data.createStringArray());
                            reply.writeNoException();
                            reply.writeInt(createPdf);
                            return true;
                        case TRANSACTION_isLockedByMe:
                            boolean isLockedByMe = isLockedByMe();
                            reply.writeNoException();
                            // Encodes the boolean as 1 or 0, which Proxy turns back into a boolean
                            // by comparing with 0.
                            reply.writeInt(isLockedByMe ? 1 : 0);
                            return true;
                        case TRANSACTION_createPdfWithRotate:
                            int createPdfWithRotate = createPdfWithRotate(data.readString(), data.createStringArray(), data.createIntArray());
                            reply.writeNoException();
                            reply.writeInt(createPdfWithRotate);
                            return true;
                        case TRANSACTION_rotateJpg:
                            // Left-to-right argument evaluation reads the source path, then the
                            // destination path, then the degree, the same order rotateJpg's Proxy
                            // writes them.
                            int rotateJpg = rotateJpg(data.readString(), data.readString(), data.readInt());
                            reply.writeNoException();
                            reply.writeInt(rotateJpg);
                            return true;
                        case TRANSACTION_registerCallbackWithLockId:
                            // Binder first, then lock id, evaluated left to right as Proxy wrote
                            // them.
                            boolean registerCallbackWithLockId = registerCallbackWithLockId(IDriverCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                            reply.writeNoException();
                            reply.writeInt(registerCallbackWithLockId ? 1 : 0);
                            return true;
                        case TRANSACTION_selectScannerWithLockId:
                            // readTypedObject consumes the marker and any object fields before
                            // readInt, so the lock id is read from the right position.
                            int selectScannerWithLockId = selectScannerWithLockId(_Parcel.readTypedObject(data, ScannerInfo.CREATOR), data.readInt());
                            reply.writeNoException();
                            reply.writeInt(selectScannerWithLockId);
                            return true;
                        case TRANSACTION_unselectScannerWithLockId:
                            int unselectScannerWithLockId = unselectScannerWithLockId(data.readInt());
                            reply.writeNoException();
                            reply.writeInt(unselectScannerWithLockId);
                            return true;
                        case TRANSACTION_getLoadedScanner:
                            ScannerInfo loadedScanner = getLoadedScanner();
                            reply.writeNoException();
                            // Written with PARCELABLE_WRITE_RETURN_VALUE, since this object is
                            // a return value. A null result is written as marker 0 alone.
                            _Parcel.writeTypedObject(reply, loadedScanner, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        case TRANSACTION_preLoadScannerWithLockId:
                            int preLoadScannerWithLockId = preLoadScannerWithLockId(data.readInt());
                            reply.writeNoException();
                            reply.writeInt(preLoadScannerWithLockId);
                            return true;
                        case TRANSACTION_loadScannerWithLockId:
                            // The two flags are read into locals first, which makes the read order
                            // of flag, flag, lock id explicit. Each nonzero int becomes true.
                            boolean firstFlag = data.readInt() != 0;
                            boolean secondFlag = data.readInt() != 0;
                            int loadScannerWithLockId = loadScannerWithLockId(firstFlag, secondFlag, data.readInt());
                            reply.writeNoException();
                            reply.writeInt(loadScannerWithLockId);
                            return true;
                        case TRANSACTION_unloadScannerWithLockId:
                            int unloadScannerWithLockId = unloadScannerWithLockId(data.readInt());
                            reply.writeNoException();
                            reply.writeInt(unloadScannerWithLockId);
                            return true;
                        case TRANSACTION_unloadAndUnselectScannerWithLockId:
                            int unloadAndUnselectScannerWithLockId = unloadAndUnselectScannerWithLockId(data.readInt());
                            reply.writeNoException();
                            reply.writeInt(unloadAndUnselectScannerWithLockId);
                            return true;
                        case TRANSACTION_clearShadingDataWithLockId:
                            int clearShadingDataWithLockId = clearShadingDataWithLockId(data.readInt());
                            reply.writeNoException();
                            reply.writeInt(clearShadingDataWithLockId);
                            return true;
                        case TRANSACTION_startScanningWithLockId:
                            // String then int, evaluated left to right to match
                            // startScanningWithLockId's Proxy.
                            int startScanningWithLockId = startScanningWithLockId(data.readString(), data.readInt());
                            reply.writeNoException();
                            reply.writeInt(startScanningWithLockId);
                            return true;
                        case TRANSACTION_cancelScanningWithLockId:
                            int cancelScanningWithLockId = cancelScanningWithLockId(data.readInt());
                            reply.writeNoException();
                            reply.writeInt(cancelScanningWithLockId);
                            return true;
                        case TRANSACTION_setParamWithLockId:
                            // Same decoding as startScanningWithLockId: the JSON string first,
                            // then the lock id.
                            int setParamWithLockId = setParamWithLockId(data.readString(), data.readInt());
                            reply.writeNoException();
                            reply.writeInt(setParamWithLockId);
                            return true;
                        case TRANSACTION_isLockedByMeWithLockId:
                            // The boolean result is written back as 1 or 0, like isLockedByMe.
                            boolean isLockedByMeWithLockId = isLockedByMeWithLockId(data.readInt());
                            reply.writeNoException();
                            reply.writeInt(isLockedByMeWithLockId ? 1 : 0);
                            return true;
                        case TRANSACTION_forceUnselectScanner:
                            // Only the no-exception header is written, because the Proxy reads
                            // nothing after readException.
                            forceUnselectScanner();
                            reply.writeNoException();
                            return true;
                        default:
                            // Hands other codes to Binder, which handles the framework's own codes
                            // and reports any other code as not handled by returning false.
                            return super.onTransact(code, data, reply, flags);
                    }
            }
        }
    }

    /**
     * Implementation with no remote side. Every int method returns 0, every boolean method returns
     * false, every object method returns null, and the void methods do nothing. It can stand in
     * where an IDriverService is needed but no service is connected.
     */
    class Default implements IDriverService {
        public IBinder asBinder() {
            // Returns null because no binder backs this object, so callers cannot link to death or
            // send transactions through it.
            return null;
        }

        /**
         * Reports failure to register without doing anything. Callers get the same false as a
         * service that rejected the callback.
         */
        public boolean registerCallback(IDriverCallback callback) throws RemoteException {
            return false;
        }

        public boolean unregisterCallback(IDriverCallback callback) throws RemoteException {
            return false;
        }

        /**
         * Does nothing and throws nothing, so a caller waiting for a state report from here gets
         * none.
         */
        public void inquireState() throws RemoteException {
        }

        public void triggerOnChangeConnectedScanner() throws RemoteException {
        }

        /**
         * Returns 0 for every input, including null. Whether 0 counts as success is decided by the
         * service's status codes, not here.
         */
        public int selectScanner(ScannerInfo info) throws RemoteException {
            return 0;
        }

        public int unselectScanner() throws RemoteException {
            return 0;
        }

        public int preLoadScanner() throws RemoteException {
            return 0;
        }

        public int startScanning(String resultInfoJSON) throws RemoteException {
            return 0;
        }

        public int cancelScanning() throws RemoteException {
            return 0;
        }

        /**
         * Returns null for any key, the same value a remote service returning null would deliver
         * through the Proxy.
         */
        public String getParam(String paramKey) throws RemoteException {
            return null;
        }

        public int setParam(String resultInfoJSON) throws RemoteException {
            return 0;
        }

        public String getErrorMessage(int errorCode) throws RemoteException {
            return null;
        }

        public int createPdf(String path, String[] paths) throws RemoteException {
            return 0;
        }

        /**
         * Always false, so code that checks the lock before acting will treat this object as not
         * holding it.
         */
        public boolean isLockedByMe() throws RemoteException {
            return false;
        }

        public int createPdfWithRotate(String path, String[] paths, int[] rotateDegrees) throws RemoteException {
            return 0;
        }

        public int rotateJpg(String srcPath, String dstPath, int rotateDegree) throws RemoteException {
            return 0;
        }

        public boolean registerCallbackWithLockId(IDriverCallback callback, int lockId) throws RemoteException {
            return false;
        }

        public int selectScannerWithLockId(ScannerInfo info, int lockId) throws RemoteException {
            return 0;
        }

        public int unselectScannerWithLockId(int lockId) throws RemoteException {
            return 0;
        }

        /**
         * Returns null, which callers also see from the Proxy when the service writes a 0 marker.
         */
        public ScannerInfo getLoadedScanner() throws RemoteException {
            return null;
        }

        public int preLoadScannerWithLockId(int lockId) throws RemoteException {
            return 0;
        }

        /**
         * Ignores both flags and the lock id and returns 0.
         */
        public int loadScannerWithLockId(boolean sendUnload, boolean restartProcess, int lockId) throws RemoteException {
            return 0;
        }

        public int unloadScannerWithLockId(int lockId) throws RemoteException {
            return 0;
        }

        public int unloadAndUnselectScannerWithLockId(int lockId) throws RemoteException {
            return 0;
        }

        public int clearShadingDataWithLockId(int lockId) throws RemoteException {
            return 0;
        }

        public int startScanningWithLockId(String resultInfoJSON, int lockId) throws RemoteException {
            return 0;
        }

        public int cancelScanningWithLockId(int lockId) throws RemoteException {
            return 0;
        }

        public int setParamWithLockId(String resultInfoJSON, int lockId) throws RemoteException {
            return 0;
        }

        /**
         * Always false, whatever lock id is given.
         */
        public boolean isLockedByMeWithLockId(int lockId) throws RemoteException {
            return false;
        }

        /**
         * Does nothing. Unlike the Proxy version, it cannot throw RemoteException, because no
         * remote call is made.
         */
        public void forceUnselectScanner() throws RemoteException {
        }
    }
}
