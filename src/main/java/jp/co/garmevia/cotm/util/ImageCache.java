/*
 * Caches decoded bitmaps in two tiers: a byte-sized LruCache checked first, and JPEG files on
 * disk. Disk use only works between initDiskCache and close, which toggle mDiskCacheReady.
 * mDiskBytes is a running total that initDiskCache recounts, that writes add to and that deletions
 * subtract from. trimToSize compares that total to the limit and deletes files oldest-lastModified
 * first. Reads and writes touch a file's modification time, so that time serves as the recency
 * marker.
 */
package jp.co.garmevia.cotm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmap cache used by {@link ImageLoader}: a memory cache (LruCache) in front of a disk cache.
 *
 * The disk part is the folder uniqueName under the app's cache directory (external cache first,
 * internal cache as fallback). Each key is hashed (MD5, hex) into a file name, so any key may be
 * used. The folder is kept at or below maxBytes by deleting the least recently used files.
 *
 * ImageLoader calls everything except newInstance() from AsyncTask background threads, so the
 * disk methods are synchronized.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    /* ディスクキャッシュの圧縮形式 (デコード済みの画像はアルファを持たない) */
    private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int COMPRESS_QUALITY = 90;

    /* キャッシュファイルの拡張子 */
    private static final String FILE_SUFFIX = ".cache";

    /**
     * Its sizes are in bytes, because sizeOf returns the bitmap's pixel byte count.
     */
    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;
    private final long mMaxDiskBytes;

    /* ディスクキャッシュの使用量 (initDiskCache() で数え直す) */
    private long mDiskBytes = 0;
    /* initDiskCache() から close() までの間 true */
    private boolean mDiskCacheReady = false;

    /**
     * キャッシュを生成する
     *
     * @param activity  キャッシュディレクトリを得るためのアクティビティ (保持しない)
     * @param uniqueName キャッシュディレクトリ名
     * @param maxBytes  ディスクキャッシュの最大サイズ (byte)
     */
    public static ImageCache newInstance(FragmentActivity activity, String uniqueName, int maxBytes) {
        // Only the application context is passed on, so the cache does not hold the activity.
        return new ImageCache(activity.getApplicationContext(), uniqueName, maxBytes);
    }

    private ImageCache(Context context, String uniqueName, int maxBytes) {
        // A negative limit becomes 0; with that limit, every file written is deleted again by the
        // next trim.
        mMaxDiskBytes = Math.max(0, maxBytes);
        mDiskCacheDir = new File(getCacheRoot(context), uniqueName);

        // The memory part takes at most an eighth of the heap, and no more than the disk part.
        long heapEighth = Runtime.getRuntime().maxMemory() / 8;
        // Example: a 256 MB heap gives a 32 MB eighth; with maxBytes of 10 MB the memory part gets
        // 10 MB. A maxBytes of 0 still yields a 1-byte cache, since LruCache needs a positive
        // size.
        int memoryBytes = (int) Math.max(1, Math.min(heapEighth, Math.max(maxBytes, 1)));
        mMemoryCache = new LruCache<String, Bitmap>(memoryBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Example: a 100x50 RGB_565 bitmap has 200 row bytes, so it counts as 10000; the
                // floor of 1 keeps an empty bitmap from counting as zero.
                return Math.max(1, value.getRowBytes() * value.getHeight());
            }
        };
    }

    /**
     * ディスクキャッシュを使用可能にする (ディレクトリ作成と使用量の集計)
     */
    public synchronized void initDiskCache() {
        // If the directory cannot be made, the disk tier stays off and get/add fall back to memory
        // only.
        if (!mDiskCacheDir.isDirectory() && !mDiskCacheDir.mkdirs()) {
            Log.w(TAG, "initDiskCache() cannot create " + mDiskCacheDir.getAbsolutePath());
            mDiskCacheReady = false;
            return;
        }
        // The total is recounted from the files actually present, since they may have changed
        // while the cache was closed.
        mDiskBytes = 0;
        for (File f : listCacheFiles()) {
            mDiskBytes += f.length();
        }
        mDiskCacheReady = true;
        // Trims at once in case the existing files already exceed a smaller limit.
        trimToSize(mMaxDiskBytes);
    }

    /**
     * キャッシュから画像を取得する (メモリ、ディスクの順)
     *
     * @return 画像、無い場合は null
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        if (key == null) {
            return null;
        }
        // A memory hit returns without taking the lock.
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }

        synchronized (this) {
            if (!mDiskCacheReady) {
                return null;
            }
            File file = getCacheFile(key);
            if (!file.isFile()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 decodes at 2 bytes per pixel, half of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "getBitmapFromDiskCache() out of memory : " + key);
                bitmap = null;
            }
            // Both a failed decode and out-of-memory end here, so the file is deleted and the miss
            // reported.
            if (bitmap == null) {
                // 壊れたファイルは捨てる
                removeFile(file);
                return null;
            }
            // 最近使ったものとして印を付ける
            file.setLastModified(System.currentTimeMillis());
        }

        // The decoded bitmap is put into memory outside the lock, so the next lookup skips the
        // disk.
        mMemoryCache.put(key, bitmap);
        return bitmap;
    }

    /**
     * 画像をキャッシュに追加する (メモリとディスク)
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        // The memory tier is filled even when the disk tier is off or the write below fails.
        mMemoryCache.put(key, bitmap);

        synchronized (this) {
            if (!mDiskCacheReady) {
                return;
            }
            File file = getCacheFile(key);
            if (file.isFile()) {
                // 既にある場合は使用日時だけ更新する
                file.setLastModified(System.currentTimeMillis());
                return;
            }

            // Writing to a temporary name and then renaming means a reader never sees a
            // half-written file under the cache name.
            File tmp = new File(mDiskCacheDir, file.getName() + ".tmp");
            boolean written = false;
            OutputStream out = null;
            try {
                out = new FileOutputStream(tmp);
                written = bitmap.compress(COMPRESS_FORMAT, COMPRESS_QUALITY, out);
            } catch (IOException e) {
                Log.w(TAG, "addBitmapToCache() " + e.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // A failed close may leave the data incomplete, so the write counts as
                        // failed.
                        written = false;
                    }
                }
            }

            if (written && tmp.renameTo(file)) {
                // The size is taken after the rename, from the final file.
                mDiskBytes += file.length();
                trimToSize(mMaxDiskBytes);
            } else {
                // Removes the partial temporary file when compress or rename failed.
                tmp.delete();
            }
        }
    }

    /**
     * ディスクキャッシュを上限サイズまで整理する
     * (書き込みは都度行っているため、書き出すべきバッファは無い)
     */
    public synchronized void flush() {
        if (mDiskCacheReady) {
            trimToSize(mMaxDiskBytes);
        }
    }

    /**
     * メモリとディスクのキャッシュを全て消去する
     */
    public void clearCache() {
        // Runs whether or not the disk cache is ready; whatever files are listed are removed.
        mMemoryCache.evictAll();
        synchronized (this) {
            for (File f : listCacheFiles()) {
                removeFile(f);
            }
            mDiskBytes = 0;
        }
    }

    /**
     * キャッシュを閉じる. 以後 initDiskCache() までディスクは使用しない
     */
    public void close() {
        mMemoryCache.evictAll();
        synchronized (this) {
            if (mDiskCacheReady) {
                trimToSize(mMaxDiskBytes);
            }
            // After this, get and add keep working, but on memory only.
            mDiskCacheReady = false;
        }
    }

    //--------------------------------------------------------------
    // private
    //--------------------------------------------------------------

    private static File getCacheRoot(Context context) {
        // The external cache dir can be null, for example when external storage is not mounted.
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        return root;
    }

    private File getCacheFile(String key) {
        return new File(mDiskCacheDir, hashKey(key) + FILE_SUFFIX);
    }

    private File[] listCacheFiles() {
        File[] files = mDiskCacheDir.listFiles();
        if (files == null) {
            return new File[0];
        }
        return files;
    }

    private void removeFile(File file) {
        // The length is read before deleting, because a deleted file reports 0.
        long length = file.length();
        if (file.delete()) {
            mDiskBytes = Math.max(0, mDiskBytes - length);
        }
    }

    /**
     * 古い (最後に使われた日時が古い) ファイルから消して maxBytes 以下にする
     */
    private void trimToSize(long maxBytes) {
        if (mDiskBytes <= maxBytes) {
            return;
        }
        File[] files = listCacheFiles();
        // Sorted oldest first. Example: with a 100-byte limit, 130 bytes used and files of 40, 50
        // and 40 bytes in age order, only the oldest is deleted, leaving 90.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long m1 = f1.lastModified();
                long m2 = f2.lastModified();
                return m1 < m2 ? -1 : (m1 == m2 ? 0 : 1);
            }
        });
        for (File f : files) {
            if (mDiskBytes <= maxBytes) {
                break;
            }
            removeFile(f);
        }
    }

    /**
     * キーをファイル名に使える文字列にする
     */
    private static String hashKey(String key) {
        try {
            // The 16-byte MD5 digest becomes 32 lowercase hex characters. Masking after the shift
            // drops the sign extension, so byte 0xA3 gives "a3".
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Falls back to the key's String hash, which may be negative and so may start with
            // "-".
            return String.valueOf(key.hashCode());
        }
    }
}
