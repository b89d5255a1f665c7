/*
 * Runs one export of scanned pages in the background, then either shows a result message and
 * closes, or opens the share target. onCreate reads the output Intent and the PageInfo from the
 * launching Intent, builds an ExportingTask, and runs it either at once or after the storage
 * permission request returns. The task picks a destination folder and writes either one PDF or a
 * set of rotated and copied JPEG files. It puts a message into its own copy of the output Intent,
 * marks every page exported and saves the page info. onPostExecute then shows the message and
 * starts the Intent for result or finishes; a saved flag keeps a finished export from running
 * again after recreation, and onDestroy cancels the task.
 */
package jp.co.garmevia.cotm.output;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.driver.DriverClientActivity;
import jp.co.garmevia.cotm.driver.DriverClientApplication;
import jp.co.garmevia.cotm.util.FileEx;
import jp.co.garmevia.cotm.util.KindleInfo;
import jp.co.garmevia.cotm.util.Log;

public class OutputProgressActivity extends Activity {
    private static final String TAG = "OutputProgressActivity";
    /**
     * Extra key for the output Intent that selects PDF or JPEG and share or save; without it the
     * activity finishes without exporting.
     */
    public static final String ARGS_OUTPUT = OutputProgressActivity.class.getName() + ".ARGS_ARGS_OUTPUT";
    public static final String ARGS_PAGES = OutputProgressActivity.class.getName() + ".ARGS_PAGES";
    /**
     * Written in onSaveInstanceState so a recreated activity can tell whether the previous export
     * had already run to the end.
     */
    private static final String SAVE_KEY_FINISHED = OutputProgressActivity.class.getName() + ".SAVE_KEY_FINISHED";
    /**
     * Used when starting the share Intent; when that activity returns, onActivityResult closes
     * this screen for this code.
     */
    private static final int REQUEST_CODE_SHARE = 0;

    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * Created once in onCreate and left null when onCreate returns early; onSaveInstanceState and
     * onDestroy treat null as nothing to run or cancel.
     */
    private ExportingTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_output_progress);

        if (savedInstanceState != null && savedInstanceState.getBoolean(SAVE_KEY_FINISHED, false)) {
            // 前回Activity破棄したタスクが完了済みのため再実行しない
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "onCreate() no intent");
            finish();
            return;
        }
        // Both extras are Parcelables, and if either is missing the activity ends without
        // exporting.
        Intent outputIntent = intent.getParcelableExtra(ARGS_OUTPUT);
        PageInfo pages = intent.getParcelableExtra(ARGS_PAGES);
        if (outputIntent == null || pages == null) {
            Log.e(TAG, "onCreate() intent not bundle data or pages");
            finish();
            return;
        }
        // The task is built before the permission check so that onRequestPermissionsResult can
        // later execute this same instance.
        mTask = new ExportingTask(outputIntent, pages);
        // パーミッションを確認し、有効になっていればタスクを実行する
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
            // execute() is deferred to onRequestPermissionsResult; an AsyncTask can run only once,
            // so it must not also be started here.
            return;
        }
        mTask.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores true when there is no task or it has finished; a task still pending or running
        // stores false, so a recreated activity builds and runs a fresh export from the Intent
        // extras.
        outState.putBoolean(SAVE_KEY_FINISHED, mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            Log.i(TAG, "onDestroy() cancel task");
            // cancel(true) sets isCancelled and interrupts the worker thread; doInBackground
            // checks the flag between steps and for each page in rotateJpg, and AsyncTask then
            // calls onCancelled instead of onPostExecute.
            mTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored, so whatever the share target did, returning from
        // it closes this screen.
        if (requestCode == REQUEST_CODE_SHARE) {
            finish();
        }
    }

    /**
     * grantResults is empty when the permission dialog was interrupted, and in that case the task
     * is not started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 結果チェック（requestPermissionsを行ったPermission以外の結果も来るので注意）
        if ((PERMISSIONS_REQUEST == requestCode) && (0 < grantResults.length)) {
            // 許可の有無にかかわらずタスクを実行する
            mTask.execute();
        }
    }

    /**
     * The result is the Intent that onPostExecute acts on, with any user message carried in the
     * KEY_MESSAGE extra, or null after cancellation.
     */
    private class ExportingTask extends AsyncTask<Void, Void, Intent> {
        private static final String KEY_MESSAGE = "KEY_MESSAGE";
        private final Intent mIntent;
        private final PageInfo mPages;

        public ExportingTask(Intent intent, PageInfo pages) {
            // Copies the given Intent so that the setAction and putExtra calls in doInBackground
            // change only this task's Intent, not the launch extras.
            mIntent = new Intent(intent);
            mPages = pages;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            try {
                // Checked first so that a task cancelled before it starts creates no folder and no
                // file.
                if (isCancelled()) throw new CancellationException();
                
                // 保存先フォルダを決定する
                String path;
                // Kindle devices use their own picture or document folder; from API 29 the public
                // Pictures or Documents folder is chosen by format; older versions use the
                // directory stored in the driver preferences.
                if (KindleInfo.isKindle()) {
                    if (OutputIntentUtil.isJpeg(mIntent)) {
                        path = KindleInfo.getKindlePictureDirectory().getAbsolutePath();
                    }
                    else {
                        path = KindleInfo.getKindleDocumentDirectory().getAbsolutePath();
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (OutputIntentUtil.isJpeg(mIntent)) {
                        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                    }
                    else {
                        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                    }
                }
                else {
                    path = (
                            (DriverClientApplication) getApplication()
                    ).getDriverPreferences().loadSavingDirectory();
                }
                // A null result means the folder could not be made; the export below keeps using
                // the path string.
                File directory = FileEx.createDirectoryIfNotExists(new File(path));
                if (directory == null) {
                    // フォルダを作成できなかった場合、エラーメッセージを表示して終了する
                    String message = getResources().getString(R.string.output_folder_error);
                    // A bare Intent holding only the message is returned here, and no page is
                    // marked exported.
                    return new Intent().putExtra(KEY_MESSAGE, message);
                }
                
                // Exporting
                List<File> files;
                // The PDF branch writes one file from all pages straight into path, so files holds
                // at most one entry; the JPEG branch first rewrites rotated sources in place and
                // then copies them into path, at most one file per page.
                if (OutputIntentUtil.isPdf(mIntent)) {
                    files = convertToPdf(mPages, path);
                } else {
                    files = rotateJpg(mPages);
                    files = savePages(files, path);
                }

                if (isCancelled()) {
                    // 回転処理中にキャンセルされた場合、中途半端な画像情報なので削除する
                    for (File file : files) {
                        // Only the output files are deleted; sources that rotateJpg already
                        // rewrote keep their new pixels and their reset rotation.
                        if (file.delete() == false) {
                            Log.w(TAG, "file cannot be deleted : " + file.getAbsolutePath());
                        }
                    }
                    throw new CancellationException();
                }

                String message;
                if (OutputIntentUtil.isShare(mIntent)) {
                    // 共想されたファイル画像を設定して共有する
                    if (files.size() == 0) {
                        // 全てのファイル作成に失敗した場合
                        mIntent.setAction(null);  // アプリを選択させない
                        // The action is cleared here, so no chooser opens and the message names
                        // the target folder.
                        message = getString(R.string.output_done_error, path);
                        mIntent.putExtra(KEY_MESSAGE, message);
                    }
                    else if (OutputIntentUtil.isPdf(mIntent)) {
                        // PDFファイルの共有の場合
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // files.get(0) is the single PDF from convertToPdf; from API 28 the
                            // call also takes the activity and package name.
                            OutputIntentUtil.setImageFileToIntent(
                                    OutputProgressActivity.this,
                                    getApplicationContext().getPackageName(),
                                    mIntent,
                                    files.get(0));
                        }
                        else {
                            OutputIntentUtil.setImageFileToIntent(mIntent, files.get(0));
                        }
                    }
                    else {
                        // JPEG画像の共有の場合
                        int failedSize = mPages.size() - files.size();
                        if (failedSize > 0) {
                            message = getString(R.string.output_done_error_pages, failedSize, path);
                            mIntent.putExtra(KEY_MESSAGE, message);
                        }
                        // ユーザーが選択した各アプリに共有する
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            OutputIntentUtil.setImageFilesToIntent(
                                    OutputProgressActivity.this,
                                    getApplicationContext().getPackageName(),
                                    mIntent,
                                    files);
                        }
                        else {
                            OutputIntentUtil.setImageFilesToIntent(mIntent, files);
                        }
                    }
                }
                else {
                    // 共想でないファイル画像に保存するのみ
                    if (OutputIntentUtil.isJpeg(mIntent)) {
                        // Only JPEG saves are registered with the media store; PDF saves and
                        // shared files are not.
                        registerPages(files);
                        // Message choice: 4 pages and 4 files reports 4 saved, 0 files reports the
                        // folder error, 3 files reports 1 failed page.
                        int failedSize = mPages.size() - files.size();
                        if (failedSize == 0) {
                            message = getString(R.string.output_done, files.size());
                        } else if (files.size() == 0) {
                            message = getString(R.string.output_done_error, path);
                        } else {
                            message = getString(R.string.output_done_error_pages, failedSize, path);
                        }
                    } else {
                        if (files.size() == 0) {
                            message = getString(R.string.output_done_error, path);
                        } else {
                            // For a PDF the page count is reported, because the single file holds
                            // every page.
                            message = getString(R.string.output_done, mPages.size());
                        }
                    }
                    mIntent.putExtra(KEY_MESSAGE, message);
                }

                // 全ページをエクスポート済みにして保存する
                for (int i = 0; i < mPages.size(); i++) {
                    mPages.setExported(i);
                }
                DriverClientActivity.savePageInfo(OutputProgressActivity.this, mPages);
            } catch (CancellationException e) {
                Log.i(TAG, "ExportingTask is canceled");
                // The task is cancelled whenever this is thrown, so the null result goes to
                // onCancelled, not onPostExecute.
                return null;
            }
            return mIntent;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            // Guards against a null result, since a cancelled export has no Intent or message to
            // act on.
            if (intent == null) return;
            String message = intent.getStringExtra(KEY_MESSAGE);
            if (message != null) {
                Toast.makeText(OutputProgressActivity.this, message, Toast.LENGTH_LONG).show();
            }
            // Share Intents are started for result so the return reaches onActivityResult, which
            // finishes; save outputs finish right after the toast.
            if (OutputIntentUtil.isShare(intent)) {
                startActivityForResult(intent, REQUEST_CODE_SHARE);
            } else {
                finish();
            }
        }

        /**
         * Rewrites each rotated page's source JPEG in place and returns the files ready to copy;
         * pages with rotation 0 are passed through unchanged. A failure on one page is logged and
         * the page is skipped, and only CancellationException escapes the loop.
         */
        private List<File> rotateJpg(PageInfo pages) throws CancellationException {
            DriverClientApplication application = (DriverClientApplication) getApplication();
            List<File> list = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                try {
                    String filePath = pages.getPath(i);
                    int rotation = pages.getRotation(i);
                    if (isCancelled()) throw new CancellationException();
                    if (rotation == 0) {
                        // 回転不要の場合、そのまま出力
                        list.add(new File(filePath));
                        continue;
                    }
                    // The temp file sits beside the source: a source ending in p1.jpg gets a temp
                    // ending in p1.rot. A path with no dot makes substring throw, which the
                    // generic catch turns into a skipped page.
                    String tempPath = filePath.substring(0, filePath.lastIndexOf('.')) + ".rot";
                    if (DriverClientActivity.rotateJpg(application, filePath, tempPath, rotation)) {
                        if (isCancelled()) throw new CancellationException();
                        File source = new File(filePath), temp = new File(tempPath);
                        // The source must be deleted before the rename can take its name; the
                        // rotation is then reset and saved at once, so a later cancel or failure
                        // never rotates this file twice.
                        if (source.delete() && temp.renameTo(source)) {
                            list.add(new File(filePath));
                            pages.resetRotate(i);
                            DriverClientActivity.savePageInfo(OutputProgressActivity.this, pages);
                        } else {
                            Log.w(TAG, "could not rename file:" + filePath);
                            // Once the source is gone, the rotated temp file is the page's only
                            // copy, so it is kept.
                            if (source.exists() && temp.delete() == false) {
                                Log.w(TAG, "could not delete " + temp.getAbsolutePath());
                            }
                        }
                    }
                } catch (CancellationException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return list;
        }

        /**
         * Builds one PDF from every page, passing each page's rotation to createPdf rather than
         * rotating the files. The name is 17 digits of the current time down to milliseconds plus
         * .pdf, in US locale so the digits stay ASCII.
         */
        private List<File> convertToPdf(PageInfo pages, String exportFolder) {
            DriverClientApplication application = (DriverClientApplication) getApplication();
            List<File> list = new ArrayList<>();
            Date currentDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
            String filePath = exportFolder + File.separator + formatter.format(currentDate) + ".pdf";

            // Parallel arrays in page order: index i holds page i's path and rotation.
            String[] filePaths = new String[pages.size()];
            int[] rotations = new int[pages.size()];

            for (int i = 0; i < pages.size(); i++) {
                filePaths[i] = pages.getPath(i);
                rotations[i] = pages.getRotation(i);
            }

            try {
                // On false or an exception the list stays empty, which doInBackground reports as a
                // total failure.
                if (DriverClientActivity.createPdf(application, filePath, filePaths, rotations)) {
                    list.add(new File(filePath));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Copies each file into the export folder under its own name and leaves the sources in
         * place. Failed copies are logged and dropped, so the result can be shorter than the
         * input.
         */
        private List<File> savePages(List<File> files, String exportFolder) {
            List<File> list = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                File source = new File(files.get(i).getAbsolutePath());
                File target = new File(exportFolder, source.getName());
                try {
                    FileEx.copy(source, target);
                    list.add(target);
                } catch (IOException e) {
                    Log.e(TAG, "Files cannot save to : " + target.getAbsolutePath());
                }
            }
            return list;
        }

        /**
         * ORIENTATION is 0 because rotateJpg already rewrote the pixels. DATA gives MediaStore the
         * saved file path; from API 29 MediaStore refuses DATA, so the media scanner lists the file.
         */
        private void registerPages(List<File> files) {
            ContentResolver resolver = getContentResolver();
            for (File file : files) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The scan runs asynchronously with no callback, so this returns before the
                    // file is indexed.
                    MediaScannerConnection.scanFile(OutputProgressActivity.this, new String[]{file.getPath()}, new String[]{OutputIntentUtil.MIME_JPG}, null);
                    continue;
                }
                // Sized for the four values put below.
                ContentValues values = new ContentValues(4);
                values.put(MediaStore.Images.Media.MIME_TYPE, OutputIntentUtil.MIME_JPG);
                values.put(MediaStore.Images.Media.ORIENTATION, 0);
                values.put(MediaStore.Images.Media.DATA, file.getPath());
                values.put(MediaStore.Images.Media.SIZE, file.length());
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }
}
