/*
 * Drives SettingActivity and ScanningActivity the way another app would: each activity is built
 * with a calling package set, and its result code and result Intent are read back from its shadow.
 * Most tests first bind the driver service with the file-IO and dummy-scanner extras, so a scanner
 * with device id "FileIO:" gets listed. pickScannerAndDuplex chooses Duplex and returns the result
 * Intent, and the scanning test copies that Intent as the base of its scan request. The remaining
 * tests cover the scanner-info dialog, a scanner already selected through the service with a lock
 * id, pausing before the service connects, and a start with no calling package.
 */
package jp.co.garmevia.cotm.sdk;

import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.garmevia.cotm.Host;
import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.ProductList;
import jp.co.garmevia.cotm.stubs.StandInScanner;
import jp.co.garmevia.cotm.stubs.StandInUsbHost;

/** Other apps' entry points, as a calling app uses them. */
@RunWith(RobolectricTestRunner.class)
public class SdkActivitiesTest {
    /**
     * Set as the calling package on every activity started for result; the last test shows that
     * without one, setup throws ActivityNotFoundException.
     */
    private static final String CALLER = "com.example.caller";

    /**
     * Gives each test a fresh directory, used as the caller's scan destination.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The app's developer switches (dummy scanner) are on in the driver service, as after developer mode. */
    private static IDriverService enableDummyScanner() throws Exception {
        // Both switches go in as true boolean extras; the bound service is returned so a test can
        // drive the scanner through it directly.
        Bundle extras = new Bundle();
        extras.putBoolean("jp.co.garmevia.cotm.sdk.ENABLE_FILEIO", true);
        extras.putBoolean("jp.co.garmevia.cotm.sdk.DUMMY_SCANNER", true);
        return Host.bindDriverService(extras);
    }

    private static <T extends Activity> T startForResult(Class<T> cls, Intent intent) {
        // The calling package is set before setup(), because the refusal checked in the last test
        // already happens during setup.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        shadowOf(controller.get()).setCallingPackage(CALLER);
        return controller.setup().get();
    }

    private Intent pickScannerAndDuplex() throws Exception {
        SettingActivity activity = startForResult(SettingActivity.class, new Intent());
        // The spinner is taken as the first child of the activity_setting root, so this depends on
        // the layout putting it first.
        Spinner spinner = (Spinner) ((android.view.ViewGroup) activity.findViewById(R.id.activity_setting)).getChildAt(0);
        ListView settings = (ListView) activity.findViewById(R.id.list);
        // Waits until exactly one scanner is listed and the settings list has rows, so the dummy
        // scanner is the selected one.
        waitFor(() -> spinner.getAdapter().getCount() == 1 && settings.getAdapter().getCount() > 0);
        // Stays -1 if no row is tagged "Side"; if several are, the last one is used.
        int side = -1;
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            if ("Side".equals(((AbsSettingActivity.ItemData) settings.getAdapter().getItem(i)).getTag())) {
                side = i;
            }
        }
        settings.performItemClick(null, side, side);
        // The choice is indexed by its place in Simplex, Duplex, BlankSkip, so Duplex is item 1 of
        // the dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList("Simplex", "Duplex", "BlankSkip").indexOf("Duplex"));
        // The back key, not finish(), is what makes the activity finish with RESULT_OK and a
        // result Intent.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void settingActivityReturnsTheScannerAndItsParameters() throws Exception {
        enableDummyScanner();
        Intent result = pickScannerAndDuplex();
        // With only the dummy scanner listed, the returned scanner id must equal this exact
        // string; setParam only has to contain Side=Duplex.
        assertEquals("DR-C225,FileIO:,,FileIO:,,", result.getStringExtra("jp.co.garmevia.cotm.sdk.SettingActivity.selectScanner"));
        assertTrue(result.getStringExtra("jp.co.garmevia.cotm.sdk.SettingActivity.setParam").contains("Side=Duplex"));
    }

    @Test
    public void settingActivityKeepsTheCallersScannerWhenOpenedAgain() throws Exception {
        enableDummyScanner();
        // Plugs a DR-C240 at a USB path so the spinner lists two scanners, with the plugged one at
        // position 1.
        StandInUsbHost.plug("/dev/bus/usb/001/018", new StandInScanner(ProductList.DR_C240.getName(),
                ProductList.getScannerProductId(ProductList.DR_C240.getName()), new ArrayList<File>()), "SN0018", true);
        String[] returned = new String[2];
        // Opens the activity twice; only the first run selects position 1, and the second run must
        // already show position 1 and return the same id.
        for (int i = 0; i < 2; i++) {
            SettingActivity activity = startForResult(SettingActivity.class, new Intent());
            Spinner spinner = Host.find(activity.findViewById(R.id.activity_setting), Spinner.class);
            waitFor(() -> spinner.getAdapter().getCount() == 2);
            if (i == 0) {
                spinner.setSelection(1);
                // Runs the main looper so the selection listener has handled the change before the
                // position and result are read.
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, spinner.getSelectedItemPosition());
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            returned[i] = shadowOf(activity).getResultIntent().getStringExtra(IDriverIntent.EXTRA_SCANNER_ID);
        }
        // The returned id is passed as the assertion message so a failure shows it; it must start
        // with the product name and the USB path.
        assertTrue(returned[0], returned[0].startsWith("DR-C240,USB:/dev/bus/usb/001/018,"));
        assertEquals(returned[0], returned[1]);
    }

    @Test
    public void scanningActivityScansIntoTheCallersFolder() throws Exception {
        enableDummyScanner();
        Intent settings = pickScannerAndDuplex();
        File folder = tmp.newFolder("caller");
        // Grants storage write permission so the activity may write into the caller's folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Copying the settings result keeps its scanner id and parameters; the destination folder
        // and a Side=Simplex setting are added on top.
        Intent scan = new Intent(settings)
                .putExtra(IDriverIntent.EXTRA_SCANNED_DIRECTORY, folder.getPath())
                .putExtra(IDriverIntent.EXTRA_SCAN_SETTINGS, "Side=Simplex");
        ScanningActivity activity = startForResult(ScanningActivity.class, scan);
        // ScanningActivity finishes by itself once the scan ends.
        waitFor(activity::isFinishing);
        String[] images = shadowOf(activity).getResultIntent().getStringArrayExtra("jp.co.garmevia.cotm.sdk.ScanningActivity.images");
        // Two images are expected from this setup.
        assertEquals(2, images.length);
        String[] inFolder = folder.list();
        // File.list order is not fixed, so names are sorted; the result array must list the same
        // files as full paths in that sorted order.
        Arrays.sort(inFolder);
        assertArrayEquals(new String[] {new File(folder, inFolder[0]).getPath(), new File(folder, inFolder[1]).getPath()}, images);
    }

    /** SettingActivity once the dummy scanner is listed, and the tap on its detail icon. */
    private static SettingActivity tapScannerDetail() throws Exception {
        SettingActivity activity = startForResult(SettingActivity.class, new Intent());
        Spinner spinner = Host.find(activity.findViewById(R.id.activity_setting), Spinner.class);
        // Waits until the dummy scanner, device id "FileIO:", is the selected item.
        waitFor(() -> "FileIO:".equals(((ScannerInfo) spinner.getSelectedItem()).getDeviceId()));
        // Inflates spinner row 0 through the adapter and clicks its detail icon, as a tap on the
        // dropdown row would.
        spinner.getAdapter().getView(0, null, spinner).findViewById(R.id.actionbar_navi_item_icon).performClick();
        // Runs posted work so any dialog fragment the click adds is committed.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void scannerInfoDialogClosedWithOkIsGone() throws Exception {
        enableDummyScanner();
        SettingActivity activity = tapScannerDetail();
        String tag = ScannerInfoDialogFragment.class.getName();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((android.app.AlertDialog) info.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void scannerDetailWhileAnotherAppHoldsTheScannerEndsTheLoading() throws Exception {
        IDriverService service = enableDummyScanner();
        // Refreshes the connected-scanner list before the service selects the dummy scanner with a
        // lock id; the select must report SUCCESS before the activity is opened.
        service.triggerOnChangeConnectedScanner();
        assertEquals(ErrorCode.SUCCESS.intValue(),
                service.selectScannerWithLockId(ScannerInfo.createScannerInfo("DR-C225,FileIO:,,FileIO:,,"), 22));
        SettingActivity activity = tapScannerDetail();
        // With the scanner already held, the detail tap must still leave no fragment tagged
        // "loading".
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading"));
    }

    @Test
    public void scannerInfoShownOnceTheServiceIsGoneShowsWhatIsKnown() throws Exception {
        enableDummyScanner();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, new Intent());
        shadowOf(controller.get()).setCallingPackage(CALLER);
        // The activity is paused right after setup, so the call below happens after the pause the
        // test name ties to the service being gone.
        SettingActivity activity = controller.setup().pause().get();
        activity.showScannerInfoDialog(ScannerInfo.createScannerInfo("DR-C225,FileIO:,,FileIO:,,"));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is still added, showing what the passed ScannerInfo holds.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ScannerInfoDialogFragment.class.getName()));
    }

    @Test
    public void settingActivityPausedBeforeTheServiceConnectsUnbindsIt() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, new Intent());
        shadowOf(controller.get()).setCallingPackage(CALLER);
        // The lifecycle runs without idling the looper, so the service connection never arrives
        // before the pause; afterwards no bound connection may remain.
        controller.create().start().resume().pause();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test(expected = ActivityNotFoundException.class)
    public void settingActivityStartedWithoutForResultIsRefused() {
        // No calling package is set, which is the case the activity refuses.
        Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
    }
}
