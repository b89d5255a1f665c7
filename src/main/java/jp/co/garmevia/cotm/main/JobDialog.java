/*
 * Asks for a name for a user-defined job and, on OK, hands a new custom job to the TopFragment two
 * levels up the fragment tree. The scan setting travels in the arguments as a string and is
 * rebuilt from it in onCreateDialog. The optional output intent travels as a parcelable. Cancel
 * and a touch outside the dialog add nothing.
 */
package jp.co.garmevia.cotm.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.JobSettingInfo;
import jp.co.garmevia.cotm.data.ScanSettingInfo;

public class JobDialog extends DialogFragment {
    /**
     * The keys carry the class name as a prefix so they cannot clash with other argument keys.
     */
    private static final String ARGS_SCAN_SETTING = JobDialog.class.getName() + ".ARGS_SCAN_SETTING";
    private static final String ARGS_OUTPUT = JobDialog.class.getName() + ".ARGS_OUTPUT";

    public static JobDialog newInstance(ScanSettingInfo scanSetting, Intent output) {
        JobDialog dialog = new JobDialog();

        Bundle args = new Bundle();
        // The setting is stored as its toString form, so ScanSettingInfo.newScanSettingInfo must
        // accept that form back.
        args.putString(ARGS_SCAN_SETTING, scanSetting.toString());
        if (output != null) {
            args.putParcelable(ARGS_OUTPUT, output);
        }
        dialog.setArguments(args);

        return dialog;
    }

    private EditText mEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ScanSettingInfo scanSetting = ScanSettingInfo.newScanSettingInfo(args.getString(ARGS_SCAN_SETTING));
        // The result is null when newInstance was given no output intent, and null then goes into
        // the job unchanged.
        final Intent output = args.getParcelable(ARGS_OUTPUT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.top_auto_user_define);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is read at click time, after it was assigned below, and the text may
                // be empty.
                String title = mEditText.getText().toString();
                // The parent fragment's own parent must be a TopFragment; otherwise the cast on
                // the next line fails.
                JobSettingInfo info = new JobSettingInfo(title, JobSettingInfo.IconType.CUSTOM, scanSetting, output);
                ((TopFragment)getParentFragment().getParentFragment()).addJobToAutoScan(info);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // The dialog's themed context is used to inflate the layout, and mEditText is kept so the
        // OK handler can read the typed name.
        View view = View.inflate(dialog.getContext(), R.layout.dialog_job, null);
        mEditText = (EditText)view.findViewById(R.id.editText);
        dialog.setView(view);

        return dialog;
    }
}
