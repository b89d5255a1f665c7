/*
 * Loads image files into zoomable views off the UI thread, scaling each down to a canvas size set
 * beforehand and keeping results in an image cache. loadImage puts a placeholder drawable on the
 * view that points back to its worker task. A later request for the same view compares path and
 * size with that task and either keeps it or cancels it. The worker checks the cache, decodes with
 * a power-of-two sample size when needed, stores the result and hands it to the view only if the
 * view still points to that same task. Setting up, clearing, flushing and closing the cache each
 * run as their own background task.
 */
package jp.co.garmevia.cotm.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.co.garmevia.cotm.widget.ImageZoomView;

public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /*
     * AsyncTask へのメッセージ
     */
    private static final int MESSAGE_CLEAR = 0;
    /**
     * Messages passed as the single argument to CacheAsyncTask, selecting which cache operation it
     * runs.
     */
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    /*
     * キャンバス領域のデータ
     */
    private int mCanvasWidth = 0;
    /**
     * Target size for decoding. It stays 0 until setCanvasSize is called, and a zero dimension
     * makes processBitmap return null, so only cached images can appear.
     */
    private int mCanvasHeight = 0;

    /**
     * Null until setCache, and null again after closeCache's task runs; every use checks for null,
     * so loading works without a cache.
     */
    private ImageCache mImageCache = null;

    private final Resources mResources;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public ImageLoader(Context context) {
        mResources = context.getResources();
    }

    /**
     * キャンバスサイズをセットする
     * @param width キャンバス幅
     * @param height キャンバス高さ
     */
    public void setCanvasSize(int width, int height) {
        mCanvasWidth = width;
        mCanvasHeight = height;
    }

    public void setCache(FragmentActivity activity, String cacheDir, int maxCacheSize) {
        // The cache object is created here on the calling thread, while its disk part is
        // initialised later on a background task.
        mImageCache = ImageCache.newInstance(activity, cacheDir, maxCacheSize);
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    /**
     * 画像を読み込む
     * @param path 画像のパス
     * @param imageView 画像を格納するView
     */
    public void loadImage(String path, ImageZoomView imageView) {
        if (path == null) {
            Log.e(TAG, "loadImage() path is null");
            return;
        }

        // The canvas size is copied at call time, so a later setCanvasSize doesn't affect a task
        // already started; cancelPotentialWork compares these same values.
        final int area_width = mCanvasWidth;
        final int area_height = mCanvasHeight;

        if (cancelPotentialWork(imageView, path, area_width, area_height)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, path, area_width, area_height);
            // The placeholder has no bitmap; it only links the view to its task, so later calls
            // and the task itself can find each other.
            final AsyncDrawable asyncDrawable
                = new AsyncDrawable(mResources, null, task);
            imageView.setImageDrawable(asyncDrawable, 0, 0);

            // execute() runs doInBackground off the UI thread and onPostExecute back on it.
            task.execute();
        }
    }

    /** 同じimageViewに対して同じpathの処理が継続されているかチェックする */
    private static boolean cancelPotentialWork(ImageView imageView,
                                               String path,
                                               int areaWidth,
                                               int areaHeight) {
        // Returns true when a new task should start: the view has no running task, or its task is
        // for another path or size and is cancelled here. Returns false for an identical running
        // task, so repeated calls for the same image start nothing.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitPath = bitmapWorkerTask.mPath;
            final int tgtWidth = bitmapWorkerTask.mTargetWidth;
            final int tgtHeight = bitmapWorkerTask.mTargetHeight;
            if (!(path.equals(bitPath)
                && areaWidth == tgtWidth
                && areaHeight == tgtHeight)) {
                // cancel(true) may interrupt the worker thread; the task also sees isCancelled()
                // and drops its result.
                bitmapWorkerTask.cancel(true);
                Log.i(TAG, "cancelPotentialWork() bitmapWorkerTask.cancel");
            } else {
                /* 引数と同じ条件のタスクが継続 */
                return false;
            }
        }

        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Only an AsyncDrawable carries a task; once a decoded bitmap has replaced it, or the
            // task object has been collected, this yields null.
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * 縮小した画像の取得
     * @return targetWidth, targetHeight に収まるよう縮小した画像
     */
    private Bitmap processBitmap(String path, int targetWidth, int targetHeight) {
        /*
         * デコード中に例外が発生した場合はサンプルサイズを上げてリトライを行う
         */
        int sampleSize = 1;
        Bitmap bitmap = null;

        // The loop repeats only when a decode throws; every normal path leaves via break, so the
        // result is the decoded bitmap or null.
        while (bitmap == null) {
            try {
                if (targetWidth == 0 || targetHeight == 0) {
                    /*
                     * 目標サイズが 0 の場合は縮小できないため処理を終了する
                     */
                    Log.d(TAG, "processBitmap() targetWidth : " + targetWidth + ", targetHeight : " + targetHeight);
                    break;
                }

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile reads only the image size without
                // allocating pixels; the check below treats non-positive sizes as an unreadable
                // file.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                final int picWidth = options.outWidth;
                final int picHeight = options.outHeight;
                if (picWidth <= 0 || picHeight <= 0) {
                    /* 画像として読み込めないファイル */
                    break;
                }
                int width = picWidth;
                int height = picHeight;

                // Halves until both sides fit: 4000x3000 into 1000x800 gives 2000x1500 (2), then
                // 1000x750 (4), so sampleSize is 4. After a caught error the retry starts from the
                // doubled value and this loop multiplies it again, so the next attempt uses 32.
                while (width > targetWidth || height > targetHeight) {
                    width = width / 2;
                    height = height / 2;
                    sampleSize *= 2;
                }

                // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the decoded
                // image but dropping alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
                // A null decode is final; only a throw below retries.
                break;
            } catch (Exception | OutOfMemoryError e) {
                Log.i(TAG, "processBitmap() catch " + e.getClass().getName());
                // Retries while sampleSize is at most 16 at the time of the error and otherwise
                // gives up with null; catching OutOfMemoryError lets a decode that is too large
                // fall back to a smaller sample.
                if (sampleSize <= 16) {
                    sampleSize *= 2;
                    continue;
                }

                Log.e(TAG, "processBitmap() return null");
                return null;
            }
        }

        return bitmap;
    }

    private void setImageBitmap(ImageZoomView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * 画像のBitmap化処理
     *
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Weak reference, so a pending task doesn't keep a discarded view alive.
         */
        private final WeakReference<ImageZoomView> mReference;
        private final String mPath;
        /**
         * Size the task was started for, compared with new requests in cancelPotentialWork.
         */
        private int mTargetWidth = 0;
        private int mTargetHeight = 0;

        public BitmapWorkerTask(ImageZoomView imageView, String path, int width, int height) {
            mReference = new WeakReference<ImageZoomView>(imageView);
            mPath = path;
            mTargetWidth = width;
            mTargetHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            /*
             * キャッシュ処理
             */
            File file = new File(mPath);
            // The cache key is the full path and its modification time, so a file rewritten in
            // place (a page rotated on export) is decoded again and a file of the same name in
            // another folder gets its own entry.
            String key = mPath + "_" + file.lastModified();
            Bitmap bitmap = null;
            // Each stage is skipped once the task is cancelled or its view has moved on to another
            // task, so no work is done for a result that nobody will display.
            if (mImageCache != null && !isCancelled() && getAttachedImageView() != null) {
                bitmap = mImageCache.getBitmapFromDiskCache(key);
            }

            if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
                bitmap = processBitmap(mPath, mTargetWidth, mTargetHeight);
            }

            // Adds whatever bitmap was found, whether read from the cache or just decoded, under
            // the same key, even if the view has since moved on.
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(key, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task shows nothing, even if decoding finished.
            if (isCancelled()) {
                bitmap = null;
            }

            final ImageZoomView imageView = getAttachedImageView();

            // The view is null if it was collected or now points to another task, so a stale
            // result never overwrites a newer request.
            if (bitmap != null && imageView != null) {
                setImageBitmap(imageView, bitmap);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Returns the view only while its current drawable is the AsyncDrawable of this very task.
         */
        private ImageZoomView getAttachedImageView() {
            final ImageZoomView imageView = mReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * 読み込み中の BitmapWorkerTask への参照を保持する Drawable
     *
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable doesn't keep a finished task alive; the view reaches its task only
         * through this reference.
         */
        private final WeakReference<BitmapWorkerTask> mReference;

        public AsyncDrawable(Resources res,
                             Bitmap bitmap,
                             ImageLoader.BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            mReference = new WeakReference<ImageLoader.BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return mReference.get();
        }
    }

    private class CacheAsyncTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            // Only the first argument is read; each caller passes exactly one message.
            int message = params[0];

            switch (message) {
            case MESSAGE_CLEAR:
                if (mImageCache != null) {
                    mImageCache.clearCache();
                }
                break;
            case MESSAGE_INIT_DISK_CACHE:
                if (mImageCache != null) {
                    mImageCache.initDiskCache();
                }
                break;
            case MESSAGE_FLUSH:
                if (mImageCache != null) {
                    mImageCache.flush();
                }
                break;
            case MESSAGE_CLOSE:
                if (mImageCache != null) {
                    // Clearing the field after close makes later loads skip the cache, and later
                    // flush or clear calls do nothing, until setCache is called again.
                    mImageCache.close();
                    mImageCache = null;
                }
                break;
            default:
                break;
            }

            return null;
        }
    }
}
