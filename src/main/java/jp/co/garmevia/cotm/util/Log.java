package jp.co.garmevia.cotm.util;

/**
 * Wrapper of android.util.Log with a level filter. Messages below the current level are dropped.
 * The level is changed by setCustomLogger (NativeDriver does it from the ENABLE_LOGGER extra).
 */
public final class Log {

    /**
     * Log levels. The int values are the priorities of android.util.Log (VERBOSE 2 .. ERROR 6),
     * and NONE (7) drops everything. The driver log level is the scale of the native driver:
     * 0 = nothing, 1 = errors .. 5 = verbose.
     */
    public enum LogLevel {
        VERBOSE(android.util.Log.VERBOSE, 5),
        DEBUG(android.util.Log.DEBUG, 4),
        INFO(android.util.Log.INFO, 3),
        WARN(android.util.Log.WARN, 2),
        ERROR(android.util.Log.ERROR, 1),
        NONE(android.util.Log.ASSERT, 0);

        private final int mPriority;
        private final int mDriverLogLevel;

        LogLevel(int priority, int driverLogLevel) {
            mPriority = priority;
            mDriverLogLevel = driverLogLevel;
        }

        /**
         * @return the level handed to NativeDriver.changeLogLevel
         */
        public int getDriverLogLevel() {
            return mDriverLogLevel;
        }

        /**
         * Converts an android.util.Log priority. For example 3 gives DEBUG. Values below 2 give
         * VERBOSE and values above 6 give NONE.
         *
         * @param value priority
         * @return the level
         */
        public static LogLevel valueOf(int value) {
            if (value <= VERBOSE.mPriority) {
                return VERBOSE;
            }
            for (LogLevel level : values()) {
                if (level.mPriority == value) {
                    return level;
                }
            }
            return NONE;
        }
    }

    private static volatile LogLevel sLevel = LogLevel.DEBUG;

    private Log() {
    }

    /**
     * Changes the level of every later call.
     *
     * @param level new level; null is ignored
     */
    public static void setCustomLogger(LogLevel level) {
        if (level != null) {
            sLevel = level;
        }
    }

    /**
     * Writes a message at or above the current level. android.util.Log throws on a null message,
     * so messages go out through String.valueOf.
     */
    private static void log(int priority, String tag, String msg) {
        if (priority >= sLevel.mPriority) {
            android.util.Log.println(priority, tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        log(android.util.Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg);
    }
}
