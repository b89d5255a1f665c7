/*
 * Stores driver settings in SharedPreferences: the selected scanner, a list of auto-scan jobs, a
 * custom and a favorite job, and the saving directory. Each job's fields live under its key prefix
 * plus a suffix such as "_name", and outputs are stored as intent URIs. Missing or unparsable
 * values fall back to built-in defaults. In the auto-scan list, index 0 is always the add-job
 * placeholder: save skips it and load prepends a fresh one. Writes use commit, so they block until
 * stored.
 */
package jp.co.garmevia.cotm.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.sdk.ScannerInfo;

public class DriverPreference
{
    /**
     * Resource string that names the main preference file; it is also the file used when the
     * requested package is this app.
     */
    private final String mPrefKey;
    private final Context mApplicationContext;
    private final SharedPreferences mMyData;
    private final String mMyPackageName;

    private static final String PREF_KEY_V4_FAVORITE_SCAN_JOB = "favorite_scan_job";
    private static final String PREF_KEY_V4_FAVORITE_SCAN_JOB_OUTPUT_ENABLED = "favorite_scan_job_output_enabled";
    private static final String PREF_KEY_V3_CUSTOM_SCAN_JOB = "custom_scan_job";
    private static final String PREF_KEY_V3_CUSTOM_SCAN_JOB_OUTPUT_ENABLED = "custom_scan_job_output_enabled";
    /**
     * Index key for one auto-scan job; for example, i = 2 gives "auto_scan_job_2", and its name is
     * then stored at "auto_scan_job_2_name".
     */
    private static final String PREF_KEY_V3_AUTO_SCAN_JOB_FORMAT = "auto_scan_job_%d";
    /**
     * Read with a default of -1, so a count that was never stored selects the default job list.
     */
    private static final String PREF_KEY_V3_AUTO_SCAN_JOB_COUNT = "auto_scan_job_count";
    private static final String PREF_KEY_V3_SCAN_JOB_NAME = "_name";
    private static final String PREF_KEY_V3_SCAN_JOB_ICON = "_icon";
    private static final String PREF_KEY_V3_SCAN_JOB_SETTINGS = "_settings";
    private static final String PREF_KEY_V3_SCAN_JOB_OUTPUT = "_output";

    private static final String PREF_KEY_PRODUCT = "product";
    private static final String PREF_KEY_MAC = "mac";
    private static final String PREF_KEY_DEVICE = "device";
    private static final String PREF_KEY_DEVICE_NAME = "device_name";
    private static final String PREF_KEY_SERIAL = "serial";
    private static final String PREF_KEY_HOST = "host";

    public DriverPreference(Context context) {
        mPrefKey = context.getResources().getString(R.string.pref_key);
        mApplicationContext = context.getApplicationContext();
        mMyData = mApplicationContext.getSharedPreferences(mPrefKey, android.content.Context.MODE_PRIVATE);
        mMyPackageName = mApplicationContext.getPackageName();
    }

    /**
     * All six fields default to empty; an empty product name means nothing is selected and gives
     * null, while other empty fields are passed through into the returned ScannerInfo.
     */
    public ScannerInfo loadSelectedScanner(String pkgName) {
        SharedPreferences pref = getDriverPreferences(pkgName);

        String product = pref.getString(PREF_KEY_PRODUCT, "");
        String mac = pref.getString(PREF_KEY_MAC, "");
        String deviceID = pref.getString(PREF_KEY_DEVICE, "");
        String deviceName = pref.getString(PREF_KEY_DEVICE_NAME, "");
        String serial = pref.getString(PREF_KEY_SERIAL, "");
        String host = pref.getString(PREF_KEY_HOST, "");

        if( product.length() == 0 ) {
            return null;
        }

        return new ScannerInfo(product, deviceID, mac, deviceName, serial, host );
    }

    /**
     * scannerInfo must be non-null; the fields are committed together in one editor.
     */
    public void saveSelectedScanner(String pkgName, ScannerInfo scannerInfo) {
        SharedPreferences.Editor editor = getDriverPreferences(pkgName).edit();
        editor.putString(PREF_KEY_PRODUCT, scannerInfo.getProductName() );
        editor.putString(PREF_KEY_MAC, scannerInfo.getMac() );
        editor.putString(PREF_KEY_DEVICE, scannerInfo.getDeviceId() );
        editor.putString(PREF_KEY_DEVICE_NAME, scannerInfo.getDeviceName() );
        editor.putString(PREF_KEY_SERIAL, scannerInfo.getSerial() );
        editor.putString(PREF_KEY_HOST, scannerInfo.getHost() );
        editor.commit();
    }

    /**
     * A negative stored count gives the three default jobs. Otherwise the placeholder comes first,
     * followed by the stored jobs in index order; for example, a count of 2 gives [placeholder,
     * job 0, job 1], and a count of 0 gives the placeholder alone.
     */
    public List<JobSettingInfo> loadAutoScanJobs() {
        {
            final int autoScanJobCount = mMyData.getInt( PREF_KEY_V3_AUTO_SCAN_JOB_COUNT, -1 );
            if( autoScanJobCount < 0 ) {
                return defaultAutoScanJobs();
            }

            List<JobSettingInfo> items = new ArrayList< JobSettingInfo >();
            {
                items.add( defaultNewJob() );
            }
            for( int i = 0 ; i < autoScanJobCount ; ++i ){
                String prefKey = String.format( Locale.ENGLISH, PREF_KEY_V3_AUTO_SCAN_JOB_FORMAT, i );
                JobSettingInfo job = loadJob( prefKey );
                items.add( job );
            }

            return items;
        }
    }

    /**
     * Item i is stored at index i-1 and the count is set to size-1; for example, size 3 writes
     * indexes 0 and 1 with count 2. An empty list stores -1, so the next load returns the
     * defaults. Entries above the count stay stored but are not read.
     */
    public void saveAutoScanJobs(List<JobSettingInfo> items) {
        {
            final int size = items.size();
            for( int i = 1 ; i < size ; ++i ){
                String prefKey = String.format( Locale.ENGLISH, PREF_KEY_V3_AUTO_SCAN_JOB_FORMAT, i - 1 );
                JobSettingInfo item = items.get( i );
                saveJob( prefKey, item );
            }
            mMyData.edit().putInt( PREF_KEY_V3_AUTO_SCAN_JOB_COUNT, size - 1 ).commit();
        }
    }

    /**
     * Loads the current list, appends a default photo job at the end and saves it, so the stored
     * count grows by one.
     */
    public void restorePhotoAutoScanJob()
    {
        {
            List<JobSettingInfo> items = loadAutoScanJobs();
            {
                JobSettingInfo photo = defaultPhotoJob();
                items.add( photo );
            }
            saveAutoScanJobs( items );
        }
    }

    /**
     * Same as restorePhotoAutoScanJob, but appends the default document job.
     */
    public void restoreTextAutoScanJob()
    {
        {
            List<JobSettingInfo> items = loadAutoScanJobs();
            {
                JobSettingInfo text = defaultTextJob();
                items.add( text );
            }
            saveAutoScanJobs( items );
        }
    }

    /**
     * Uses the custom-job prefix, so the setting is read from "custom_scan_job_settings".
     */
    public ScanSettingInfo loadCustomScanJobScanSetting() {
        return loadJobScanSettings( PREF_KEY_V3_CUSTOM_SCAN_JOB );
    }

    public boolean loadCustomScanJobOutputEnabled()
    {
        return mMyData.getBoolean( PREF_KEY_V3_CUSTOM_SCAN_JOB_OUTPUT_ENABLED, false );
    }

    /**
     * Returns null when the flag is off, whatever URI is stored; when the flag is on with no
     * stored URI, the result is also null, through defaultJobOutput.
     */
    public Intent loadCustomScanJobOutput() {
        if(!loadCustomScanJobOutputEnabled()) {
            return null;
        }
        return loadJobOutput( PREF_KEY_V3_CUSTOM_SCAN_JOB );
    }

    /**
     * Always returns the built-in favorite settings and never reads storage;
     * loadScanJobScanSetting reads the stored favorite job.
     */
    public ScanSettingInfo loadFavoriteScanJobScanSetting() {
        return defaultFavoriteScanSettings();
    }

    /**
     * Reads "favorite_scan_job_settings", falling back to the locale-based defaults.
     */
    public ScanSettingInfo loadScanJobScanSetting() {
        return loadJobScanSettings( PREF_KEY_V4_FAVORITE_SCAN_JOB );
    }

    public boolean loadScanJobOutputEnabled()
    {
        return mMyData.getBoolean( PREF_KEY_V4_FAVORITE_SCAN_JOB_OUTPUT_ENABLED, false );
    }

    public Intent loadScanJobOutput()
    {
        if(!loadScanJobOutputEnabled()) {
            return null;
        }
        return loadJobOutput( PREF_KEY_V4_FAVORITE_SCAN_JOB );
    }

    public void saveCustomScanJobScanSetting(ScanSettingInfo s) {
        SharedPreferences.Editor te = mMyData.edit();
        saveJobScanSettings( te, PREF_KEY_V3_CUSTOM_SCAN_JOB, s );
        te.commit();
    }

    public void saveCustomScanJobOutputEnabled(boolean isEnabled)
    {
        mMyData.edit().putBoolean( PREF_KEY_V3_CUSTOM_SCAN_JOB_OUTPUT_ENABLED, isEnabled ).commit();
    }

    public void saveCustomScanJobOutput(Intent output)
    {
        SharedPreferences.Editor te = mMyData.edit();
        saveJobOutput( te, PREF_KEY_V3_CUSTOM_SCAN_JOB, output );
        te.commit();
    }

    public void saveScanJobScanSetting(ScanSettingInfo s)
    {
        SharedPreferences.Editor te = mMyData.edit();
        saveJobScanSettings( te, PREF_KEY_V4_FAVORITE_SCAN_JOB, s );
        te.commit();
    }

    public void saveScanJobOutputEnabled(boolean isEnabled)
    {
        mMyData.edit().putBoolean( PREF_KEY_V4_FAVORITE_SCAN_JOB_OUTPUT_ENABLED, isEnabled ).commit();
    }

    public void saveScanJobOutput(Intent output)
    {
        SharedPreferences.Editor te = mMyData.edit();
        saveJobOutput( te, PREF_KEY_V4_FAVORITE_SCAN_JOB, output );
        te.commit();
    }

    /**
     * Falls back to the absolute path of the public Pictures directory when no destination is
     * stored.
     */
    public String loadSavingDirectory() {
        String d = defaultSavingDirectory().getAbsolutePath();
        String key = mApplicationContext.getResources().getString(R.string.pref_key_settings_destination);
        return mMyData.getString(key, d);
    }

    public void saveSavingDirectory(String d)
    {
        String key = mApplicationContext.getResources().getString(R.string.pref_key_settings_destination);
        mMyData.edit().putString( key, d ).commit();
    }

    /**
     * Each of the four fields falls back to its default on its own, so a partly stored job still
     * loads.
     */
    private JobSettingInfo loadJob(String prefKey) {
        String name = loadJobName(prefKey);
        JobSettingInfo.IconType icon = loadJobIcon(prefKey);
        ScanSettingInfo scanSettings = loadJobScanSettings(prefKey);
        Intent output = loadJobOutput( prefKey );
        return new JobSettingInfo(name, icon, scanSettings, output);
    }

    private String loadJobName(String prefKey) {
        String key = prefKey + PREF_KEY_V3_SCAN_JOB_NAME;
        String name = mMyData.getString(key, "");
        // defaultJobName also returns an empty string, so a missing name stays empty.
        return ( name.length() == 0 ) ? defaultJobName() : name;
    }

    private JobSettingInfo.IconType loadJobIcon(String prefKey) {
        String key = prefKey + PREF_KEY_V3_SCAN_JOB_ICON;
        int icon = mMyData.getInt(key, -1);
        // -1 marks an absent icon; any other stored int is passed to IconType.valueOf.
        return ( icon == -1 ) ? defaultJobIcon() : JobSettingInfo.IconType.valueOf( icon );
    }

    private ScanSettingInfo loadJobScanSettings(String prefKey) {
        String key = prefKey + PREF_KEY_V3_SCAN_JOB_SETTINGS;
        String s = mMyData.getString(key, "");
        // An absent key hands "" to the parser; a null parse result gives defaults for the current
        // locale. The stored form is ScanSettingInfo.toString, so load and save rely on that round
        // trip.
        ScanSettingInfo parsed = ScanSettingInfo.newScanSettingInfo(s);
        return ( parsed == null ) ? defaultJobScanSettings() : parsed;
    }

    private Intent loadJobOutput(String prefKey) {
        String key = prefKey + PREF_KEY_V3_SCAN_JOB_OUTPUT;
        String s = mMyData.getString(key, "");
        if( s.length() > 0 ){
            try {
                // Restores the intent from the URI_INTENT_SCHEME string written by saveJobOutput;
                // if parsing fails, the error is printed and the default null output is used.
                return Intent.parseUri( s, Intent.URI_INTENT_SCHEME );
            }
            catch( URISyntaxException e ){
                e.printStackTrace();
            }
        }
        return defaultJobOutput();
    }

    /**
     * Writes all four fields through one editor with one final commit.
     */
    private void saveJob(String prefKey, JobSettingInfo j) {
        SharedPreferences.Editor te = mMyData.edit();
        saveJobName( te, prefKey, j.getName() );
        saveJobIcon( te, prefKey, j.getIconType() );
        saveJobScanSettings( te, prefKey, j.getSetting() );
        saveJobOutput( te, prefKey, j.getOutput() );
        te.commit();
    }

    private void saveJobName(SharedPreferences.Editor te, String prefKey, String name) {
        String key = prefKey + PREF_KEY_V3_SCAN_JOB_NAME;
        te.putString(key, name);
    }

    private void saveJobIcon(SharedPreferences.Editor te, String prefKey, JobSettingInfo.IconType icon) {
        String key = prefKey + PREF_KEY_V3_SCAN_JOB_ICON;
        te.putInt(key, icon.intValue());
    }

    /**
     * s must be non-null, since toString is called on it.
     */
    private void saveJobScanSettings(SharedPreferences.Editor te, String prefKey, ScanSettingInfo s) {
        String key = prefKey + PREF_KEY_V3_SCAN_JOB_SETTINGS;
        String v = s.toString();
        te.putString(key, v).commit();
    }

    private void saveJobOutput(SharedPreferences.Editor te, String prefKey, Intent output) {
        String key = prefKey + PREF_KEY_V3_SCAN_JOB_OUTPUT;
        // A null output is stored as an empty string, which loadJobOutput reads back as the
        // default null.
        if(output == null) {
            te.putString( key, "" );
        } else {
            te.putString( key, output.toUri(Intent.URI_INTENT_SCHEME) );
        }
    }

    // NOTE: this returns name into non-localized.
    private String defaultJobName() {
        return "";
    }

    private File defaultSavingDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The order, placeholder then photo then document, matches what a stored list produces after
     * one restore of each.
     */
    private List<JobSettingInfo> defaultAutoScanJobs() {
        List<JobSettingInfo> items = new ArrayList<JobSettingInfo>();
        items.add( defaultNewJob() );
        items.add( defaultPhotoJob() );
        items.add( defaultTextJob() );
        return items;
    }

    /**
     * The placeholder uses the AddJob label, the NEW icon and photo scan settings.
     */
    private JobSettingInfo defaultNewJob() {
        String nameInLocale = mApplicationContext.getResources().getString(R.string.AddJob);
        JobSettingInfo.IconType icon = JobSettingInfo.IconType.NEW;
        ScanSettingInfo scanSettings = ScanSettingInfo.newPhotoScanSettingInfo(mApplicationContext.getResources());
        Intent output = defaultJobOutput();
        return new JobSettingInfo(nameInLocale, icon, scanSettings, output);
    }

    private JobSettingInfo defaultPhotoJob() {
        String nameInLocale = mApplicationContext.getResources().getString(R.string.top_auto_photo);
        JobSettingInfo.IconType icon = JobSettingInfo.IconType.PHOTO;
        ScanSettingInfo scanSettings = ScanSettingInfo.newPhotoScanSettingInfo(mApplicationContext.getResources());
        Intent output = defaultJobOutput();
        return new JobSettingInfo(nameInLocale, icon, scanSettings, output);
    }

    private JobSettingInfo defaultTextJob() {
        String nameInLocale = mApplicationContext.getResources().getString(R.string.top_auto_document);
        JobSettingInfo.IconType icon = JobSettingInfo.IconType.DOCUMENT;
        ScanSettingInfo scanSettings = ScanSettingInfo.newDocumentScanSettingInfo(mApplicationContext.getResources());
        Intent output = defaultJobOutput();
        return new JobSettingInfo(nameInLocale, icon, scanSettings, output);
    }

    private Intent defaultJobOutput() {
        return null;
    }

    private JobSettingInfo.IconType defaultJobIcon() {
        return JobSettingInfo.IconType.CUSTOM;
    }

    private ScanSettingInfo defaultJobScanSettings() {
        return ScanSettingInfo.newDefaultScanSettingInfo(mApplicationContext.getResources(), Locale.getDefault());
    }

    private ScanSettingInfo defaultFavoriteScanSettings() {
        return ScanSettingInfo.newFavoriteScanSettingInfo(mApplicationContext.getResources());
    }

    /**
     * This app's own package maps to the main pref_key file; any other package name selects a
     * separate preference file named after that package.
     */
    private SharedPreferences getDriverPreferences(String pkgName)
    {
        return pkgName.equals( mMyPackageName )
                ? mApplicationContext.getSharedPreferences( mPrefKey, android.content.Context.MODE_PRIVATE )
                : mApplicationContext.getSharedPreferences( pkgName, android.content.Context.MODE_PRIVATE )
                ;
    }

}
