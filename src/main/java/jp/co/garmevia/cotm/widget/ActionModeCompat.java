/*
 * Gives callers one action-mode API across platform levels. startActionMode picks a concrete
 * subclass by API level; that subclass starts the mode and wraps it, and the Callback receives
 * these wrappers instead of the platform types. Callers then end, refresh or retitle the mode
 * through the four abstract methods on the returned wrapper.
 */
package jp.co.garmevia.cotm.widget;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class ActionModeCompat {

    public static ActionModeCompat startActionMode(AppCompatActivity activity, Callback callback)
    {
        // API 14 and up, and API 8 to 10, use the support-library version, while API 11 to 13 use
        // the platform ActionMode; below API 8 no mode starts and null is returned, so callers
        // must null-check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return ActionModeCompatSupLib.startCompatActionMode(activity, callback);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return ActionModeCompat300.startCompatActionMode(activity, callback);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            return ActionModeCompatSupLib.startCompatActionMode(activity, callback);
        else
            return null;
    }

    public abstract void finish();
    public abstract MenuInflater getMenuInflater();
    public abstract void invalidate();
    public abstract void setTitle(CharSequence text);

    /**
     * Mirrors the platform action-mode callbacks but passes wrappers; returning false from
     * onCreateActionMode keeps the mode from starting.
     */
    public interface Callback {
        boolean onCreateActionMode(ActionModeCompat mode, Menu menu);
        boolean onPrepareActionMode(ActionModeCompat mode, Menu menu);
        boolean onActionItemClicked(ActionModeCompat mode, MenuItem item);
        void onDestroyActionMode(ActionModeCompat mode);
    }
}
