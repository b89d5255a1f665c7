/*
 * Holds the identity of one scanner as six text fields and converts it to and from a single
 * comma-joined scanner id and an Android Parcel. createScannerInfo parses an id and getScannerId
 * rebuilds one. equals and hashCode compare by that rebuilt id, so two objects whose six fields
 * give the same text are equal. The Parcel constructor reads the fields back in the exact order
 * writeToParcel writes them.
 */
package jp.co.garmevia.cotm.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ScannerInfo implements Parcelable {

    private static final String DELIMITER = ",";

    /**
     * Fields are taken by position, and any missing trailing ones become empty strings. Fields
     * past the sixth are dropped. String.split removes trailing empty pieces, so "P,D,,," gives
     * length 2. An id made only of commas gives length 0, the all-empty case. A null id throws
     * from split.
     */
    public static ScannerInfo createScannerInfo(String scannerId) {
        String[] splited = scannerId.split(DELIMITER);

        switch (splited.length) {
            case 0 :
                return new ScannerInfo("", "", "", "", "", "");
            case 1 :
                return new ScannerInfo(splited[0], "", "", "", "", "");
            case 2 :
                return new ScannerInfo(splited[0], splited[1], "", "", "", "");
            case 3 :
                return new ScannerInfo(splited[0], splited[1], splited[2], "", "", "");
            case 4 :
                return new ScannerInfo(splited[0], splited[1], splited[2], splited[3], "", "");
            case 5 :
                return new ScannerInfo(splited[0], splited[1], splited[2], splited[3], splited[4], "");
            default :
                return new ScannerInfo(splited[0], splited[1], splited[2], splited[3], splited[4], splited[5]);
        }
    }

    /**
     * The Parcelable contract needs this creator; it rebuilds instances through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ScannerInfo> CREATOR = new Parcelable.Creator<ScannerInfo>() {
        @Override
        public ScannerInfo createFromParcel(Parcel in) {
            return new ScannerInfo(in);
        }

        @Override
        public ScannerInfo[] newArray(int size) {
            return new ScannerInfo[size];
        }
    };

    private final String mProductName;
    private final String mDeviceId;
    private final String mMac;
    private final String mDeviceName;
    private final String mSerial;
    private final String mHost;

    /**
     * @param productName Can Not be null
     * @param deviceId    Can Not be null
     * @param mac         Can be null
     * @param deviceName  Can be null
     * @param serial      Can be null
     * @param host        Can be null
     */
    public ScannerInfo(
            String productName,
            String deviceId,
            String mac,
            String deviceName,
            String serial,
            String host) {
        if (productName == null || deviceId == null) {
            throw new NullPointerException();
        }
        mProductName = productName;
        mDeviceId = deviceId;
        mMac = mac;
        mDeviceName = deviceName;
        mSerial = serial;
        mHost = host;
    }

    public ScannerInfo(ScannerInfo info) {
        this(info.getProductName(),
                info.getDeviceId(),
                info.getMac(),
                info.getDeviceName(),
                info.getSerial(),
                info.getHost());
    }

    public String getProductName() {
        return mProductName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Null optional fields are joined as the text null. Parsing this id again with
     * createScannerInfo therefore gives the string "null" in those fields, not null.
     */
    public String getScannerId() {
        return mProductName
                + DELIMITER + mDeviceId
                + DELIMITER + mMac
                + DELIMITER + mDeviceName
                + DELIMITER + mSerial
                + DELIMITER + mHost;
    }

    public String getMac() {
        return mMac;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getSerial() {
        return mSerial;
    }

    public String getHost() {
        return mHost;
    }

    @Override
    public String toString() {
        return getScannerId();
    }

    @Override
    public boolean equals(Object object) {
        // Two instances are equal when their ids match. Because of the text conversion in
        // getScannerId, a null mac and a mac of "null" compare equal.
        if (!(object instanceof ScannerInfo)) {
            return false;
        }

        ScannerInfo another = (ScannerInfo)object;
        return another.getScannerId().equals(this.getScannerId());
    }

    @Override
    public int hashCode() {
        return this.getScannerId().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep the field order here identical to the reads in the private constructor, since
        // Parcel values are read back by position.
        dest.writeString(mProductName);
        dest.writeString(mDeviceId);
        dest.writeString(mMac);
        dest.writeString(mDeviceName);
        dest.writeString(mSerial);
        dest.writeString(mHost);
    }

    private ScannerInfo(Parcel in) {
        this(
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString());
    }
}
