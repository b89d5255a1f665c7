package jp.co.garmevia.cotm.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * AIDL interface of the callbacks from the scanner driver service to a client. The client
 * implements Stub and registers it with IDriverService.registerCallbackWithLockId; the service
 * calls it through Proxy. Every call is one-way, so the service never waits for a client.
 */
public interface IDriverCallback extends IInterface {
    /**
     * Every proxy call writes this token first, and the stub checks it before dispatching. Client
     * and service must use the same value.
     */
    String DESCRIPTOR = "jp.co.garmevia.cotm.sdk.IDriverCallback";

    /**
     * Reports the service state.
     *
     * @param stateCode StateCode value (its ordinal)
     * @param errorCode ErrorCode value; an error means another client holds the scanner
     */
    void onStateInquired(int stateCode, int errorCode) throws RemoteException;

    /**
     * Reports the scanners that are connected now.
     *
     * @param scannerInfo connected scanners, may be empty
     */
    void onChangeConnectedScanner(ScannerInfo[] scannerInfo) throws RemoteException;

    /**
     * Reports the end of a load (preload) of the selected scanner.
     *
     * @param errorCode   ErrorCode value
     * @param scannerInfo the scanner that was loaded, may be null
     */
    void onPreLoaded(int errorCode, ScannerInfo scannerInfo) throws RemoteException;

    /**
     * Reports one page written during a scan.
     *
     * @param scannedImagePath path of the image file
     */
    void onReadImage(String scannedImagePath) throws RemoteException;

    /**
     * Reports the end of a scan. NOPAPER is the normal end.
     *
     * @param errorCode ErrorCode value
     */
    void onFinishScan(int errorCode) throws RemoteException;

    /**
     * Helpers for nullable Parcelables. A leading int marker tells the reader whether an object
     * follows.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            } else {
                return null;
            }
        }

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
     * Client-side base class. The client extends it and implements the callbacks. onTransact
     * unpacks each call in the same order that Proxy writes it.
     */
    abstract class Stub extends Binder implements IDriverCallback {
        /**
         * Transaction codes shared by both sides. Proxy and onTransact both use these constants.
         */
        static final int TRANSACTION_onStateInquired = 1;
        static final int TRANSACTION_onChangeConnectedScanner = 2;
        static final int TRANSACTION_onPreLoaded = 3;
        static final int TRANSACTION_onReadImage = 4;
        static final int TRANSACTION_onFinishScan = 5;

        private static class Proxy implements IDriverCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sent with IBinder.FLAG_ONEWAY. No reply parcel is passed, so only the data parcel is
             * obtained and recycled here. The same holds for every callback below.
             */
            public void onStateInquired(int stateCode, int errorCode)  throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(stateCode);
                    data.writeInt(errorCode);
                    this.mRemote.transact(Stub.TRANSACTION_onStateInquired, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * A null array goes out as length -1 and comes back as null; each element carries its
             * own marker.
             */
            public void onChangeConnectedScanner(ScannerInfo[] scannerInfo)  throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedArray(scannerInfo, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onChangeConnectedScanner, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onPreLoaded(int errorCode, ScannerInfo scannerInfo)  throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    _Parcel.writeTypedObject(data, scannerInfo, 0);
                    this.mRemote.transact(Stub.TRANSACTION_onPreLoaded, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onReadImage(String scannedImagePath)  throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(scannedImagePath);
                    this.mRemote.transact(Stub.TRANSACTION_onReadImage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onFinishScan(int errorCode)  throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    this.mRemote.transact(Stub.TRANSACTION_onFinishScan, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under the descriptor, so that asInterface in the same process
         * returns the object itself instead of a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself for a binder in the same process, and
         * a Proxy otherwise.
         */
        public static IDriverCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IDriverCallback)) {
                return new Proxy(binder);
            }
            return (IDriverCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches each code to the matching callback. The calls are one-way, so nothing is
         * written to the reply.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)  throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    switch (code) {
                        case TRANSACTION_onStateInquired:
                            // Arguments are read left to right, in the order Proxy wrote them.
                            onStateInquired(data.readInt(), data.readInt());
                            return true;
                        case TRANSACTION_onChangeConnectedScanner:
                            onChangeConnectedScanner(data.createTypedArray(ScannerInfo.CREATOR));
                            return true;
                        case TRANSACTION_onPreLoaded:
                            // The error code must be consumed before the typed object.
                            int errorCode = data.readInt();
                            onPreLoaded(errorCode, _Parcel.readTypedObject(data, ScannerInfo.CREATOR));
                            return true;
                        case TRANSACTION_onReadImage:
                            onReadImage(data.readString());
                            return true;
                        case TRANSACTION_onFinishScan:
                            onFinishScan(data.readInt());
                            return true;
                        default:
                            return super.onTransact(code, data, reply, flags);
                    }
            }
        }
    }

    /**
     * No-op implementation with no binder.
     */
    class Default implements IDriverCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onStateInquired(int stateCode, int errorCode) throws RemoteException {
        }

        public void onChangeConnectedScanner(ScannerInfo[] scannerInfo) throws RemoteException {
        }

        public void onPreLoaded(int errorCode, ScannerInfo scannerInfo) throws RemoteException {
        }

        public void onReadImage(String scannedImagePath) throws RemoteException {
        }

        public void onFinishScan(int errorCode) throws RemoteException {
        }
    }
}
