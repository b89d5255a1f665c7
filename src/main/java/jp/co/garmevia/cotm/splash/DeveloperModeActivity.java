/*
 * Keeps five test settings in fields: the file I/O, dummy scanner, Wi-Fi and logger switches, plus
 * a log level. The fields are filled from the saved instance state or, on first creation, from the
 * launching intent's extras, and every change goes through the fields first. updateViews then
 * copies all of them onto the views. The footer's center button is the only way forward: it turns
 * the fields into extras on a copy of the launch intent.
 */
package jp.co.garmevia.cotm.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.widget.CustomListItem2View;
import jp.co.garmevia.cotm.widget.CustomSwitch;
import jp.co.garmevia.cotm.widget.FooterView;

/**
 * デベロッパーモード画面.
 *
 * SplashActivity starts this after seven taps on its icon, for a result, with the launch intent's
 * action, type and extras. It sets the driver's test switches that NativeDriver.setSpecialState
 * reads, then goes on into MainActivity with them as extras (MainActivity hands its extras to the
 * driver service). Like the splash, it passes MainActivity's result back and finishes when
 * MainActivity returns.
 */
public class DeveloperModeActivity extends AppCompatActivity {

    /* NativeDriver.setSpecialState() が読む extras */
    public static final String EXTRA_ENABLE_FILEIO = "jp.co.garmevia.cotm.sdk.ENABLE_FILEIO";
    public static final String EXTRA_DUMMY_SCANNER = "jp.co.garmevia.cotm.sdk.DUMMY_SCANNER";
    /**
     * Unlike the other three switches, this key carries an int log level, and its mere presence
     * means the logger is on.
     */
    public static final String EXTRA_ENABLE_LOGGER = "jp.co.garmevia.cotm.sdk.ENABLE_LOGGER";
    public static final String EXTRA_ENABLE_WIFI = "jp.co.garmevia.cotm.sdk.ENABLE_WIFI";

    /* onActivityResult() 用の requestCode */
    private static final int REQUEST_CODE_MAIN = 1;

    /*
     * ログレベル (android.util.Log の VERBOSE..ASSERT と同じ値, util.Log.LogLevel.valueOf() が読む. 7 は NONE).
     * The default, 3, is the one NativeDriver uses when the extra holds no int.
     */
    private static final int[] LOG_LEVELS = {2, 3, 4, 5, 6, 7};
    /**
     * Serves both as the initial mLogLevel and as the fallback when the logger extra exists but
     * holds no int.
     */
    private static final int DEFAULT_LOG_LEVEL = 3;

    /* 状態保存用のキー */
    private static final String KEY_FILEIO = DeveloperModeActivity.class.getName() + ".KEY_FILEIO";
    /**
     * The keys are prefixed with the class name so they stay apart from the other entries the
     * framework saves in the same Bundle.
     */
    private static final String KEY_DUMMY_SCANNER = DeveloperModeActivity.class.getName() + ".KEY_DUMMY_SCANNER";
    private static final String KEY_WIFI = DeveloperModeActivity.class.getName() + ".KEY_WIFI";
    private static final String KEY_LOGGER = DeveloperModeActivity.class.getName() + ".KEY_LOGGER";
    private static final String KEY_LOG_LEVEL = DeveloperModeActivity.class.getName() + ".KEY_LOG_LEVEL";

    /**
     * These defaults (Wi-Fi on, everything else off) are used whenever neither the saved state nor
     * the launch extras hold a key.
     */
    private boolean mFileIO = false;
    private boolean mDummyScanner = false;
    private boolean mWifi = true;
    private boolean mLogger = false;
    private int mLogLevel = DEFAULT_LOG_LEVEL;

    /**
     * The views are looked up in onCreate, so updateViews may only run after that point.
     */
    private CustomSwitch mFileIOView;
    private CustomSwitch mDummyScannerView;
    private CustomSwitch mWifiView;
    private CustomSwitch mLoggerView;
    private CustomListItem2View mLogLevelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_mode);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.devmode_title);
        }

        // Saved state takes priority over the intent, so after a rotation the user's toggles
        // survive instead of reverting to the launch extras.
        if (savedInstanceState != null) {
            mFileIO = savedInstanceState.getBoolean(KEY_FILEIO, mFileIO);
            mDummyScanner = savedInstanceState.getBoolean(KEY_DUMMY_SCANNER, mDummyScanner);
            mWifi = savedInstanceState.getBoolean(KEY_WIFI, mWifi);
            mLogger = savedInstanceState.getBoolean(KEY_LOGGER, mLogger);
            mLogLevel = savedInstanceState.getInt(KEY_LOG_LEVEL, mLogLevel);
        } else {
            // Switches already present in the launching intent are shown as they are.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mFileIO = extras.getBoolean(EXTRA_ENABLE_FILEIO, mFileIO);
                mDummyScanner = extras.getBoolean(EXTRA_DUMMY_SCANNER, mDummyScanner);
                mWifi = extras.getBoolean(EXTRA_ENABLE_WIFI, mWifi);
                // The logger flag comes from whether the key is present, not from its value: an
                // int extra of 5 gives logger on at level 5, while a boolean extra makes getInt
                // return the default 3.
                if (extras.containsKey(EXTRA_ENABLE_LOGGER)) {
                    mLogger = true;
                    mLogLevel = extras.getInt(EXTRA_ENABLE_LOGGER, DEFAULT_LOG_LEVEL);
                }
            }
        }

        // The field is the source of truth: each click flips it and then redraws, rather than
        // reading the switch's own checked state.
        mFileIOView = (CustomSwitch) findViewById(R.id.devmodeFileIO);
        mFileIOView.setTitle(R.string.devmode_enable_fileio);
        mFileIOView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileIO = !mFileIO;
                updateViews();
            }
        });

        mDummyScannerView = (CustomSwitch) findViewById(R.id.devmodeDummyScanner);
        mDummyScannerView.setTitle(R.string.devmode_dummy_scanner);
        mDummyScannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDummyScanner = !mDummyScanner;
                updateViews();
            }
        });

        mWifiView = (CustomSwitch) findViewById(R.id.devmodeWifi);
        mWifiView.setTitle(R.string.devmode_enable_wifi);
        mWifiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWifi = !mWifi;
                updateViews();
            }
        });

        mLoggerView = (CustomSwitch) findViewById(R.id.devmodeLogger);
        mLoggerView.setTitle(R.string.devmode_enable_logger);
        mLoggerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLogger = !mLogger;
                updateViews();
            }
        });

        mLogLevelView = (CustomListItem2View) findViewById(R.id.devmodeLogLevel);
        mLogLevelView.setTitle(R.string.devmode_log_level);
        mLogLevelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogLevelDialog();
            }
        });

        FooterView footer = (FooterView) findViewById(R.id.footerView);
        // Only the center button acts; the left and right callbacks are empty.
        footer.setOnClickListener(new FooterView.OnClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onCenterClick() {
                startMainActivity();
            }

            @Override
            public void onRightClick() {
            }
        });

        // Pushes the restored or default fields onto the freshly found views.
        updateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These mirror the reads at the top of onCreate; a key renamed here must also be renamed
        // there.
        outState.putBoolean(KEY_FILEIO, mFileIO);
        outState.putBoolean(KEY_DUMMY_SCANNER, mDummyScanner);
        outState.putBoolean(KEY_WIFI, mWifi);
        outState.putBoolean(KEY_LOGGER, mLogger);
        outState.putInt(KEY_LOG_LEVEL, mLogLevel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from any other request code are ignored.
        if (requestCode == REQUEST_CODE_MAIN) {
            // Passes the main screen's result up to the splash, which then finishes too.
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * 設定したスイッチを extras にして MainActivity へ進む
     */
    private void startMainActivity() {
        Intent mainIntent = new Intent(getApplication(), MainActivity.class);
        mainIntent.setAction(getIntent().getAction());
        mainIntent.setType(getIntent().getType());
        // All launch extras are copied first, so the puts below override any switch values the
        // launcher already sent under the same keys.
        mainIntent.putExtras(getIntent());

        mainIntent.putExtra(EXTRA_ENABLE_FILEIO, mFileIO);
        mainIntent.putExtra(EXTRA_DUMMY_SCANNER, mDummyScanner);
        mainIntent.putExtra(EXTRA_ENABLE_WIFI, mWifi);
        if (mLogger) {
            // Enabled means the key holds the chosen level, for example 4 when the third dialog
            // entry was picked.
            mainIntent.putExtra(EXTRA_ENABLE_LOGGER, mLogLevel);
        } else {
            // Without the key the driver keeps its own logger setting.
            mainIntent.removeExtra(EXTRA_ENABLE_LOGGER);
        }

        // The result comes back through onActivityResult with REQUEST_CODE_MAIN.
        startActivityForResult(mainIntent, REQUEST_CODE_MAIN);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void showLogLevelDialog() {
        String[] names = getResources().getStringArray(R.array.devmode_log_level_names);
        // When mLogLevel is not in LOG_LEVELS this is -1, so the dialog opens with no entry
        // checked.
        int checked = indexOfLogLevel(mLogLevel);
        new AlertDialog.Builder(this)
                .setTitle(R.string.devmode_log_level)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index maps into LOG_LEVELS, for example which 0 gives 2 and which 5
                        // gives 7; an index outside the table changes nothing and only closes the
                        // dialog.
                        if (which >= 0 && which < LOG_LEVELS.length) {
                            mLogLevel = LOG_LEVELS[which];
                            // Choosing a level turns the logger on.
                            mLogger = true;
                            updateViews();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void updateViews() {
        mFileIOView.setChecked(mFileIO);
        mDummyScannerView.setChecked(mDummyScanner);
        mWifiView.setChecked(mWifi);
        mLoggerView.setChecked(mLogger);

        String[] names = getResources().getStringArray(R.array.devmode_log_level_names);
        int index = indexOfLogLevel(mLogLevel);
        // A level missing from the table, or a names array shorter than the table, shows the raw
        // number instead, for example "9".
        String name = (index >= 0 && index < names.length) ? names[index] : String.valueOf(mLogLevel);
        mLogLevelView.setValue(name);
    }

    /**
     * A linear search over the six levels that returns -1 when the level is not found.
     */
    private static int indexOfLogLevel(int level) {
        for (int i = 0; i < LOG_LEVELS.length; i++) {
            if (LOG_LEVELS[i] == level) {
                return i;
            }
        }
        return -1;
    }
}
