/*
 * Covers SplashActivity: the licence agreement dialog, whose decline finishes the splash and whose
 * agree leads on to MainActivity, and the developer mode reached by tapping the app icon seven
 * times. The developer-mode test switches on FileIO and the dummy scanner, presses the footer
 * button, then builds MainActivity from the Intent it started and waits until exactly one
 * connected scanner, a FileIO one, is reported. The Host helpers find views and click the latest
 * dialog's buttons.
 */
package jp.co.garmevia.cotm.splash;

import static jp.co.garmevia.cotm.Host.clickDialogButton;
import static jp.co.garmevia.cotm.Host.find;
import static jp.co.garmevia.cotm.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.driver.ScannerInfoEx;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.widget.CustomButton;
import jp.co.garmevia.cotm.widget.FooterView;

/** The start: the licence agreement and developer mode. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void declineClosesAndAgreeGoesOnToTheMainScreen() {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Declining the agreement must finish the splash.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Runs main-looper tasks due within one second, after which MainActivity must have been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sevenTapsOpenDeveloperModeWhoseSwitchReachesTheDriver() throws Exception {
        // Goes through the agreement once with a splash that is then finished, so the
        // developer-mode path starts from a fresh splash.
        agree();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View icon = iconOf(splash);
        // Seven clicks on the icon; after them the next started activity must be
        // DeveloperModeActivity.
        for (int i = 0; i < 7; i++) {
            icon.performClick();
        }
        Intent devMode = shadowOf(splash).getNextStartedActivity();
        assertEquals(DeveloperModeActivity.class.getName(), devMode.getComponent().getClassName());

        DeveloperModeActivity activity = Robolectric.buildActivity(DeveloperModeActivity.class, devMode).setup().get();
        // Turns on both switches; the footer button then starts MainActivity with ENABLE_FILEIO
        // set true.
        activity.findViewById(R.id.devmodeFileIO).performClick();
        activity.findViewById(R.id.devmodeDummyScanner).performClick();
        find(activity.findViewById(R.id.footerView), CustomButton.class).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("jp.co.garmevia.cotm.sdk.ENABLE_FILEIO", false));

        MainActivity driver = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Asks the driver to refresh its scanner list on each check, until exactly one scanner is
        // reported.
        waitFor(() -> {
            driver.triggerOnChangeConnectedScanner();
            return driver.getLastConnectedScanners().length == 1;
        });
        assertTrue(ScannerInfoEx.isScannerInfoFileIO(driver.getLastConnectedScanners()[0]));
    }

    private static void agree() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        splash.finish();
    }

    /** The app icon: the splash's second image (logo, icon, maker's logo). */
    private static View iconOf(SplashActivity splash) {
        SplashView view = find(splash.getWindow().getDecorView(), SplashView.class);
        // Counts ImageView children in order and returns the second; fewer than two fails with an
        // AssertionError.
        int images = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView && ++images == 2) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError("no icon");
    }
}
