/*
 * Builds a yes/no alert dialog as a DialogFragment. Each newInstance overload resolves what it can
 * and passes the rest down to the five-String version, which stores only the non-null texts in the
 * fragment arguments. onCreateDialog reads them back, so an absent key means no title, message,
 * detail or button. The listener lives in a field rather than in the arguments, so it must be set
 * on each instance. It hears true from the positive button, and false from the negative button or
 * a cancel.
 */
package jp.co.garmevia.cotm.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import jp.co.garmevia.cotm.R;

public class ConfirmDialog extends DialogFragment {

    /**
     * ConfirmDialogの結果通知インタフェース
     */
    public interface OnConfirmResultListener {
        /**
         * ConfirmDialogの結果通知
         * @param is_positive true …肯定ボタン, false …否定ボタン
         */
        void onResult(boolean is_positive);
    }

    // 引数定義
    private static final String ARGS_TITLE = ConfirmDialog.class.getName() + ".ARGS_TITLE";
    /**
     * Like the title key, each key is prefixed with the full class name so it stays distinct from
     * other entries in the Bundle.
     */
    private static final String ARGS_MESSAGE = ConfirmDialog.class.getName() + ".ARGS_MESSAGE";
    private static final String ARGS_DETAIL = ConfirmDialog.class.getName() + ".ARGS_DETAIL";
    private static final String ARGS_POSITIVE_BUTTON = ConfirmDialog.class.getName() + ".ARGS_POSITIVE_BUTTON";
    private static final String ARGS_NEGATIVE_BUTTON = ConfirmDialog.class.getName() + ".ARGS_NEGATIVE_BUTTON";

    /**
     * 新しいダイアログのインスタンスを作成します。
     *
     * @param res    Resourcesオブジェクトのインスタンス
     * @param titleId    ダイアログのタイトル文字列ID
     * @param messageId    ダイアログのメッセージ文字列ID
     * @param posButtonId  肯定ボタンの文字列ID
     * @param negButtonId  否定ボタンの文字列ID
     */
    public static ConfirmDialog newInstance(Resources res,
            int titleId,
            int messageId,
            int posButtonId,
            int negButtonId) {
        // A detail ID of 0 means no detail text, because the next overload resolves only non-zero
        // IDs.
        return newInstance(res, titleId, messageId, 0, posButtonId, negButtonId);
    }

    /**
     * 新しいダイアログのインスタンスを作成します。
     *
     * @param res    Resourcesオブジェクトのインスタンス
     * @param titleId    ダイアログのタイトル文字列ID
     * @param messageId    ダイアログのメッセージ文字列ID
     * @param detailId     ダイアログの詳細文字列ID
     * @param posButtonId  肯定ボタンの文字列ID
     * @param negButtonId  否定ボタンの文字列ID
     */
    public static ConfirmDialog newInstance(Resources res,
            int titleId,
            int messageId,
            int detailId,
            int posButtonId,
            int negButtonId) {
        // An ID of 0 becomes null instead of a getString call, so that part is left out; for
        // example, titleId 0 yields a dialog with no title.
        return newInstance(res,
                (titleId == 0 ? null : res.getString(titleId)),
                (messageId == 0 ? null : res.getString(messageId)),
                (detailId != 0 ? res.getString(detailId) : null),
                posButtonId, negButtonId);
    }

    /**
     * 新しいダイアログのインスタンスを作成します。
     *
     * @param resources   Resourcesオブジェクトのインスタンス
     * @param title       ダイアログのタイトル
     * @param message     ダイアログのメッセージ
     */
    public static ConfirmDialog newInstance(Resources  resources,
            String title,
            String message) {
        // Both button IDs are 0, so the dialog has no buttons, and without a negative button it
        // also ignores outside touches; only a cancel such as the back key closes it, and that
        // reports false.
        return newInstance(resources,
                title,
                message,
                null,
                0, 0);
    }

    /**
     * 新しいダイアログのインスタンスを作成します。
     *
     * @param res    Resourcesオブジェクトのインスタンス
     * @param title        ダイアログのタイトル
     * @param message      ダイアログのメッセージ
     * @param posButtonId  肯定ボタンの文字列ID
     * @param negButtonId  否定ボタンの文字列ID
     */
    public static ConfirmDialog newInstance(Resources res,
            String title,
            String message,
            int posButtonId,
            int negButtonId) {
        // Passes no detail text.
        return newInstance(res, title, message, null, posButtonId, negButtonId);
    }

    /**
     * 新しいダイアログのインスタンスを作成します。
     *
     * @param res    Resourcesオブジェクトのインスタンス
     * @param title        ダイアログのタイトル
     * @param message      ダイアログのメッセージ
     * @param detail       ダイアログの詳細
     * @param posButtonId  肯定ボタンの文字列ID
     * @param negButtonId  否定ボタンの文字列ID
     */
    public static ConfirmDialog newInstance(Resources res,
            String title,
            String message,
            String detail,
            int posButtonId,
            int negButtonId) {
        // Button IDs of 0 become null labels, which onCreateDialog treats as no such button.
        return newInstance(title, message, detail,
                (posButtonId == 0 ? null : res.getString(posButtonId)),
                (negButtonId != 0 ? res.getString(negButtonId) : null));
    }

    /**
     * 新しいダイアログのインスタンスを作成します。
     *
     * @param title        ダイアログのタイトル
     * @param message      ダイアログのメッセージ
     * @param detail       ダイアログの詳細
     * @param posButton    肯定ボタンの文字列
     * @param negButton    否定ボタンの文字列
     */
    public static ConfirmDialog newInstance(
            String title,
            String message,
            String detail,
            String posButton,
            String negButton) {
        // Null parameters are skipped instead of stored, so getString later returns null for them,
        // and each null marks that part as absent.
        Bundle args = new Bundle();
        if (title != null)     args.putString(ARGS_TITLE, title);
        if (message != null)   args.putString(ARGS_MESSAGE, message);
        if (detail != null)    args.putString(ARGS_DETAIL, detail);
        if (posButton != null) args.putString(ARGS_POSITIVE_BUTTON, posButton);
        if (negButton != null) args.putString(ARGS_NEGATIVE_BUTTON, negButton);

        // The fragment framework keeps arguments set here across recreation; the listener field is
        // not part of them.
        ConfirmDialog fragment = new ConfirmDialog();
        fragment.setArguments(args);
        return fragment;
    }


    // Listener
    private OnConfirmResultListener mListener = null;

    /**
     * 結果通知リスナを設定します。
     *
     * @param listener 結果通知リスナ
     */
    public void setOnConfirmResultListener(OnConfirmResultListener listener) {
        // Replaces any earlier listener; null stops results from being reported.
        mListener = listener;
    }

    /**
     * ダイアログを作成します（Fragment用）。
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the fragment came from newInstance; built any other way, getArguments() returns
        // null and this line throws.
        Bundle args = getArguments();
        String title = args.getString(ARGS_TITLE);
        String message = args.getString(ARGS_MESSAGE);
        String detail = args.getString(ARGS_DETAIL);
        String posButton = args.getString(ARGS_POSITIVE_BUTTON);
        String negButton = args.getString(ARGS_NEGATIVE_BUTTON);

        // The message is not set on the builder; the message and detail go into the custom view
        // below instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        if (posButton != null) {
            // AlertDialog dismisses itself after this click without cancelling, so onCancel does
            // not also fire and the listener gets true once.
            builder.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null)
                        mListener.onResult(true);
                }
            });
        }
        if (negButton != null) {
            // As with the positive button, this path reports false exactly once, without onCancel
            // firing too.
            builder.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null)
                        mListener.onResult(false);
                }
            });
        }

        AlertDialog alert_dialog = builder.create();
        // 否定ボタンがある場合のみ外側タッチでキャンセル
        alert_dialog.setCanceledOnTouchOutside(negButton != null);

        // Inflated with the dialog's own themed context; the root is null because setView attaches
        // the view.
        View dialog_view = View.inflate(alert_dialog.getContext(),
                R.layout.dialog_confirm, null);

        if (message != null) {
            // Relies on dialog_confirm containing views with the ids message and detail.
            TextView tv_message = (TextView)dialog_view.findViewById(R.id.message);
            tv_message.setText(message);
            // API 11未満ではメッセージを白色で表示
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                tv_message.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_white));
            }
        }

        // 詳細
        if (detail != null) {
            ((TextView)dialog_view.findViewById(R.id.detail)).setText(detail);
        }

        // The custom view is attached even when message and detail are both absent.
        alert_dialog.setView(dialog_view);
        return alert_dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null)
            mListener.onResult(false);
    }

}
