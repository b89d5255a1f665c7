package jp.co.garmevia.cotm.sdk;

import android.content.Intent;

/**
 * Intent extras that another app puts on the Intent that starts ScanningActivity. The scanner and
 * settings keys are the result keys of SettingActivity, so the result Intent of SettingActivity can
 * be passed on as it is (after adding the directory).
 */
public final class IDriverIntent {
    /**
     * Directory (String, absolute path) where the scanned images are written.
     */
    public static final String EXTRA_SCANNED_DIRECTORY = "jp.co.garmevia.cotm.sdk.ScanningActivity.directory";

    /**
     * Scanner id (String, ScannerInfo.getScannerId()). An id with an empty device id lets
     * ScanningActivity pick a connected scanner by product name.
     */
    public static final String EXTRA_SCANNER_ID = "jp.co.garmevia.cotm.sdk.SettingActivity.selectScanner";

    /**
     * Scan settings (String, "key=value;..." as returned by getParam("#*")).
     */
    public static final String EXTRA_SCAN_SETTINGS = "jp.co.garmevia.cotm.sdk.SettingActivity.setParam";

    private IDriverIntent() {
    }

    /**
     * @param intent the Intent that started the activity
     * @return the directory, or null if it is not given
     */
    public static String getScannedDirectoryFromIntent(Intent intent) {
        return getString(intent, EXTRA_SCANNED_DIRECTORY);
    }

    /**
     * @param intent the Intent that started the activity
     * @return the scanner, or null if no scanner id is given
     */
    public static ScannerInfo getScannerInfoFromIntent(Intent intent) {
        String scannerId = getString(intent, EXTRA_SCANNER_ID);
        if (scannerId == null) {
            return null;
        }
        return ScannerInfo.createScannerInfo(scannerId);
    }

    /**
     * @param intent the Intent that started the activity
     * @return the "key=value;..." settings, or null if they are not given
     */
    public static String getScanSettingsFromIntent(Intent intent) {
        return getString(intent, EXTRA_SCAN_SETTINGS);
    }

    /**
     * An empty string counts as absent.
     */
    private static String getString(Intent intent, String key) {
        if (intent == null) {
            return null;
        }
        String value = intent.getStringExtra(key);
        if (value == null || value.length() == 0) {
            return null;
        }
        return value;
    }
}
