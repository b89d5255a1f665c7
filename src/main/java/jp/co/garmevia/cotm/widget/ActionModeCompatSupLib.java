/*
 * Runs an action mode through AppCompatActivity.startSupportActionMode from the v7 support library
 * and exposes it as an ActionModeCompat. Every support callback is forwarded to the caller's
 * Callback with a new wrapper around the same support mode, so several wrapper instances can exist
 * for one mode and comparing them by identity is meaningless. finish, getMenuInflater, invalidate
 * and setTitle all delegate to the wrapped mode.
 */
package jp.co.garmevia.cotm.widget;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class ActionModeCompatSupLib extends ActionModeCompat {

    private final ActionMode mActionMode;

    public static ActionModeCompat startCompatActionMode(AppCompatActivity activity, Callback callback)
    {
        // The support library calls onCreateActionMode within this call, before the wrapper below
        // is built.
        ActionMode actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return callback.onCreateActionMode(new ActionModeCompatSupLib(mode), menu);
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(new ActionModeCompatSupLib(mode), menu);
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(new ActionModeCompatSupLib(mode), item);
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(new ActionModeCompatSupLib(mode));
            }
        });

        // startSupportActionMode returns null if onCreateActionMode returns false; so does this,
        // as no action mode was started.
        return actionMode == null ? null : new ActionModeCompatSupLib(actionMode);
    }

    /**
     * Private; wrappers are created only here and in the callbacks above.
     */
    private ActionModeCompatSupLib(ActionMode actionMode)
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
