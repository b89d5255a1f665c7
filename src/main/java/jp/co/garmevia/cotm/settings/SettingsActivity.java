/*
 * Hosts the settings screen as a PreferenceActivity whose preferences are inflated from
 * preferences_settings and bound to the shared preferences file named by pref_key, the same file
 * getAutoFinish reads from elsewhere. onCreate sets up a tinted toolbar, inflates the preferences,
 * then wires the save-destination row and the two scan-restore rows. The destination row opens a
 * single-choice folder dialog through showDialog and onCreateDialog. Confirming that dialog stores
 * the path through the application's DriverPreferences and mirrors it in the row's summary, which
 * createFolderPicker reads back as the current choice.
 */
package jp.co.garmevia.cotm.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.DriverClientApplication;
import jp.co.garmevia.cotm.output.OutputIntentUtil;
import jp.co.garmevia.cotm.util.KindleInfo;

/**
 * 設定Activity.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
    /** デフォルト値：自動終了設定 */
    private static final boolean DEFAULT_AUTO_FINISH = false;
    /** ダイヤログID：フォルダ選択ダイヤログ */
    private static final int DIALOG_FOLDER_PICKER = 0;
    /** 保存先表示用Preference */
    private Preference mDestination;

    /**
     * 自動終了設定を取得します.
     * @param context コンテキスト
     * @return 自動終了設定
     */
    public static boolean getAutoFinish(Context context) {
        // This name must match the one passed to setSharedPreferencesName in onCreate, or this
        // method would read a different file from the one the settings screen writes.
        String prefsName = context.getString(R.string.pref_key);
        String prefsKey = context.getString(R.string.pref_key_settings_auto_finish);
        SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);

        // Returns false when the key has never been written.
        return preferences.getBoolean(prefsKey, DEFAULT_AUTO_FINISH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(getString(R.string.pref_key));
        setContentView(R.layout.activity_settings);

        int iconId;
        // On API 11 and later, the theme's homeAsUpIndicator is used, falling back to the support
        // drawable if the theme does not define it. Older versions use the support drawable
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            iconId = getHomeAsUpIndicatorId(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        } else {
            iconId = R.drawable.abc_ic_ab_back_mtrl_am_alpha;
        }

        int iconColor = ContextCompat.getColor(this, R.color.text_color_white);
        Drawable imgNav = ContextCompat.getDrawable(this, iconId);
        imgNav.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_settings);
        toolbar.setTitleTextColor(iconColor);
        toolbar.setNavigationIcon(imgNav);
        toolbar.setNavigationContentDescription(R.string.abc_action_bar_up_description);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow goes through finish so the grow exit animation plays.
                finish();
            }
        });
        addPreferencesFromResource(R.xml.preferences_settings);

        initializeDestination();
        initializeRestore();
    }

    @Override
    public void finish() {
        super.finish();
        // Placed after super.finish so it replaces the default closing transition.
        overridePendingTransition(R.anim.grow_fade_in, R.anim.grow_fade_out);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            case DIALOG_FOLDER_PICKER:
                dialog = createFolderPicker();
                break;

            default:
                // Any unknown id yields null, meaning there is no dialog to show.
                dialog = null;
                break;
        }

        return dialog;
    }

    /**
     * 保存先設定を初期化します.
     */
    @SuppressLint("NewApi")
    private void initializeDestination() {
        mDestination = findPreference(getString(R.string.pref_key_settings_destination));
        // The destination row is removed on devices KindleInfo flags, and on API 29 (Q) and later.
        // The summary and click listener are set only in the last branch, so createFolderPicker
        // can only be reached there.
        if (KindleInfo.isKindle()) {
            // Kindleの場合は項目自体削除
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_key_settings_general));
            category.removePreference(mDestination);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 以上では項目自体を削除
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_key_settings_general));
            category.removePreference(mDestination);
        } else {
            mDestination.setSummary(loadSavingDirectoryPath());
            mDestination.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The first showDialog call makes the activity build the dialog through
                    // onCreateDialog. Later calls reuse that same dialog, so its option list is
                    // the one built on first opening.
                    showDialog(DIALOG_FOLDER_PICKER, null);
                    return true;
                }
            });
        }
    }

    /**
     * スキャン設定の復元処理を初期化します.
     */
    private void initializeRestore() {
        // 写真向け
        Preference pickerPhoto = findPreference(getString(R.string.pref_key_settings_restore_photo));
        pickerPhoto.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DriverClientApplication application = (DriverClientApplication) getApplication();
                // Restores the photo scan settings held in DriverPreferences, then confirms with a
                // short toast. Returning true marks the click as handled.
                application.getDriverPreferences().restorePhotoAutoScanJob();

                String message = getString(R.string.preferences_scan_setting_restore_done);
                Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // 文字向け
        Preference pickerText = findPreference(getString(R.string.pref_key_settings_restore_text));
        pickerText.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DriverClientApplication application = (DriverClientApplication) getApplication();
                // Same as the photo row, but restores the text scan settings.
                application.getDriverPreferences().restoreTextAutoScanJob();

                String message = getString(R.string.preferences_scan_setting_restore_done);
                Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * CamiApp連携設定を初期化します.
     */
    private void initializeCamiAppSetting() {
        // If OutputIntentUtil reports the external app installed, clicking this row starts that
        // app's settings intent, built with this package's name.
        Preference cami = findPreference(getString(R.string.pref_key_settings_camiapp_setting));
        if (OutputIntentUtil.isCamiAppInstalled(getPackageManager())) {
            cami.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = OutputIntentUtil.newCamiAppSettingIntent(getPackageName());
                    startActivity(intent);
                    return true;
                }
            });
        } else {
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_key_settings_camiapp));
            // Otherwise the whole category is removed from the preference screen, not just this
            // one row.
            getPreferenceScreen().removePreference(category);
        }
    }

    /**
     * フォルダ選択ダイヤログを作成します.
     * @return 作成したダイヤログ
     */
    private Dialog createFolderPicker() {
        // 保存先のリストを作成
        String appDir = getString(R.string.path_app_dir_name);
        // The summary holds the last path shown or saved, so it serves as the current choice.
        File current = new File(mDestination.getSummary().toString());

        // A HashSet drops duplicate entries, so a current path equal to the Pictures directory
        // appears once. Its iteration order is not the order of the add calls, so rows may appear
        // in any order.
        Set<File> paths = new HashSet<>();
        paths.add(new File(Environment.getExternalStorageDirectory(), appDir));
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        paths.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), appDir));

        // DIRECTORY_DOCUMENTS exists only from API 19 (KITKAT).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            paths.add(getExternalStoragePublicDocumentsDirectory());
        }

        // The current path is offered only if it exists on disk.
        if (current.exists()) {
            paths.add(current);
        }

        // 一覧表示用の配列に変換
        final String[] options = new String[paths.size()];
        // Stays 1 when current is not in the set. For example, if the current path does not exist
        // and matches no candidate, the second row is preselected.
        int currentIndex = 1;
        int i = 0;
        for (File path : paths) {
            options[i] = path.getAbsolutePath();
            if (path.equals(current)) {
                currentIndex = i;
            }
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // No item listener is set, so the choice lives only in the ListView's checked state, which
        // is read when OK is pressed.
        builder.setSingleChoiceItems(options, currentIndex, null);
        builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alert = (AlertDialog) dialog;
                        ListView list = alert.getListView();
                        // The checked position indexes options because the dialog's rows were
                        // built from that array in the same order.
                        String path = options[list.getCheckedItemPosition()];
                        saveSavingDirectoryPath(path);
                        // Updating the summary shows the new path in the row right away.
                        mDestination.setSummary(path);
                    }
                }
        );

        return builder.create();
    }

    /**
     * 公開ドキュメントディレクトリを取得します.
     * @return ドキュメントディレクトリ
     */
    @SuppressLint("NewApi")
    private File getExternalStoragePublicDocumentsDirectory() {
        // The only caller runs this on API 19 and later, where DIRECTORY_DOCUMENTS is defined.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * テーマのホームアップアイコンのリソースIDを取得します.
     * @param defaultId 取得できない場合のリソースID
     * @return アイコンのリソースID
     */
    @SuppressLint("NewApi")
    private int getHomeAsUpIndicatorId(int defaultId) {
        int[] attrs = new int[] {android.R.attr.homeAsUpIndicator};
        // Resolves the attribute against this activity's current theme.
        TypedArray a = obtainStyledAttributes(attrs);
        try {
            // Index 0 is the only requested attribute. defaultId is returned when the theme does
            // not define it.
            return a.getResourceId(0, defaultId);
        } finally {
            // The finally block recycles the array after the return value has been computed.
            a.recycle();
        }
    }

    /**
     * 保存先設定を取得します.
     * @return 保存先のパス
     */
    private String loadSavingDirectoryPath() {
        DriverClientApplication app = (DriverClientApplication) getApplication();
        // The cast requires the application class to be DriverClientApplication.
        return app.getDriverPreferences().loadSavingDirectory();
    }

    /**
     * 保存先設定を保存します.
     * @param path 保存先のパス
     */
    private void saveSavingDirectoryPath(String path) {
        DriverClientApplication app = (DriverClientApplication) getApplication();
        // Saved through DriverPreferences, the same store that loadSavingDirectoryPath reads from.
        app.getDriverPreferences().saveSavingDirectory(path);
    }
}
