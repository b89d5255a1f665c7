package jp.co.garmevia.cotm.sdk;

/**
 * State of the driver service, reported to clients through IDriverCallback.onStateInquired as an
 * int. The int is the ordinal, so the order of the constants must not change.
 */
public enum StateCode {
    /** No scanner is selected. */
    READY,
    /** A scanner is selected. */
    SELECTED,
    /** The selected scanner is being loaded or is loaded. */
    PRELOADING,
    /** A scan is running. */
    SCANNING,
    /** A scan is being canceled. */
    CANCELING;

    /**
     * @return the value sent through onStateInquired
     */
    public int intValue() {
        return ordinal();
    }

    /**
     * Converts the value received through onStateInquired. A value outside 0..4 gives READY, so a
     * client never switches over null.
     *
     * @param value state value
     * @return the state
     */
    public static StateCode valueOf(int value) {
        StateCode[] states = values();
        if (value < 0 || value >= states.length) {
            return READY;
        }
        return states[value];
    }
}
