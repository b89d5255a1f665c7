package jp.co.garmevia.cotm.sdk;

/**
 * Result codes of the scanner driver. The numbers are shared with the native driver library, which
 * returns them from its calls and receives them back from the Java transports, so each value must
 * stay exactly as it is.
 */
public enum ErrorCode {
    /** Success. */
    SUCCESS(0),
    /** Unexpected software error. */
    SOFTERROR(-1),
    /** The driver is busy with another request. */
    DRIVERBUSY(-2),
    /** No scanner is connected. */
    NODEVICE(-3),
    /** The scanner is in use by another client. */
    NODEVICE_BECAUSE_USED_BY_ANOTHER(-4),
    /** The scanner is in AutoStart (mass storage) mode. */
    NODEVICE_BECAUSE_AUTOSTART_ON(-5),
    /** No paper. After pages have been read this is the normal end of a scan. */
    NOPAPER(-6),
    /** The storage for the images is missing or cannot be written. */
    NOSDCARD(-7),
    /** The scanner is not ready. */
    NOTREADY(-8),
    /** Out of memory. */
    NOMEMORY(-9),
    /** Paper jam. */
    JAM(-10),
    /** Hardware error. */
    HARDERROR(-11),
    /** A file cannot be accessed. */
    FILEPERMISSION(-12),
    /** The paper was not fed. */
    FEEDERROR(-13),
    /** Double feed detected. */
    DOUBLEFEED(-14),
    /** The storage is full. */
    DISCFULL(-15),
    /** The cover is open. */
    COVEROPEN(-16);

    private final int mValue;

    ErrorCode(int value) {
        mValue = value;
    }

    /**
     * @return the code exchanged with the driver service and the native library
     */
    public int intValue() {
        return mValue;
    }

    /**
     * @param code result code
     * @return true only for SUCCESS
     */
    public static boolean isSuccess(int code) {
        return code == SUCCESS.mValue;
    }

    /**
     * @param code result code
     * @return true for every code except SUCCESS, including NOPAPER and unknown values
     */
    public static boolean isError(int code) {
        return code != SUCCESS.mValue;
    }
}
