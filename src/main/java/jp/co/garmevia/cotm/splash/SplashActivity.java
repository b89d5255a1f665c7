/*
 * Shows a splash screen, then starts the main screen after a one-second delay, passing on the
 * launch intent's action, type and extras. On each resume it reads a stored agreement flag. If the
 * flag is unset, a message dialog asks for agreement, and closing that dialog either finishes the
 * activity or saves the flag and starts the delay. Tapping the icon restarts the delay each time,
 * and the seventh tap opens a developer screen instead. When the started screen returns, its
 * result becomes this activity's result and the splash finishes.
 */
package jp.co.garmevia.cotm.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.widget.MessageDialog;

/**
 * スプラッシュを表示するアクティビティクラス
 */
public class SplashActivity extends FragmentActivity
    implements MessageDialog.OnDialogDismissedListener {
    /* アクティビティの表示時間 */
    private static final int SHOWING_LENGTH = 1000;
    /* デベロッパーモードの起動に必要なノック数 */
    private static final int DEV_MODE_KNOCK_COUNT = 7;

    /* onActivityResult() 用の requestCode : 通常 */
    private static final int REQUEST_CODE_NORMAL = 1;
    /* onActivityResult() 用の requestCode : デベロッパーモード */
    private static final int REQUEST_CODE_DEV_MODE = 2;

    /* 使用許諾情報を保持するためのキー */
    private static final String PREF_KEY_AGREED = "agreed";
    /**
     * Name of the preferences file, read from a string resource at the end of onCreate;
     * loadAgreementSign and saveAgreementSign both rely on it being set before onResume runs.
     */
    private String mPrefKey;

    /* Splash が消えるまでに動作させる Runnable */
    private final SwitcherRunnable mSwitcher = new SwitcherRunnable();
    /* mSwitcher のためのハンドラ */
    private Handler mHandler = null;
    /* ノック回数を保持するためのカウンタ */
    private int mDevModeKnockCount = 0;
    /* デバロッパーモード起動用のトースト表示 */
    private Toast mToast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SplashView splash = new SplashView(this);
        setContentView(splash);

        /*
         * 画像のクリックでデバッグ用の Activity を呼び出すためのリスナ
         */
        splash.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts taps on the icon up to seven; once the count reaches seven this condition
                // stays false, so later taps neither count nor restart the delay. Every counted
                // tap cancels the pending switch and, unless it opens the developer screen, posts
                // it again, so each tap pushes the transition a full second later.
                if (mDevModeKnockCount < DEV_MODE_KNOCK_COUNT) {
                    mDevModeKnockCount++;
                    /* Splash を消す処理だけ登録しなおす */
                    stopSwitcher();

                    // From the fourth tap on, a toast shows the taps left: tap 4 shows 3, tap 5
                    // shows 2, tap 6 shows 1. The previous toast is cancelled first so counts
                    // don't pile up on screen.
                    if (mDevModeKnockCount >= 4) {
                        if (mToast != null) {
                            mToast.cancel();
                        }

                        if (mDevModeKnockCount >= DEV_MODE_KNOCK_COUNT) {
                            /* カウンタが定数に達する場合は Dev Mode へ移動する */
                            Intent devIntent
                                = new Intent(getApplication(), DeveloperModeActivity.class);
                            // Copies the launch intent's action, type and extras so the developer
                            // screen receives the same input the splash was started with, as
                            // SwitcherRunnable does for the main screen.
                            devIntent.setAction(getIntent().getAction());
                            devIntent.setType(getIntent().getType());
                            devIntent.putExtras(getIntent());

                            SplashActivity.this.startActivityForResult(devIntent, REQUEST_CODE_NORMAL);
                            SplashActivity.this.overridePendingTransition(android.R.anim.fade_in,
                                                                          android.R.anim.fade_out);
                            // Returns before startSwitcher, so the main screen is not also started
                            // once the developer screen opens.
                            return;
                        } else {
                            /* 定数に達しない場合は残り回数を表示する */
                            String text = getString(R.string.splash_dev_mode_entrance,
                                    DEV_MODE_KNOCK_COUNT - mDevModeKnockCount);
                            mToast = Toast.makeText(SplashActivity.this, text, Toast.LENGTH_SHORT);
                            mToast.show();
                        }
                    }
                    startSwitcher();
                }
            }
        });

        mPrefKey = getString(R.string.pref_key);
    }

    /**
     * Runs on every resume, so after onPause has removed the dialog and the pending switch, the
     * flag is checked again and one of the two is set up anew.
     */
    @Override
    protected void onResume() {
        super.onResume();

        /* 設定から使用許諾の合意の有無をチェックし
         * 許諾がない場合は表示する
         * 合意有りの場合は SHOWING_LENGTH だけ Splash 表示し、次の Activity へ移動する */
        if (loadAgreementSign()) {
            /* 規約承諾済みの場合 */
            startSwitcher();
        } else {
            /* 規約承諾済ではない場合 */
            showAgreement();
        }
    }

    @Override
    protected void onPause() {
        // Both are undone here so no dialog stays attached and no transition fires while the
        // activity is paused; onResume restores whichever applies.
        dismissAgreement();
        stopSwitcher();
        super.onPause();
    }

    @Override
    public void onDialogDismissed(boolean cancelled) {
        if (cancelled) {
            /* 使用許諾に同意しなかった場合は強制終了する */
            finish();
        } else {
            /* 使用許諾に合意した場合
             * Preferenceに従う許可フラグを保存し、次の Activity 起動イベントを登録する */
            saveAgreementSign();
            // After agreement, the same one-second delay used on later launches starts from here.
            startSwitcher();
        }
    }

    /**
     * Called when the started screen returns. Both request codes copy its result code and data to
     * this activity's result, and the splash finishes in every case, passing the outcome back to
     * whatever launched it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * finish() の前にリザルトコードを格納する
         */
        switch (requestCode) {
        case REQUEST_CODE_NORMAL:
        case REQUEST_CODE_DEV_MODE:
            setResult(resultCode, data);
            break;
        }

        finish();
    }

    /**
     * 使用許諾を示すダイアログを表示する
     */
    private void showAgreement() {
        MessageDialog dialog
            = MessageDialog.newInstance(getResources().getString(R.string.path_agreement),
                                        R.string.title_agreement,
                                        R.string.splash_agree,
                                        R.string.splash_not_agree);
        // The class name serves as the fragment tag, which dismissAgreement uses to find the
        // dialog again.
        dialog.show(getSupportFragmentManager(), MessageDialog.class.getName());
    }

    /**
     * 使用許諾を示すダイアログを強制的に破棄する
     */
    private void dismissAgreement() {
        DialogFragment performedDialog
            = (DialogFragment)getSupportFragmentManager()
                                        .findFragmentByTag(MessageDialog.class.getName());
        // Null when no dialog is showing, for example when the flag was already set.
        if (performedDialog != null) {
            performedDialog.dismiss();
        }
    }

    /**
     * 使用許諾の同意情報を読み込む
     * @return true : 同意済み / false : 未同意
     */
    private boolean loadAgreementSign() {
        // Defaults to false when the file or key doesn't exist yet, so a first launch shows the
        // agreement dialog.
        return getApplicationContext().getSharedPreferences(mPrefKey, MODE_PRIVATE)
                                      .getBoolean(PREF_KEY_AGREED, false);
    }

    /**
     * 使用許諾の同意情報を保存する
     */
    private void saveAgreementSign() {
        // Stores true under the same file and key that loadAgreementSign reads; commit() writes
        // synchronously, so the flag is saved before startSwitcher is called.
        getApplicationContext().getSharedPreferences(mPrefKey, MODE_PRIVATE)
                               .edit()
                               .putBoolean(PREF_KEY_AGREED, true)
                               .commit();
    }

    /**
     * Switcher を SHOWING_LENGTH 後に実行するよう登録する
     */
    private void startSwitcher() {
        // A new Handler bound to the current thread's looper is made on each call, and
        // stopSwitcher removes the runnable only through the latest one.
        mHandler = new Handler();
        mHandler.postDelayed(mSwitcher, SHOWING_LENGTH);
    }

    /**
     * 登録済みの Switcher を取り消す
     */
    private void stopSwitcher() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mSwitcher);
        }
    }

    /*
     * Handler で使用する Runnable
     * Splash の遷移処理を担当する
     */
    private class SwitcherRunnable implements Runnable {

        @Override
        public void run() {
            // Targets MainActivity with the launch intent's action, type and extras; the splash
            // itself stays until onActivityResult finishes it.
            Intent mainIntent = new Intent(getApplication(), MainActivity.class);
            mainIntent.setAction(getIntent().getAction());
            mainIntent.setType(getIntent().getType());
            mainIntent.putExtras(getIntent());

            SplashActivity.this.startActivityForResult(mainIntent, REQUEST_CODE_NORMAL);
            SplashActivity.this.overridePendingTransition(android.R.anim.fade_in,
                                                          android.R.anim.fade_out);
        }

    }
}
