/*
 * Starts the app as the launcher would and dumps its first screen, for running by hand. It
 * resolves the launch intent to an activity class, builds and resumes it with Robolectric, and
 * idles the main looper so pending work finishes. Then it prints the decor view tree, draws it
 * into a bitmap, draws any showing dialog on top of the same canvas, and writes the result as a
 * PNG under target. Native graphics mode is needed for the bitmap to hold real pixels.
 */
package jp.co.garmevia.cotm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not part of the suite: does what Android does when the user taps the app's icon
 * (resolve the launcher activity and start it; Robolectric binds the app's own service), then
 * prints the first screen's views and writes it to target/start.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest marks for the launcher; if there is none the intent
        // is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs posted messages so that views, dialogs and binding callbacks settle before anything
        // is printed or drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // May be null when no dialog was shown; checked before use.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Started " + cls.getName());
        print(screen, "");
        // The bitmap takes the decor view's laid-out size, so the screen must have a nonzero width
        // and height or createBitmap rejects it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            print(dialogView, "");
            draw(dialogView, canvas);
        }
        File out = new File("target/start.png");
        // mkdirs creates target when missing, so opening the stream does not fail.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }

    private static void draw(View view, Canvas canvas) {
        // A dialog is its own window: it is laid out at 90% of the screen's width, centred.
        if (view.getWidth() == 0) {
            int width = canvas.getWidth() * 9 / 10;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(canvas.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.translate((canvas.getWidth() - width) / 2f, (canvas.getHeight() - view.getMeasuredHeight()) / 2f);
        }
        view.draw(canvas);
    }

    /**
     * Prints one line per view, two spaces deeper for each level, adding the quoted text for
     * TextViews.
     */
    private static void print(View view, String indent) {
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
