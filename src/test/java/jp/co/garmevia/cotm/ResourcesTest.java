/*
 * Checks under Robolectric that the manifest, layouts, strings and assets reach the running code.
 * Each test gets a context from a Robolectric-built activity or the application, reads a resource
 * or asset through it, and compares the result with values looked up by R id. The recursive
 * containsText helper lets the row check find a string anywhere in an adapter's row.
 */
package jp.co.garmevia.cotm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import jp.co.garmevia.cotm.settings.AboutActivity;
import jp.co.garmevia.cotm.util.Translator;

/** The manifest, resources and assets reach the running code. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void aboutScreenShowsItsRowsFromTheLayoutAndStrings() {
        // setup() takes the activity through create, start and resume, so the layout is inflated
        // and the list's adapter is set before findViewById.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // A null convertView makes the adapter build a new row for position 0.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(containsText(row, activity.getString(R.string.about_version)));
        assertEquals(activity.getString(R.string.title_about), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void sdkFixedIdsResolveThroughTranslator() {
        Context context = RuntimeEnvironment.getApplication();
        // Comparing with getString checks both that Translator maps these fixed English keys and
        // that the strings resolve.
        assertEquals(context.getString(R.string.setting_mode), Translator.getString(context.getResources(), "Mode"));
        assertEquals(context.getString(R.string.setting_side_duplex), Translator.getString(context.getResources(), "Duplex"));
        // The SDK's R class and the app's R class must give the same numeric id for these strings.
        assertEquals(R.string.setting_mode, jp.co.garmevia.cotm.sdk.R.string.setting_mode);
        assertEquals(R.string.error_softerror, jp.co.garmevia.cotm.sdk.R.string.error_softerror);
    }

    @Test
    public void agreementAssetIsReadable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The asset path comes from a string resource; read() >= 0 needs at least one byte, so an
        // empty asset fails.
        try (InputStream in = context.getAssets().open(context.getString(R.string.path_agreement))) {
            assertTrue(in.read() >= 0);
        }
    }

    /**
     * Depth-first search that is true only on an exact text match; contentEquals compares against
     * the CharSequence that getText returns, and any view that is neither TextView nor ViewGroup
     * gives false.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
