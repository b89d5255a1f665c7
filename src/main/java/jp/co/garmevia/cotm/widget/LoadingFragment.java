/*
 * Shows a centered large progress bar over a content view supplied by a subclass, and swaps the
 * two when setContentsVisibility is called. onCreateView builds a FrameLayout holding the content,
 * which comes from the onCreateLoadingView hook and starts invisible, with the progress bar on
 * top; onViewCreated then passes the content to onLoadingViewCreated. Both lifecycle methods are
 * final, so subclasses work only through these two hooks. setContentsVisibility must be called
 * after onCreateView, because it uses the views stored there.
 */
package jp.co.garmevia.cotm.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Fragmentの表示前に読み込み中を示すビュー
 */
@SuppressLint("NewApi")
public class LoadingFragment extends Fragment {

    /** プログレスバー */
    private View mProgressBar = null;
    /** ロード完了時に表示するビュー */
    private View mLoadingContent = null;

    /**
     * ロード完了時に表示するビューの表示非表示を設定する
     *
     * @param visible 表示する場合はtrue、非表示の場合はfalse
     */
    public void setContentsVisibility(boolean visible) {
        // True shows the content and hides the progress bar, and false does the reverse; both
        // switches happen at once, without animation.
        if (visible) {
            showContents();
        } else {
            hideContents();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        FrameLayout.LayoutParams progressParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        // サブクラスが表示するビューを作成
        mLoadingContent = onCreateLoadingView(inflater, container, savedInstanceState);
        // onCreateLoadingView must return a non-null view, since it is used right here. INVISIBLE
        // keeps the view's layout space while the progress bar shows.
        mLoadingContent.setVisibility(View.INVISIBLE);
        root.addView(mLoadingContent);

        // プログレスバーを作成
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), android.R.style.Widget_ProgressBar_Large);
        // The themed context gives the bar the large progress style. It is added last, so it draws
        // above the content, centered by progressParam.
        mProgressBar = new ProgressBar(context);
        mProgressBar.setVisibility(View.VISIBLE);
        root.addView(mProgressBar, progressParam);
        return root;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Passes the stored content view, not the FrameLayout root that the framework gives as
        // view.
        onLoadingViewCreated(mLoadingContent, savedInstanceState);
    }

    /**
     * ロード完了時に表示するビューを表示する
     */
    private void showContents() {
        // Switches only when the content is not already visible, so repeated calls do nothing.
        if (mLoadingContent.getVisibility() != View.VISIBLE) {
            crossFade_EarlierThanHoneycombMR1(mLoadingContent, mProgressBar);
        }
    }

    /**
     * ロード完了時に表示するビューを非表示にする
     */
    private void hideContents() {
        // Checks the progress bar instead, so hiding is skipped while the bar already shows.
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            crossFade_EarlierThanHoneycombMR1(mProgressBar, mLoadingContent);
        }
    }

    /**
     * 表示・非表示をアニメーションで切り替える
     * @param showView 表示するビュー
     * @param hideView 非表示にするビュー
     */
    private void crossFade(View showView, View hideView) {
        // Picks the animated version on API 12 and later, where View.animate() exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            crossFade_EarlierThanHoneycombMR1(showView, hideView);
        } else {
            crossFade_HoneycombMR1OrLater(showView, hideView);
        }
    }

    /**
     * 表示・非表示を切り替える（アニメーションなし）
     * @param showView 表示するビュー
     * @param hideView 非表示にするビュー
     */
    private void crossFade_EarlierThanHoneycombMR1(View showView, View hideView) {
        showView.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE also takes the hidden view out of the layout.
        hideView.setVisibility(View.GONE);
    }

    /**
     * 表示・非表示をアニメーションで切り替える（Android 3.1以上用）
     * @param showView 表示するビュー
     * @param hideView 非表示にするビュー
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void crossFade_HoneycombMR1OrLater(View showView, final View hideView) {
        // 短いアニメーション時間を取得
        final int          animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Starting at alpha 0 and making the view visible before animating lets it fade in from
        // transparent.
        showView.setAlpha(0f);
        showView.setVisibility(View.VISIBLE);
        try {
            // 表示するビューをフェードインで表示
            showView.animate()
                    .alpha(1f)
                    .setDuration(animationDuration)
                    .setListener(null);
        } catch (NullPointerException e) {
            // If starting the fade-in throws, both views are switched at once and the fade-out is
            // skipped.
            e.printStackTrace();
            // 表示
            showView.setAlpha(1f);
            hideView.setVisibility(View.GONE);
            return;
        }

        // 非表示にするビューをフェードアウトで隠す
        hideView.animate()
                .alpha(0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The hidden view becomes GONE only when its fade ends; until then it
                        // stays in place while its alpha drops.
                        hideView.setVisibility(View.GONE);
                    }
                });
    }

    // --------------------------------------------------------------------------
    // サブクラスで処理するメソッド
    // --------------------------------------------------------------------------
    /**
     * ロード完了時に表示するビューを作成する
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     *
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    public View onCreateLoadingView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null by default, but onCreateView calls methods on the result, so a subclass
        // must override this.
        return null;
    }

    /**
     * ロード完了時に表示するビューが作成された後に呼び出される
     *
     * @param loadingView
     * @param savedInstanceState
     */
    public void onLoadingViewCreated(View loadingView, Bundle savedInstanceState) {

    }
}
