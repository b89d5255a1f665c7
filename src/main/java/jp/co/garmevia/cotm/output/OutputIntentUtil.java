/*
 * Builds and inspects the Intents behind the output choices. Save intents carry only a MIME type,
 * while share intents also set ACTION_SEND or ACTION_SEND_MULTIPLE; isJpeg, isPdf and isShare read
 * those fields back to tell what a chosen Intent means. Other helpers attach files as EXTRA_STREAM
 * URIs, build explicit Intents aimed at activities of the package CAMIAPP_PACKAGE_NAME, and test
 * whether that package is installed.
 */
package jp.co.garmevia.cotm.output;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OutputIntentUtil {
    public static final String MIME_JPG = "image/jpeg";
    public static final String MIME_PDF = "application/pdf";

    public static final String CAMIAPP_PACKAGE_NAME = "jp.co.kokuyost.CamiApp";
    public static final String CAMIAPP_EXTRA_KEY = "APP_NAME";

    public static Intent newJpegSaveIntent() {
        // No action is set, which is what makes isShare report false for a save intent.
        Intent intent = new Intent();
        intent.setType(MIME_JPG);
        return intent;
    }

    public static Intent newJpegShareIntent() {
        // SEND_MULTIPLE expects EXTRA_STREAM as a list of URIs, as setImageFilesToIntent writes.
        // PDF sharing below uses SEND, which takes the single URI written by setImageFileToIntent.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(MIME_JPG);
        return intent;
    }

    public static Intent newPdfSaveIntent() {
        Intent intent = new Intent();
        intent.setType(MIME_PDF);
        return intent;
    }

    public static Intent newPdfShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_PDF);
        return intent;
    }

    public static Intent newCamiAppIntent(@NonNull final String appName) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Explicit component made of the package plus a fully qualified activity name, so only
        // that activity can receive the Intent.
        intent.setClassName(CAMIAPP_PACKAGE_NAME, CAMIAPP_PACKAGE_NAME + ".ImageImportListActivity");
        intent.putExtra(CAMIAPP_EXTRA_KEY, appName);
        return intent;
    }

    public static Intent newCamiAppSettingIntent(@NonNull final String appName) {
        Intent intent = new Intent();
        intent.setClassName(CAMIAPP_PACKAGE_NAME, CAMIAPP_PACKAGE_NAME + ".ImageImportSettingsActivity");
        intent.putExtra(CAMIAPP_EXTRA_KEY, appName);
        return intent;
    }

    public static void setImageFileToIntent(@NonNull final Intent intent, @NonNull final File file) {
        // Builds a plain file URI from the path; the overloads that take a Context go through
        // FileProvider instead.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    public static void setImageFilesToIntent(@NonNull final Intent intent, @NonNull final List<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    public static void setImageFileToIntent(@NonNull final Context context, @NonNull final String fileAuthorityKey,
                                            @NonNull final Intent intent, @NonNull final File file) {
        // The authority is fileAuthorityKey plus ".fileprovider", so a key "a.b" gives
        // "a.b.fileprovider". It has to match a provider the app declares, or the call fails.
        Uri uri = FileProvider.getUriForFile(context, fileAuthorityKey + ".fileprovider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
    }

    public static void setImageFilesToIntent(@NonNull final Context context, @NonNull final String fileAuthorityKey,
                                             @NonNull final Intent intent, @NonNull final List<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            Uri uri = FileProvider.getUriForFile(context, fileAuthorityKey + ".fileprovider", file);
            uris.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    public static boolean isJpeg(@NonNull final Intent intent) {
        return MIME_JPG.equals(intent.getType());
    }

    public static boolean isPdf(@NonNull final Intent intent) {
        return MIME_PDF.equals(intent.getType());
    }

    public static boolean isShare(@NonNull final Intent intent) {
        // Covers both share actions, so JPEG shares (SEND_MULTIPLE) and PDF shares (SEND) are both
        // recognised.
        final String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    public static boolean isCamiAppInstalled(@NonNull final PackageManager pm) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so
            // reaching this return means it is installed.
            pm.getApplicationInfo(CAMIAPP_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
