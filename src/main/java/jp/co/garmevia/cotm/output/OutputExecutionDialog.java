/*
 * Shows the save and send choices for a set of pages as a dialog. newInstance stores the PageInfo
 * in the fragment arguments, and onCreateDialog reads it back and fills an OutputExecutionListView
 * with JPEG and PDF options. When a choice is made, the dialog hands the chosen Intent plus the
 * pages to MainActivity and closes. The host must be a MainActivity, because the callback casts to
 * it.
 */
package jp.co.garmevia.cotm.output;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.main.MainActivity;

public class OutputExecutionDialog extends DialogFragment {
    private static final String ARGS_PAGES = OutputExecutionDialog.class.getName() + ".ARGS_PAGES";

    public static OutputExecutionDialog newInstance(@NonNull final PageInfo pages) {
        OutputExecutionDialog instance = new OutputExecutionDialog();

        Bundle args = new Bundle();
        args.putParcelable(ARGS_PAGES, pages);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final PageInfo pages = getArguments().getParcelable(ARGS_PAGES);
        // JPEG rows are offered unless the pages contain PNG; a null PageInfo also counts as JPEG
        // input, which gives all six rows.
        final boolean inputJpg = !((pages != null) && pages.hasPng());

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCanceledOnTouchOutside(true);

        // The parent is null because the view is handed to the AlertDialog through setView rather
        // than attached here.
        View view = View.inflate(dialog.getContext(), R.layout.dialog_output_execution, null);
        OutputExecutionListView listView = (OutputExecutionListView) view.findViewById(R.id.listView);
        listView.createAdapter(inputJpg);
        listView.setOnOutputListener(new OutputExecutionListView.OnOutputListener() {
            @Override
            public void onOutput(@Nullable final Intent intent) {
                MainActivity activity = (MainActivity) getActivity();
                activity.startOutputProgressActivity(intent, pages);
                dismiss();
            }
        });

        dialog.setView(view);

        return dialog;
    }
}
