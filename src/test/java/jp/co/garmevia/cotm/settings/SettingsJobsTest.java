/*
 * Walks through the settings, about and open-source licence screens as reached from MainActivity's
 * options menu, using the startMain, scan, output and view helpers statically imported from
 * AppUser. openSettings and closeSettings stop and then restart the MainActivity controller around
 * each SettingsActivity, as the system does when one screen covers another. One test sets
 * Build.VERSION.SDK_INT to Android 9 and registers Android9MediaStore to record the paths the app
 * inserts; the field is restored after every test. The checks cover the save folder before Android
 * 10, finishing after output, restoring the default jobs, and licence texts that must match the
 * bundled assets.
 */
package jp.co.garmevia.cotm.settings;

import static jp.co.garmevia.cotm.Host.waitFor;
import static jp.co.garmevia.cotm.output.AppUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.driver.DriverClientApplication;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.widget.CustomListItem2View;
import jp.co.garmevia.cotm.widget.MessageDialog;

/** The settings, about and licence screens, as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Passed to chooseOutput to pick the output whose results the tests look for as .jpg files.
     */
    private static final int JPEG_SAVE = 1;
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void deviceStorage() {
        useDeviceStorage();
    }

    @After
    public void sameSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** The menu's Settings: the top activity goes to the background while settings are open. */
    private static SettingsActivity openSettings(ActivityController<MainActivity> top) {
        // The menu click only records an Intent; the SettingsActivity is then built by hand from
        // that Intent.
        shadowOf(top.get()).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(top.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The top activity is paused and stopped before settings open, matching the order
        // closeSettings undoes.
        top.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    /** The toolbar's back arrow, and the top activity is in front again. */
    private static void closeSettings(ActivityController<MainActivity> top, SettingsActivity settings) throws Exception {
        // The first ImageButton in the toolbar is taken as the back arrow.
        findAll(settings.findViewById(R.id.toolbar), ImageButton.class).get(0).performClick();
        assertTrue(settings.isFinishing());
        top.restart().resume();
        waitFor(() -> true);
    }

    /**
     * The dialog the activity shows with showDialog(id, args). Robolectric's showDialog asks only
     * onCreateDialog(id), which this activity leaves alone, so here it is made as Android makes it.
     */
    private static AlertDialog shownDialog(SettingsActivity settings, int id) {
        // Builds the dialog only when none has been shown yet; otherwise the latest shown dialog
        // is returned as is.
        if (ShadowAlertDialog.getLatestAlertDialog() == null) {
            // Calls the two-argument onCreateDialog through reflection with a null Bundle, since
            // the activity only overrides that form.
            Dialog dialog = ReflectionHelpers.callInstanceMethod(settings, "onCreateDialog",
                    ReflectionHelpers.ClassParameter.from(int.class, id),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, null));
            dialog.show();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the preference with this key in the settings list. */
    private static Preference tap(SettingsActivity settings, int key) throws Exception {
        ListView list = settings.findViewById(android.R.id.list);
        // Returns null when no preference has the key, which the first test uses to prove a
        // setting is absent.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && settings.getString(key).equals(((Preference) item).getKey())) {
                // Lays the list out first so getChildAt(i) returns a row view to pass to the
                // click.
                layOut(list);
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                waitFor(() -> true);
                return (Preference) item;
            }
        }
        return null;
    }

    /** Android 9's media store, which lists a file by its path (_data). */
    public static class Android9MediaStore extends ContentProvider {
        /**
         * Each inserted path in call order; insert answers with the list size as the id, so the
         * first insert gets id 1 and the second id 2.
         */
        final List<String> listed = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Reads the path from the DATA (_data) column.
            listed.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, listed.size());
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Only insert matters to the tests; query, getType, delete and update report nothing.
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void saveFolderChosenBeforeAndroid10IsWhereJpegsGo() throws Exception {
        ActivityController<MainActivity> top = startMain();
        MainActivity main = top.get();
        // From Android 10 the app saves to the public folders and has no folder setting.
        SettingsActivity settings = openSettings(top);
        assertNull(tap(settings, R.string.pref_key_settings_destination));
        closeSettings(top, settings);

        // Acts as Android 9 from here on; the @After method restores the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Android9MediaStore mediaStore = new Android9MediaStore();
        // Registered under the media store authority, so the app's inserts reach this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        settings = openSettings(top);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Scans");
        Preference destination = tap(settings, R.string.pref_key_settings_destination);
        // Before any choice the destination summary is the public Pictures folder.
        assertEquals(pictures.getPath(), destination.getSummary().toString());
        AlertDialog picker = shownDialog(settings, 0);
        ListView folders = picker.getListView();
        // Stays -1 if no row holds the DCIM/Scans path.
        int row = -1;
        for (int i = 0; i < folders.getCount(); i++) {
            if (dcim.getPath().equals(folders.getItemAtPosition(i))) {
                row = i;
            }
        }
        // Selecting the DCIM/Scans row and pressing OK must update the preference summary to that
        // path.
        click(folders, row);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
        assertEquals(dcim.getPath(), destination.getSummary().toString());
        closeSettings(top, settings);

        chooseDummyScanner(main);
        scanCustom(main);
        runOutputFrom(top, chooseOutput(main, JPEG_SAVE));
        // Two JPEGs must land in DCIM/Scans, none in Pictures, and both paths must have been
        // inserted into the media store.
        File[] saved = listed(dcim, ".jpg");
        assertEquals(2, saved.length);
        assertEquals(0, listed(pictures, ".jpg").length);
        // containsAll checks neither order nor extra inserts.
        assertTrue(mediaStore.listed.containsAll(Arrays.asList(saved[0].getPath(), saved[1].getPath())));
    }

    @Test
    public void finishAfterOutputGoesBackToTheTopScreen() throws Exception {
        ActivityController<MainActivity> top = startMain();
        MainActivity main = top.get();
        chooseDummyScanner(main);
        scanCustom(main);
        runOutputFrom(top, chooseOutput(main, JPEG_SAVE));
        // This first output ran before auto-finish was switched on, so the viewer stays shown.
        assertEquals("ViewerFragment", content(main).getClass().getSimpleName());

        SettingsActivity settings = openSettings(top);
        CheckBoxPreference autoFinish = (CheckBoxPreference) tap(settings, R.string.pref_key_settings_auto_finish);
        // The tap toggles the checkbox, which must read checked afterwards and be what
        // getAutoFinish reports.
        assertTrue(autoFinish.isChecked());
        assertTrue(SettingsActivity.getAutoFinish(main));
        closeSettings(top, settings);

        runOutputFrom(top, chooseOutput(main, JPEG_SAVE));
        // With auto-finish on, the same output ends on TopFragment with an empty back stack.
        assertEquals("TopFragment", content(main).getClass().getSimpleName());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void restoresTheDefaultPhotoAndTextJobs() throws Exception {
        // The person had removed both default jobs from the top screen.
        DriverClientApplication app = (DriverClientApplication) RuntimeEnvironment.getApplication();
        // Keeps only the first saved job; the copy into a new list keeps what is saved apart from
        // the loaded list.
        List<JobSettingInfo> jobs = new ArrayList<>(app.getDriverPreferences().loadAutoScanJobs().subList(0, 1));
        app.getDriverPreferences().saveAutoScanJobs(jobs);
        ActivityController<MainActivity> top = startMain();
        MainActivity main = top.get();
        assertEquals(1, ((GridView) main.findViewById(R.id.gridView)).getCount());

        SettingsActivity settings = openSettings(top);
        tap(settings, R.string.pref_key_settings_restore_photo);
        // Restoring the photo job shows the restore-done toast; the text restore is tapped without
        // checking its toast.
        assertEquals(settings.getString(R.string.preferences_scan_setting_restore_done), ShadowToast.getTextOfLatestToast());
        tap(settings, R.string.pref_key_settings_restore_text);
        closeSettings(top, settings);

        GridView grid = main.findViewById(R.id.gridView);
        // The grid must grow from 1 to 3: the kept job, then the photo job at 1, then the document
        // job at 2.
        waitFor(() -> grid.getCount() == 3);
        assertEquals(JobSettingInfo.IconType.PHOTO, ((JobSettingInfo) grid.getItemAtPosition(1)).getIconType());
        assertEquals(main.getString(R.string.top_auto_photo), ((JobSettingInfo) grid.getItemAtPosition(1)).getName());
        assertEquals(JobSettingInfo.IconType.DOCUMENT, ((JobSettingInfo) grid.getItemAtPosition(2)).getIconType());
    }

    @Test
    public void aboutShowsTheVersionAndEachLicenceText() throws Exception {
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        // About is built from the Intent the menu click started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = about.findViewById(R.id.listView);
        layOut(rows);
        // The first row's value is the app version.
        assertEquals("1.0", ((CustomListItem2View) rows.getChildAt(0)).getValue().toString());
        // Row 2 must start OpenSourceActivity.
        click(rows, 2);
        Intent oss = shadowOf(about).getNextStartedActivity();
        assertEquals(OpenSourceActivity.class.getName(), oss.getComponent().getClassName());

        OpenSourceActivity licences = Robolectric.buildActivity(OpenSourceActivity.class, oss).setup().get();
        ListView list = licences.findViewById(R.id.listView);
        // Asset paths in list order; the list must have exactly as many rows as paths.
        String[] paths = {"oss/support_v4.txt", "oss/appcompat_v7.txt", "oss/disk_lru_cache.txt",
                "oss/libjpeg.txt", "oss/libpng.txt", "oss/libharu.txt"};
        assertEquals(paths.length, list.getCount());
        for (int i = 0; i < paths.length; i++) {
            click(list, i);
            DialogFragment dialog = (DialogFragment) licences.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName());
            assertNotNull(dialog);
            TextView message = dialog.getDialog().findViewById(R.id.message);
            // Waits until the dialog's message has text before it is compared.
            waitFor(() -> message.getText().length() > 0);
            String expected;
            try (InputStream in = licences.getAssets().open(paths[i])) {
                // Reads the whole asset as UTF-8; both sides are trimmed so leading and trailing
                // whitespace does not count.
                expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertEquals(expected.trim(), message.getText().toString().trim());
            // Dismissed before the next click so the next lookup by the same tag finds the next
            // licence's dialog and not this one.
            dialog.dismiss();
            waitFor(() -> true);
        }
    }
}
