/*
 * Shows a scanner information message in an alert dialog with an OK button and a shading button.
 * It passes the shading click and the dismissal back to the hosting activity when that activity
 * implements the matching listener interface. newInstance stores the message in the fragment
 * arguments, and onCreateDialog reads it back from there, so the text is rebuilt when the dialog
 * is recreated.
 */
package jp.co.garmevia.cotm.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ScannerInfoDialogFragment extends DialogFragment {

    public static ScannerInfoDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(ARGS_MESSAGE, message);

        ScannerInfoDialogFragment fragment = new ScannerInfoDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private static final String ARGS_MESSAGE
            = ScannerInfoDialogFragment.class.getName() + ".ARGS_MESSAGE";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the fragment was made through newInstance with a non-null message; otherwise the
        // contains check below throws.
        String message = getArguments().getString(ARGS_MESSAGE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(jp.co.garmevia.cotm.R.string.sdk_dialog_scanner_info);
        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true); //To close a dialog when user tap outside of dialog

        View infoLayout = View.inflate(dialog.getContext(), jp.co.garmevia.cotm.R.layout.dialog_sdk_scanner_info, null);

        // The shading button is hidden for DR-C225 and DR-C225W.
        final Button shadingButton = (Button) infoLayout.findViewById(jp.co.garmevia.cotm.R.id.shading);
        shadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // If the activity is not a click listener, the tap does nothing and the button
                // stays enabled. Otherwise the button is disabled after forwarding, so the request
                // is sent only once per shown dialog.
                if (activity instanceof View.OnClickListener) {
                    ((View.OnClickListener)activity).onClick(v);
                    v.setEnabled(false);
                }
            }
        });

        ((TextView) infoLayout.findViewById(jp.co.garmevia.cotm.R.id.message)).setText(message);

        // The first check alone already matches any message containing DR-C225W.
        if (message.contains("DR-C225") || message.contains("DR-C225W")) {
            shadingButton.setVisibility(View.GONE);
        } else {
            shadingButton.setVisibility(View.VISIBLE);
            shadingButton.setEnabled(true);
        }

        dialog.setView(infoLayout);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class removes the fragment, so the dialog does not come back with the activity.
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }
}
