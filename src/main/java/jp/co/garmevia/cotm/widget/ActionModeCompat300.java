/*
 * Runs an action mode through the platform Activity.startActionMode and exposes it as an
 * ActionModeCompat. Each platform callback is forwarded to the caller's Callback with a fresh
 * wrapper around the platform mode, and the returned mode gets another wrapper. The objects a
 * caller sees are therefore distinct instances around one mode and should not be compared by
 * identity. The four overrides delegate straight to the wrapped mode.
 */
package jp.co.garmevia.cotm.widget;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class ActionModeCompat300 extends ActionModeCompat {

    private final ActionMode mActionMode;

    public static ActionModeCompat startCompatActionMode(Activity activity, Callback callback)
    {
        // The platform runs onCreateActionMode during this call, so the callback sees a wrapper
        // before this method returns one.
        ActionMode actionMode = activity.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return callback.onCreateActionMode(new ActionModeCompat300(mode), menu);
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(new ActionModeCompat300(mode), menu);
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(new ActionModeCompat300(mode), item);
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(new ActionModeCompat300(mode));
            }
        });

        // The platform returns null when onCreateActionMode returns false; so does this, as no
        // action mode was started.
        return actionMode == null ? null : new ActionModeCompat300(actionMode);
    }

    /**
     * Private, so instances come only from startCompatActionMode and its callbacks.
     */
    private ActionModeCompat300(ActionMode actionMode)
    {
        mActionMode = actionMode;
    }

    public void finish() {
        mActionMode.finish();
    }
    public MenuInflater getMenuInflater() {
        return mActionMode.getMenuInflater();
    }
    public void invalidate() {
        mActionMode.invalidate();
    }
    public void setTitle(CharSequence text) {
        mActionMode.setTitle(text);
    }

}
