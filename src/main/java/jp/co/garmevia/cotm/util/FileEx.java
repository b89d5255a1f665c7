package jp.co.garmevia.cotm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File helpers. Every method accepts a null File.
 */
public final class FileEx {

    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png"};

    private FileEx() {
    }

    /**
     * Creates the directory with its parents, or reuses it if it already exists.
     *
     * @param dir directory, may be null
     * @return the directory, or null if dir is null, is a file, or cannot be created
     */
    public static File createDirectoryIfNotExists(File dir) {
        if (dir == null) {
            return null;
        }
        if (dir.isDirectory()) {
            return dir;
        }
        // mkdirs is false when another thread made the directory in the meantime, so the result
        // is checked again.
        if (dir.mkdirs() || dir.isDirectory()) {
            return dir;
        }
        return null;
    }

    /**
     * Lists the image files (.jpg, .jpeg, .png, any case) directly in the directory. The order is
     * not defined; callers sort.
     *
     * @param dir directory, may be null
     * @return absolute paths; an empty array if dir is null, missing or not readable
     */
    public static String[] listImageFullPaths(File dir) {
        if (dir == null) {
            return new String[0];
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return new String[0];
        }
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && isImage(file.getName())) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ENGLISH);
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the directory with everything in it. A plain file is deleted too.
     *
     * @param dir directory, may be null
     * @return true if nothing is left at that path
     */
    public static boolean removeDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    removeDirectory(child);
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * Copies a file, overwriting the target. The target's directory must exist.
     *
     * @param source source file
     * @param target target file
     * @throws IOException if the source cannot be read or the target cannot be written
     */
    public static void copy(File source, File target) throws IOException {
        if (source == null || target == null) {
            throw new IOException("copy() file is null");
        }
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
