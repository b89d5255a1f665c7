/*
 * Static helpers that recognise a device by its manufacturer name and build the folder paths used
 * for documents and pictures on such devices.
 */
package jp.co.garmevia.cotm.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * KindleのStorage等の情報をまとめたクラス
 *
 */
public class KindleInfo {
    /**
     * Kindleかどうかをチェックする
     * @return true : Kindle / false : others
     */
    public static boolean isKindle() {
        // Lowercases with Locale.ENGLISH so the device's default locale can't change the
        // comparison.
        if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("amazon")) {
            return true;
        }
        return false;
    }

    /**
     * Kindleにおける Document 格納ディレクトリを取得する
     * @return Directory
     */
    public static File getKindleDocumentDirectory() {
        return new File(Environment.getExternalStorageDirectory().getPath(),
                "Documents");
    }

    /**
     * Kindleにおける Picture 格納ディレクトリを取得する
     * @return Directory
     */
    public static File getKindlePictureDirectory() {
        return Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

}
