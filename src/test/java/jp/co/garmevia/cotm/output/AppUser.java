package jp.co.garmevia.cotm.output;

import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.util.FileEx;
import jp.co.garmevia.cotm.viewer.ViewerFragment;
import jp.co.garmevia.cotm.widget.FooterView;

/** What a person does with the app on the way to the output screens (test helper). */
public final class AppUser {
    private AppUser() {
    }

    /**
     * As on a device, the public Pictures and Documents folders lie inside the external storage
     * (Robolectric keeps them apart); FileProvider's roots, cached per process, are read afresh.
     */
    public static void useDeviceStorage() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Opens the app past its first run, with the dummy (FileIO) scanner enabled, on the top screen. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.pref_key_init), 1).commit();
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("jp.co.garmevia.cotm.sdk.ENABLE_FILEIO", true)
                .putExtra("jp.co.garmevia.cotm.sdk.DUMMY_SCANNER", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> content(controller.get()) != null);
        return controller;
    }

    /** Scanner button, search, then the dummy scanner's row; back on the top screen. */
    public static void chooseDummyScanner(MainActivity main) throws Exception {
        main.findViewById(R.id.scannerButton).performClick();
        waitFor(() -> content(main).getClass().getSimpleName().equals("ScannersFragment"));
        main.findViewById(R.id.button).performClick();
        waitFor(() -> main.findViewById(R.id.listView) instanceof ListView
                && ((ListView) main.findViewById(R.id.listView)).getCount() > 0);
        click((ListView) main.findViewById(R.id.listView), 0);
        waitFor(() -> content(main).getClass().getSimpleName().equals("TopFragment"));
    }

    /** The custom scan tab, then its Scan button: the viewer scans the dummy scanner's two pages. */
    public static ViewerFragment scanCustom(MainActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        waitFor(() -> main.findViewById(R.id.footerView) != null);
        centre((FooterView) main.findViewById(R.id.footerView)).performClick();
        waitFor(() -> content(main) instanceof ViewerFragment);
        final ViewerFragment viewer = (ViewerFragment) content(main);
        waitFor(() -> !main.isScanning()
                && viewer.getChildFragmentManager().findFragmentByTag("scanning") == null
                && FileEx.listImageFullPaths(main.getScannedDirectory()).length == 2);
        return viewer;
    }

    /** The viewer's save/send button, then a row of the output list; returns the intent the app starts. */
    public static Intent chooseOutput(MainActivity main, int row) throws Exception {
        centre((FooterView) main.findViewById(R.id.footerView)).performClick();
        waitFor(() -> content(main) instanceof OutputExecutionFragment);
        click((ListView) main.findViewById(R.id.listView), row);
        return outputStarted(main);
    }

    /** The output screen the app has started (for a result); fails if there is none yet. */
    public static Intent outputStarted(MainActivity main) throws Exception {
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity();
        assertEquals(OutputProgressActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Runs the output screen as the app started it; waits until it closes or hands over to another app. */
    public static Activity runOutput(Intent started) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Activity progress = Robolectric.buildActivity(OutputProgressActivity.class, started).setup().get();
        waitFor(() -> progress.isFinishing() || shadowOf(progress).peekNextStartedActivity() != null);
        return progress;
    }

    /**
     * The top activity goes to the background while the output screen runs, then comes back with
     * its result (a save closes the output screen at once).
     */
    public static Activity runOutputFrom(ActivityController<MainActivity> main, Intent started) throws Exception {
        main.pause().stop();
        Activity progress = runOutput(started);
        assertTrue(progress.isFinishing());
        main.restart();
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, null);
        main.resume();
        waitFor(() -> true);
        return progress;
    }

    public static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public static View centre(FooterView footer) {
        return footer.getChildAt(0);
    }

    public static View left(FooterView footer) {
        return footer.getChildAt(1);
    }

    /** Taps a row of a list as shown. */
    public static void click(AdapterView<?> list, int position) throws Exception {
        layOut(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, row);
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        waitFor(() -> true);
    }

    /** Lays a list out as on a phone screen, so its rows exist as views. */
    public static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public static File[] listed(File dir, String suffix) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }
}
