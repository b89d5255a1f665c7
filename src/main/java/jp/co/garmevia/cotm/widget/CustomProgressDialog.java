/*
 * Shows a non-cancellable indeterminate spinner dialog as a DialogFragment. newInstance stores
 * title, message and cancel-label resource ids in the arguments bundle, and onCreateDialog builds
 * a ProgressDialog from them. A negative button, added only when a cancel label is given, reports
 * presses to the listener set by setOnCancelClickListener.
 */
package jp.co.garmevia.cotm.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class CustomProgressDialog extends DialogFragment {
    /**
     * Keys are prefixed with the class name so they do not collide with other entries in the
     * bundle.
     */
    private static final String ARGS_TITLE = CustomProgressDialog.class.getName() + "title";
    private static final String ARGS_MESSAGE = CustomProgressDialog.class.getName() + "message";
    private static final String ARGS_CANCEL = CustomProgressDialog.class.getName() + "cancel";

    /**
     * Held only in this instance and not in the arguments, so a fragment re-created by the system
     * has none until the listener is set again.
     */
    private DialogInterface.OnCancelListener mCancelListener;

    public CustomProgressDialog() {
        this.mCancelListener = null;
    }

    /**
     * ProgressDialogを作成します
     *
     * @param title   タイトルリソースID
     * @param message メッセージリソースID
     * @param cancel  キャンセル文字列リソースID
     * @return CustomProgressDialog
     */
    public static CustomProgressDialog newInstance(int title, int message, int cancel) {
        Bundle args = new Bundle();
        args.putInt(ARGS_TITLE, title);
        args.putInt(ARGS_MESSAGE, message);
        args.putInt(ARGS_CANCEL, cancel);

        CustomProgressDialog pd = new CustomProgressDialog();
        pd.setArguments(args);
        return pd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stops back presses from cancelling the dialog.
        this.setCancelable(false);

        // オプション設定値取得
        final Bundle args = this.getArguments();
        // Requires arguments from newInstance; for an instance made with the bare constructor
        // getArguments() returns null and this throws. An id of 0 means that part is left out.
        final int titleResId = args.getInt(ARGS_TITLE, 0);
        final int messageResId = args.getInt(ARGS_MESSAGE, 0);
        final int cancelResId = args.getInt(ARGS_CANCEL, 0);

        // プログレスダイアログ表示
        final ProgressDialog dialog = new ProgressDialog(this.getActivity());

        // アイコンを表示しないようにする
        dialog.setIcon(0);

        if (0 != titleResId) {
            dialog.setTitle(titleResId);
        }

        if (0 != messageResId) {
            dialog.setMessage(this.getResources().getString(messageResId));
        }

        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);

        // 検索キーが押されたときに何もしない
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the search key; every other key gets default handling.
                return KeyEvent.KEYCODE_SEARCH == keyCode;
            }
        });

        // キャンセル
        if (0 != cancelResId) {
            dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                this.getResources().getString(cancelResId),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // キャンセルが押された時
                        if (DialogInterface.BUTTON_NEGATIVE == which && null != mCancelListener) {
                            mCancelListener.onCancel(dialog);
                        }
                    }
                }
            );
        }

        return dialog;
    }

    /**
     * キャンセルが押された時のリスナーを設定します
     *
     * @param listener リスナー
     */
    public void setOnCancelClickListener(DialogInterface.OnCancelListener listener) {
        this.mCancelListener = listener;
    }
}
