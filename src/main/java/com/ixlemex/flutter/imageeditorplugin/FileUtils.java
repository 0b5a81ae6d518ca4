/*
 * Static helpers for the editor's files: thumbnail files go in a per-package folder under external
 * storage that is created on demand, and files are deleted only when they exist.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {
    private FileUtils() {
    }

    /**
     * Получить новый файл для хранения миниатюры
     */
    public static File getNewThumbnailFile(Context context) {
        File cacheDir = getCacheDir(context);
        // Named by the current milliseconds, so two calls in the same millisecond give the same
        // file.
        return new File(cacheDir, System.currentTimeMillis() + "_thumbnail.jpg");
    }

    private static File getCacheDir(Context context) {
        String packageName = context.getPackageName();
        File cacheDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/" + packageName);
        if (!cacheDir.exists()) cacheDir.mkdirs();
        return cacheDir;
    }

    /**
     * Удалить файл, если он существует
     *
     * @param filePath абсолютный путь к файлу
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        // A missing path does nothing, and a failed delete is not reported.
        if (file.exists()) file.delete();
    }
}
