package jp.co.garmevia.cotm.main;

import static jp.co.garmevia.cotm.Host.waitFor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.viewer.ViewerFragment;

/** The app as a person starts it: MainActivity with the dummy-scanner extras. */
final class App {
    private App() {
    }

    static ActivityController<MainActivity> start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("jp.co.garmevia.cotm.sdk.ENABLE_FILEIO", true)
                .putExtra("jp.co.garmevia.cotm.sdk.DUMMY_SCANNER", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> true);
        return controller;
    }

    /** Starts as on any run after the first (the first-run guide has been seen). */
    static ActivityController<MainActivity> startAfterFirstRun() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.pref_key_init), 1).commit();
        return start();
    }

    /** The user leaves the app (Back on the top screen): the activity is paused, stopped, destroyed. */
    static void leave(ActivityController<MainActivity> controller) throws Exception {
        controller.get().finish();
        controller.pause().stop().destroy();
        waitFor(() -> true);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static <T extends Fragment> T waitShown(MainActivity activity, Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(shown(activity)) && shown(activity).isResumed());
        return type.cast(shown(activity));
    }

    static ScannerButton scannerButton(MainActivity activity) throws Exception {
        return waitShown(activity, TopFragment.class).getView().findViewById(R.id.scannerButton);
    }

    /** The scanner list's rows, once the dummy scanner is listed. */
    static ListView scannerList(MainActivity activity) throws Exception {
        ListView list = waitShown(activity, ScannersFragment.class).getView().findViewById(R.id.listView);
        waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0 && list.isShown());
        return list;
    }

    /** From the top screen: the scanner button, then the dummy scanner's row. */
    static void selectDummyScanner(MainActivity activity) throws Exception {
        scannerButton(activity).performClick();
        ListView list = scannerList(activity);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ScannerButton button = scannerButton(activity);
        waitFor(() -> button.getStatus() == ScannerButton.Status.STATE_CONNECTED);
    }

    /** The pager's page of the given kind on the top screen. */
    static <T extends Fragment> T page(TopFragment top, Class<T> type) {
        for (Fragment page : top.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page) && page.isMenuVisible()) {
                return type.cast(page);
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Waits in the viewer until the scan has ended and its dialog is gone; the pages it keeps. */
    static PageInfo scannedPages(MainActivity activity) throws Exception {
        App.waitShown(activity, ViewerFragment.class);
        waitFor(() -> !activity.isScanning() && activity.loadPageInfo().size() > 0);
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return activity.loadPageInfo();
    }

    /** Selects the dummy scanner, then taps the default photo job on the auto-scan tab. */
    static PageInfo scanWithThePhotoJob(MainActivity activity) throws Exception {
        selectDummyScanner(activity);
        TopAutoScanFragment auto = page(waitShown(activity, TopFragment.class), TopAutoScanFragment.class);
        GridView grid = (GridView) view(auto, R.id.gridView);
        waitFor(() -> grid.getChildCount() == 3);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        return scannedPages(activity);
    }

    static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }
}
