/*
 * Displays an image whose drawing matrix is computed by the inner GestureConverter. The converter
 * fits the image to the canvas at one of four right-angle rotations, drags it with one finger,
 * pinch-zooms it up to a matrix scale of 3, and toggles between fit and 3x on a double tap.
 * Callers forward touches through touch(), which first gives each event to a GestureDetector for
 * double taps and otherwise sends down, pointer-down, move and up actions to the converter; when
 * the matrix changes it is passed to the ImageView with setImageMatrix. The image size comes from
 * setImageDrawable(drawable, width, height) or setImageBitmap and the canvas size from
 * onSizeChanged; each of these, like rotate(), resets the matrix to the fitted one. The inherited
 * setScaleType and one-argument setImageDrawable throw, so the MATRIX scale type and the recorded
 * image size stay in force.
 */
package jp.co.garmevia.cotm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import jp.co.garmevia.cotm.util.Log;

/**
 * ImageViewを継承したカスタムビュー
 *
 * setImageDrawable()には必ず、画像サイズ（キャンバスサイズではない）を指定して下さい<br>
 * キャンバスへのフィット、90度単位の回転、1本指での移動、2本指での拡大縮小、
 * ダブルタップでのフィット・拡大に対応しています
 */
public final class ImageZoomView extends ImageView {

    private static final String TAG = "ImageZoomView";

    /**
     * A single converter serves both as the gesture detector's listener and as the target of
     * touch(), so double taps and the manual drag and zoom path change the same matrix.
     */
    private final GestureConverter mConverter = new GestureConverter();
    /**
     * Built in the constructor around mConverter; it only changes anything on double taps and
     * single-tap-up positions, because the converter's other listener methods do nothing or return
     * false.
     */
    private final GestureDetector mDetector;
    /**
     * Double-tap tolerance in pixels, set once in the constructor from 8 dp at the screen density.
     */
    private final float mDoubleClickHitRadius;

    /** 拡大最大倍率 */
    private static final float MAX_ZOOM = 3.0f;
    /** ダブルクリック位置の許容範囲 */
    private static final float DOUBLE_CLICK_HIT_RADIUS_DEFAULT = 8.0F;

    /** タッチイベント状態フラグ 画像の変換マトリクスが変更されたこと */
    private static final int TOUCH_CHANGED = 16;
    /** タッチイベント状態フラグ 画像が横・縦共にキャンバス内に入っていること */
    private static final int TOUCH_FITTED_ALL = 15;
    /** タッチイベント状態フラグ 画像が横幅でキャンバス内に入っていること */
    private static final int TOUCH_FITTED_HORIZONTAL = 12;
    /** タッチイベント状態フラグ 画像が縦幅でキャンバス内に入っていること */
    private static final int TOUCH_FITTED_VERTICAL = 3;
    /** タッチイベント状態フラグ 画像の左端をキャンバスに合わせたこと */
    private static final int TOUCH_FITTED_LEFT = 4;
    /** タッチイベント状態フラグ 画像の右端をキャンバスに合わせたこと */
    private static final int TOUCH_FITTED_RIGHT = 8;
    /** タッチイベント状態フラグ 画像の上端をキャンバスに合わせたこと */
    private static final int TOUCH_FITTED_TOP = 1;
    /** タッチイベント状態フラグ 画像の下端をキャンバスに合わせたこと */
    private static final int TOUCH_FITTED_BOTTOM = 2;
    //--------------------------------------------------- 座標変換クラス

    /**
     * タッチイベントからビューへの座標変換
     */
    private class GestureConverter implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        /** 現在のビューの変換マトリクス */
        private Matrix mMatrix = new Matrix();
        /** タッチ開始時のビューの変換マトリクス */
        private Matrix mSavedMatrix = new Matrix();
        /** 画像の横幅 */
        private int mImageWidth = 0;
        /** 画像の縦幅 */
        private int mImageHeight = 0;
        /** キャンバス横幅 */
        private int mCanvasWidth = 0;
        /** キャンバス縦幅 */
        private int mCanvasHeight = 0;
        /** 回転角 */
        private int mDegree = 0;
        /** 2本指タッチの距離 */
        private float mSavedDist;
        /** シングルタップを離した座標を保持 */
        private PointF mSingleTapUp = new PointF();
        /** タッチ開始点の座標を保持 */
        private PointF mSavedCenter = new PointF();
        /** 拡大縮小率 */
        private float mLatestScale = 1.0f;
        /** 回転角 */
        private float mLatestDegree = 0.0f;
        /** タッチイベントモード */
        private Mode mMode = Mode.NONE;
        /** 2本指タッチの傾き */
        private float mSavedAngle;

        /**
         * コンストラクタ
         */
        public GestureConverter() {
        }

        //------------------------------------------------ カスタム座標変換関数

        /**
         * 画像のサイズを指定する
         *
         * @param imageWidth 画像の横幅
         * @param imageHeight 画像の縦幅
         */
        public void setImageSize(int imageWidth, int imageHeight) {
            // These values are the untransformed image rectangle used by calcFittedMatrix and
            // fit(). They are not read from the drawable, so they must match its real size for
            // fitting to line up.
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
        }

        /**
         * キャンバスのサイズを指定する
         *
         * @param canvasWidth キャンバスの横幅
         * @param canvasHeight キャンバスの縦幅
         */
        public void setCanvasSize(int canvasWidth, int canvasHeight) {
            // Stays 0 until onSizeChanged runs; with a zero canvas, calcFittedMatrix computes a
            // scale of 0.
            mCanvasWidth = canvasWidth;
            mCanvasHeight = canvasHeight;
        }

        /**
         * ビューの回転を登録する
         *
         * @param degree 回転角（時計回り）
         */
        public void setRotate(int degree) {
            // The angle is only stored here and takes effect when setFit() next rebuilds the
            // matrix, which rotate() does right after.
            mDegree = degree;
        }

        /**
         * ビューの回転を取得する
         */
        public int getRotate() {
            return mDegree;
        }

        /**
         * ビューをフィットさせる
         */
        public void setFit() {
            // ビューをフィットさせる
            // Replaces the matrix object rather than copying into it, so a reference obtained
            // earlier from getResult() no longer follows later changes.
            mMatrix = calcFittedMatrix();
        }

        //------------------------------------------------ タッチイベント処理

        /**
         * 1本目のタッチを押す
         *
         * @param event タッチイベント 1本目の座標
         * @return タッチイベントステータス
         */
        public int set1stDown(MotionEvent event) {
            // タッチイベント直前のマトリクスを保持
            mSavedMatrix.set(getImageMatrix());
            // タッチ開始点の座標を保持
            mSavedCenter = new PointF(event.getX(), event.getY());
            // タッチモードをドラッグにする
            mMode = Mode.DRAG;
            // Returns no flags, so touch() pushes no matrix on touch down. The drag baseline is
            // taken from getImageMatrix(), the matrix the view last received.
            return 0;
        }

        /**
         * 1本目のタッチを離す
         *
         * @param event タッチイベント 1本目の座標（0番目）
         * @return タッチイベントステータス
         */
        public int set1stUp(MotionEvent event) {
            // Lifting the finger only resets the mode, because fitting was already applied on each
            // drag move.
            mMode = Mode.NONE;
            return 0;
        }

        /**
         * 2本目のタッチを押す
         *
         * @param event タッチイベント 2本目の座標（1番目）
         * @return タッチイベントステータス
         */
        public int set2ndDown(MotionEvent event) {
            // ２点間の距離を保持（ピンチインピンチアウト）
            mSavedDist = getSpace(event);
            // Two pointers closer than 10 px start no pinch: the mode stays as it was (DRAG after
            // a first finger), so setMove never divides by a distance this small.
            if (mSavedDist > 10f) {
                // タッチイベント直前のマトリクスを保持
                mSavedMatrix.set(getImageMatrix());
                // タッチ開始点の中心座標を保持
                mSavedCenter = getCenter(event);
                // ２点間の傾きを保持(画像回転)
                mSavedAngle = getAngle(event);
                // From here setMove scales mSavedMatrix about the midpoint between the two
                // fingers.
                mMode = Mode.ZOOMorROTATE;
            }
            return 0;
        }

        /**
         * 2本目のタッチを離す
         *
         * @param event タッチイベント 2本目の座標（1番目）
         * @return タッチイベントステータス
         */
        public int set2ndUp(MotionEvent event) {
            int result = 0;
            // Only a pinch is finalized here. The last computed scale is re-applied to the saved
            // matrix, and fit() then centers the image or snaps its edges, since setMove does not
            // fit during a pinch.
            if (mMode == Mode.ZOOMorROTATE) {
                // タッチイベント直前のマトリクスに戻す
                mMatrix.set(mSavedMatrix);
                // 拡大倍率を反映させる
                mMatrix.postScale(mLatestScale, mLatestScale, mSavedCenter.x, mSavedCenter.y);
                result = TOUCH_CHANGED | fit();
            }
            mMode = Mode.NONE;
            return result;
        }

        /**
         * 1本指で移動する（ドラッグ）または2本指でズームする（ピンチ）
         *
         * @param event タッチイベント 1本目or2本目の座標（1番目）
         * @return タッチイベントステータス
         */
        public int setMove(MotionEvent event) {
            // Each move rebuilds the matrix from mSavedMatrix with the total offset from the
            // touch-down point, so offsets do not accumulate. fit() runs on every step and snaps
            // back any edge gap at once.
            if (mMode == Mode.DRAG) {
                // 移動後のタッチ点の座標を取得
                PointF currentCenter = new PointF(event.getX(), event.getY());
                // タッチ開始直前のマトリクスに戻す
                mMatrix.set(mSavedMatrix);
                // 移動量を計算し、ビューをずらす
                mMatrix.postTranslate(currentCenter.x - mSavedCenter.x, currentCenter.y - mSavedCenter.y);
                return TOUCH_CHANGED | fit();
            } else if (mMode == Mode.ZOOMorROTATE) {
                // ２点間の移動後の距離を取得（ピンチ）
                float newDist = getSpace(event);
                // 拡大率を計算
                mLatestScale = newDist / mSavedDist;
                // ズーム後の画像サイズ算出
                RectF rect = new RectF(0f, 0f, 1f, 1f);
                mSavedMatrix.mapRect(rect);
                // Mapping the unit square by the saved matrix gives a width equal to its current
                // scale, at 90 or 270 degrees as well, so this caps the absolute matrix scale at
                // MAX_ZOOM. Example: a saved scale of 2 and a pinch ratio of 2 would give 4, so
                // mLatestScale becomes 3 / 2 = 1.5.
                if (rect.width() * mLatestScale > MAX_ZOOM) {
                    mLatestScale = MAX_ZOOM / rect.width();
                }
                // タッチイベント直前のマトリクスに戻す
                mMatrix.set(mSavedMatrix);
                // 画像サイズを変更
                mMatrix.postScale(mLatestScale, mLatestScale, mSavedCenter.x, mSavedCenter.y);
                // No fit() here, so while pinching the image may shrink inside or drift off the
                // canvas; set2ndUp corrects this when the second finger lifts.
                return TOUCH_CHANGED;
            }
            return 0;
        }

        /**
         * 変換後のマトリクスを取得する
         *
         * @return ビューの変換後マトリクス
         */
        public Matrix getResult() {
            // Returns the live field rather than a copy. setFit() swaps in a new object, so
            // callers fetch the matrix again after each change.
            return mMatrix;
        }

        /**
         * タッチ点から2点間のピクセル距離を取得する
         */
        private float getSpace(MotionEvent event) {
            // Reads pointers 0 and 1, so the event must carry at least two pointers.
            return getSpace(event.getX(1), event.getY(1), event.getX(0), event.getY(0));
        }

        /**
         * 2点間の距離を求める
         */
        private float getSpace(float x1, float y1, float x2, float y2) {
            float x = x2 - x1;
            float y = y2 - y1;
            return (float) Math.sqrt(x * x + y * y);

        }

        /**
         * タッチ点から2点間の中心座標を取得する
         */
        private PointF getCenter(MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            return new PointF(x / 2, y / 2);
        }

        /**
         * タッチ点から2点間の傾きを求める
         */
        private float getAngle(MotionEvent event) {
            double delta_x = (event.getX(0) - event.getX(1));
            double delta_y = (event.getY(0) - event.getY(1));
            double radians = Math.atan2(delta_y, delta_x);
            // atan2 gives an angle from -180 to 180 degrees.
            return (float) Math.toDegrees(radians);
        }

        //------------------------------------------------ キャンバス・画像間の座標変換補正

        /**
         * 画像がキャンバス内にフィットした際の変換マトリクスを算出する
         */
        private Matrix calcFittedMatrix() {
            // Builds a rotation, then a scale, then a translation, all about the origin. Example:
            // a 200x100 image at 90 degrees on a 400x400 canvas rotates to 100x200. ratioX 4 and
            // ratioY 2 give a scale of 2. The mapped rectangle then has left -200, top 0, width
            // 200 and height 400, so transX = (400 - 200) / 2 + 200 = 300, transY = 0, and the
            // image spans x 100 to 300.
            Matrix matrix = new Matrix();

            // 画像の回転後の幅と高さを取得
            RectF rect = new RectF(0, 0, mImageWidth, mImageHeight);
            matrix.postRotate(mDegree); // 回転角
            matrix.mapRect(rect);

            // キャンバスサイズにフィットするように画像サイズを調整
            float ratioX = mCanvasWidth / rect.width();
            float ratioY = mCanvasHeight / rect.height();
            // Taking the smaller ratio makes the whole rotated image fit and leaves bars on the
            // other axis; an image smaller than the canvas is enlarged.
            float ratio = Math.min(ratioX, ratioY);
            matrix.postScale(ratio, ratio);

            // キャンバスの中央に画像を配置するように移動
            RectF rect2 = new RectF(0, 0, mImageWidth, mImageHeight);
            matrix.mapRect(rect2);
            // Subtracting left and top removes the negative offset that rotating about the origin
            // produces at 90, 180 or 270 degrees, and the rest centers the image.
            float transX = (mCanvasWidth - rect2.width()) / 2 - rect2.left;
            float transY = (mCanvasHeight - rect2.height()) / 2 - rect2.top;
            matrix.postTranslate(transX, transY);
            return matrix;
        }

        /**
         * ビューがキャンバスに対してフィットするように補正をかける
         * 画像がキャンバスの四辺であまりが出た場合や画像がキャンバスに対して外側にはみ出た余白を調整する際に使う
         *
         * @return タッチステータス
         */
        private int fit() {
            // Works on mMatrix as it stands and only adds a translation, except when the image is
            // smaller than the canvas on both axes.
            float transX = 0f;
            float transY = 0f;
            int result = 0;
            RectF canvasRect = new RectF(0f, 0f, mCanvasWidth, mCanvasHeight);
            RectF imageRect = new RectF(0f, 0f, mImageWidth, mImageHeight);
            mMatrix.mapRect(imageRect);
            boolean isSmallerWidth = (imageRect.width() < mCanvasWidth); // isHorizontalFitted
            boolean isSmallerHeight = (imageRect.height() < mCanvasHeight); // isVerticalFitted
            // 画像の目での状態
            boolean fitLeft = imageRect.left > 0; // 画像1枚の左辺がキャンバスの中にある => 画像は右にある
            boolean fitTop = imageRect.top > 0; // 画像1枚の上辺がキャンバスの中にある => 画像は下にある
            boolean fitRight = imageRect.right < mCanvasWidth; // 画像1枚の右辺がキャンバスの中にある => 画像は左にある
            boolean fitBottom = imageRect.bottom < mCanvasHeight; // 画像1枚の下辺がキャンバスの中にある => 画像は上にある

            // An image smaller on both axes is reset to the fitted size and position instead of
            // only being moved, which also undoes a pinch below fit size.
            if (isSmallerWidth && isSmallerHeight) {
                // 横・縦共にキャンバス内に入ると画像補正をする処理
                mMatrix.set(calcFittedMatrix());
                // The saved matrix is reset too, so later drag steps in the same gesture start
                // from the fitted matrix.
                mSavedMatrix.set(mMatrix);
                // Returns without TOUCH_CHANGED; the callers add that bit themselves.
                return TOUCH_FITTED_ALL;
            } else if (isSmallerWidth) {
                // 横が小さい場合
                transX = (canvasRect.left + canvasRect.right) / 2 - (imageRect.left + imageRect.right) / 2; // センタリングする
                result |= TOUCH_FITTED_HORIZONTAL;
            } else if (fitLeft) {
                // ステータス上、右に居る場合
                // Translateで画像を左に移動
                transX = -imageRect.left;
                // Example: on a canvas 400 wide, an image spanning x 50 to 550 has its left edge
                // inside, so transX = -50 moves it to 0 to 500. An image at least as wide as the
                // canvas can show a gap on only one side at a time.
                result |= TOUCH_FITTED_LEFT;
            } else if (fitRight) {
                // ステータス上、左に居る場合
                // Translateで画像を右に移動
                transX = mCanvasWidth - imageRect.right;
                result |= TOUCH_FITTED_RIGHT;
            }

            // The vertical axis is decided apart from the horizontal one, with the same three
            // cases, so the result holds at most one horizontal and one vertical flag.
            if (isSmallerHeight) {
                // 高さが小さい場合
                transY = (canvasRect.top + canvasRect.bottom) / 2 - (imageRect.top + imageRect.bottom) / 2; // センタリングする
                result |= TOUCH_FITTED_VERTICAL;
            } else if (fitTop) {
                // ステータス上、下に居る場合
                // Translateで画像を上に移動
                transY = -imageRect.top;
                result |= TOUCH_FITTED_TOP;
            } else if (fitBottom) {
                // ステータス上、上に居る場合
                // Translateで画像を下に移動
                transY = mCanvasHeight - imageRect.bottom;
                result |= TOUCH_FITTED_BOTTOM;
            }
            // Both shifts go into one translation; when nothing needed correcting, both are 0 and
            // the result is 0.
            mMatrix.postTranslate(transX, transY);

            return result;

        }

        // ---------------------------------------------------//
        // GestureDetectorインタフェース //
        // ---------------------------------------------------//
        /** {@inheritDoc} */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        /**
         * {@inheritDoc}
         * <p>
         * GestureDetectorからの呼び出し
         * </p>
         * <p>
         * ダブルクリックで、拡大倍率をフィットまたは最大倍率{@link #MAX_ZOOM}にする。<br>
         * タッチ範囲がタップ範囲の半径{@link #mDoubleClickHitRadius}以内に無ければ何もしない。
         * </p>
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // ダブルクリック位置の範囲判定
            float distance = getSpace(e.getX(), e.getY(), mSingleTapUp.x, mSingleTapUp.y);
            // A second tap farther than mDoubleClickHitRadius from where the first tap lifted is
            // not taken as a double tap. Returning false lets touch() run the event through its
            // action switch.
            if (distance > mDoubleClickHitRadius) {
                return false;
            }

            // ドラッグ・ダブルクリック判定回避
            mMode = Mode.NONE;

            // 拡大倍率のフィットサイズを算出
            Matrix fitedMatrix = calcFittedMatrix();
            // Setting the mode to NONE above keeps later moves of this touch from dragging.
            // Matrix.equals compares all nine values, so the 3x branch runs only when the image
            // sits exactly at its fitted matrix; any other zoom or offset snaps back to fit.
            if (!mMatrix.equals(fitedMatrix)) {
                // 画像を全体がキャンバス内に収まる大きさにして表示
                mMatrix.set(fitedMatrix);

            } else {
                // タッチ地点を中心に3倍で拡大した後、映像調整
                mMatrix.postScale(MAX_ZOOM, MAX_ZOOM, e.getX(), e.getY());
                // The 3x scale about the tap point is relative to the fitted scale, while the
                // pinch cap in setMove limits the absolute scale. fit() then removes edge gaps.
                fit();
            }

            // Returning true makes touch() push the new matrix and skip its action switch for this
            // event.
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false keeps ACTION_DOWN flowing on to set1stDown in touch().
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * {@inheritDoc}
         * <p>
         * GestureDetectorからの呼び出し
         * </p>
         * <p>
         * ダブルクリック前の確認として、タッチされた位置を保存する。
         * </p>
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Stores where the first tap lifted, for the distance check in onDoubleTap. Returning
            // false lets touch() still handle the up action.
            mSingleTapUp = new PointF(e.getX(), e.getY());
            return false;
        }

        /**  {@inheritDoc} */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public void onLongPress(MotionEvent e) {
        }

        /** {@inheritDoc} */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    }

    //------------------------------------------------- タッチモード変数

    /**
     * タッチモード
     */
    private static enum Mode {
        /** 未実行 */
        NONE,
        /** 1本指で移動中 */
        DRAG,
        /** 2本指でズーム・回転中 */
        ZOOMorROTATE
    }

    //--------------------------------------------------- コンストラクタ関数

    /**
     * コンストラクタ
     */
    public ImageZoomView(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ
     */
    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The converter is a field initializer, so it already exists when the detector is built
        // here. The super.setScaleType call below bypasses this class's override, which throws.
        mDetector = new GestureDetector(context, mConverter);
        // ImageView#setScaleType(ScaleType.MATRIX)の呼び出し
        super.setScaleType(ScaleType.MATRIX);

        // 現在の density に応じたピクセルサイズに変換
        final float density = getResources().getDisplayMetrics().density;
        final float pixel = DOUBLE_CLICK_HIT_RADIUS_DEFAULT * density;
        // Rounds 8 dp to whole pixels: density 2.0 gives 16.5, cut to 16, and density 1.5 gives
        // 12.5, cut to 12.
        this.mDoubleClickHitRadius = (int) (pixel + 0.5f);
    }

    //--------------------------------------------------- public関数

    /**
     * 表示する画像と、画像のサイズを設定する
     *
     * @param drawable 表示する画像
     * @param width, 画像の横幅
     * @param height, 画像の縦幅
     */
    public void setImageDrawable(final Drawable drawable, final int width, final int height) {
        // A null drawable is logged and ignored, leaving the previous image and matrix in place.
        if (null == drawable) {
            Log.w(TAG, "setImageDrawable() drawable is null");
            return;
        }

        // 画像とサイズを設定
        super.setImageDrawable(drawable);
        // super.setImageDrawable above bypasses the throwing one-argument override. The given
        // size, not the drawable's own, drives the fit.
        mConverter.setImageSize(width, height);
        mConverter.setFit();
        // The new image is shown at its fitted matrix for the current rotation.
        setImageMatrix(mConverter.getResult());
    }

    /**
    * 画像を回転する
    */
    public void rotate(int degree) {
        // 回転角を0-359度に補正
        while (degree < 0) {
            // Negative angles are raised in steps of 360, and the modulo handles values of 360 or
            // more; for example -90 becomes 270 and 400 becomes 40.
            degree += 360;
        }
        degree = degree % 360;

        // 回転角の正規化 - 0, 90, 180, 270の4方向を取る
        // 45度から135度でキャンバスを90度回転
        int direction = 0;

        // Each upper bound is inclusive: 45 maps to 0, 46 and 135 map to 90, and 316 to 359 map
        // back to 0.
        if (degree <= 45) {
            // 0
        } else if (degree <= 135) {
            direction = 90;
        } else if (degree <= 225) {
            direction = 180;
        } else if (degree <= 315) {
            direction = 270;
        } else {
            // 0
        }

        // 回転角を設定
        mConverter.setRotate(direction);
        // The new angle only takes effect through setFit, so rotating always discards the current
        // zoom and position.
        mConverter.setFit();
        setImageMatrix(mConverter.getResult());
    }

    /**
     * 回転角を取得する
     */
    public int getRotate() {
        return mConverter.getRotate();
    }

    /**
     * タッチイベント処理
     *
     * @param event タッチイベント
     *
     * @return GestureDetectorで処理した場合、または移動中で横方向のフィット補正が無い場合は{@code true}。それ以外は{@code false}。
     */
    public boolean touch(MotionEvent event) {
        // GestureDetectorでのタッチイベント
        if (mDetector.onTouchEvent(event)) {
            // The detector consumed the event, and the converter returns true only from
            // onDoubleTap, so its matrix is pushed and the mode switch is skipped.
            setImageMatrix(mConverter.getResult());
            return true;
        }

        // 画像サイズ補正・移動判定・ズームイベント
        boolean moving = false;
        int result = 0;
        // ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any pointer.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 1本目押下
            case MotionEvent.ACTION_DOWN:
                result = mConverter.set1stDown(event);
                break;
            // 1本目リリース
            case MotionEvent.ACTION_UP:
                result = mConverter.set1stUp(event);
                break;
            // 2本目押下
            case MotionEvent.ACTION_POINTER_DOWN:
                result = mConverter.set2ndDown(event);
                break;
            // 2本目リリース
            case MotionEvent.ACTION_POINTER_UP:
                result = mConverter.set2ndUp(event);
                break;
            // 移動中
            case MotionEvent.ACTION_MOVE:
                result = mConverter.setMove(event);
                // TOUCH_FITTED_HORIZONTAL is 12, the LEFT (4) and RIGHT (8) bits together, so any
                // horizontal correction from fit() makes moving false; TOUCH_FITTED_ALL (15) holds
                // both bits as well. A pinch move returns only TOUCH_CHANGED (16), so moving stays
                // true for it.
                moving = 0 == (result & TOUCH_FITTED_HORIZONTAL);
                break;
            default:
                // Other actions, such as ACTION_CANCEL, return false without changing the mode or
                // the matrix.
                return false;
        }
        // 画像に変更があった場合、補正をかけて更新する
        if ((result & TOUCH_CHANGED) == TOUCH_CHANGED) {
            // Down and first-finger up return no flags, so only moves and a pinch release push a
            // new matrix here.
            setImageMatrix(mConverter.getResult());
        }
        // True only for ACTION_MOVE results without a horizontal fit bit, including moves with no
        // active drag or pinch; false for every other action.
        return moving;
    }

    //--------------------------------------------------- プライベート関数

    /**
     * キャンバスサイズの初期化
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new canvas size resets the view to the fitted matrix and drops any zoom or offset.
        mConverter.setCanvasSize(w, h);
        mConverter.setFit();
        setImageMatrix(mConverter.getResult());
    }

    /**
     * 使用不可
     */
    @Override
    public final void setScaleType(final ScaleType scaleType) {
        // Throws so that the MATRIX type set in the constructor cannot be replaced.
        throw new IllegalStateException("setScaleType() cannot use");
    }

    /**
     * 使用不可
     */
    @Override
    public void setImageDrawable(final Drawable drawable) {
        // Throws so that every image goes through the three-argument overload, which records the
        // size used for fitting.
        throw new IllegalStateException("setImageDrawable() cannot use");
    }

    /**
     * BitmapからsetImageDrawable()を呼び出す
     */
    @Override
    public void setImageBitmap(final Bitmap bm) {
        if (null == bm) {
            Log.w(TAG, "setImageBitmap() bitmap is null");
            return;
        }
        // getResources() gives the drawable the screen density, and the bitmap's pixel dimensions
        // become the image size.
        final Drawable drawable = new BitmapDrawable(getResources(), bm);
        setImageDrawable(drawable, bm.getWidth(), bm.getHeight());
    }

}
