/*
 * Shows an alert dialog whose message is a text file read from the app's assets on a background
 * task, with a progress bar until the text arrives. newInstance stores the asset path and the
 * title, positive and negative string resources in the arguments; onCreateDialog reads them back,
 * builds the dialog and starts the read task, which onDismiss cancels. Button presses and
 * cancellation are reported to the hosting activity when it implements OnDialogDismissedListener,
 * with true meaning negative.
 */
package jp.co.garmevia.cotm.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.garmevia.cotm.R;

@SuppressLint("NewApi")
public class MessageDialog extends DialogFragment {

    /**
     * Each key is prefixed with the class name to keep it distinct in the arguments bundle.
     */
    private static final String ARGS_TEXT_PATH = MessageDialog.class.getName() + ".ARGS_TEXT_PATH";
    private static final String ARGS_TITLE = MessageDialog.class.getName() + ".ARGS_TITLE";
    private static final String ARGS_POSITIVE_BUTTON = MessageDialog.class.getName() + ".ARGS_POSITIVE_BUTTON";
    private static final String ARGS_NEGATIVE_BUTTON = MessageDialog.class.getName() + ".ARGS_NEGATIVE_BUTTON";

    /**
     * Created in onCreateDialog and cancelled in onDismiss.
     */
    private ReadTextFileTask mReadTask;

    /**
     * ダイアログが閉じたときに呼び出されるリスナー
     */
    public interface OnDialogDismissedListener {
        /**
         * 閉じたときに呼び出される
         */
        void onDialogDismissed(boolean negative);
    }

    /**
     * Pass 0 for any resource that is not wanted; onCreateDialog leaves out a title or button
     * whose id is 0.
     */
    public static MessageDialog newInstance(String textPath, int titleRes, int positiveRes, int negativeRes) {
        Bundle args = new Bundle();
        args.putString(ARGS_TEXT_PATH, textPath);
        args.putInt(ARGS_TITLE, titleRes);
        args.putInt(ARGS_POSITIVE_BUTTON, positiveRes);
        args.putInt(ARGS_NEGATIVE_BUTTON, negativeRes);
        MessageDialog instance = new MessageDialog();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String textPath = args.getString(ARGS_TEXT_PATH);
        int titleRes = args.getInt(ARGS_TITLE, 0);
        int positiveRes = args.getInt(ARGS_POSITIVE_BUTTON, 0);
        int negativeRes = args.getInt(ARGS_NEGATIVE_BUTTON, 0);

        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button reports negative = false, and the dialog still closes
                    // after the click.
                    if (activity instanceof OnDialogDismissedListener) {
                        ((OnDialogDismissedListener) activity).onDialogDismissed(false);
                    }
                }
            });
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (activity instanceof OnDialogDismissedListener) {
                        ((OnDialogDismissedListener) activity).onDialogDismissed(true);
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        // Tapping outside closes the dialog only when it has no buttons.
        dialog.setCanceledOnTouchOutside((positiveRes != 0 || negativeRes != 0) ? false : true);

        // The layout must contain a TextView with id message and a ProgressBar with id
        // progressBar, since the task writes to both.
        View contentView = View.inflate(dialog.getContext(), R.layout.dialog_message, null);
        TextView textView = (TextView) contentView.findViewById(R.id.message);
        ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        dialog.setView(contentView);

        mReadTask = new ReadTextFileTask(textView, progressBar);
        // The file is read on a background thread, and onPostExecute fills in the text on the UI
        // thread.
        mReadTask.execute(textPath);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or an outside tap counts as negative.
        Activity activity = getActivity();
        if (activity instanceof OnDialogDismissedListener) {
            ((OnDialogDismissedListener) activity).onDialogDismissed(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancelling ends the read loop at its next isCancelled check. A cancelled task does not
        // call onPostExecute, so the views are left as they are.
        mReadTask.cancel(true);
    }

    private class ReadTextFileTask extends AsyncTask<String, Void, StringBuffer> {
        private final TextView mTextView;
        private final ProgressBar mProgressBar;

        public ReadTextFileTask(TextView textView, ProgressBar progressBar) {
            mTextView = textView;
            mProgressBar = progressBar;
        }

        @Override
        protected StringBuffer doInBackground(String... params) {
            // Each line is appended with a trailing newline, so non-empty output always ends with
            // one.
            StringBuffer textBuf = new StringBuffer();
            AssetManager am = getActivity().getAssets();
            BufferedReader br = null;
            try {
                InputStream is = am.open(params[0]);
                // Decoded as UTF-8; readLine drops the original line endings, which the loop
                // replaces with a newline.
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    textBuf.append(line);
                    textBuf.append("\n");
                    if (isCancelled()) {
                        break;
                    }
                }
            } catch (IOException e) {
                // On a failure to open or read, the text gathered so far, possibly empty, is still
                // returned and shown.
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return textBuf;
        }

        @Override
        protected void onCancelled(StringBuffer result) {
        }

        @Override
        protected void onPostExecute(StringBuffer result) {
            mTextView.setText(result.toString());
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
