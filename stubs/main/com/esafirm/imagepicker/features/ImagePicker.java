// Stand-in for android-image-picker's ImagePicker, camera only: asks a camera app to write a new
// JPEG in the external cache dir and hands back that file.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    private static final int RC_CAPTURE = 553;

    /**
     * Static: the result is read through the static methods, perhaps after another ImagePicker
     * started the camera.
     */
    private static File sCaptureFile;

    private ImagePicker() {
    }

    public static ImagePicker cameraOnly() {
        return new ImagePicker();
    }

    /**
     * Names a new IMG_<millis>.jpg in the external cache dir and starts the camera for result with
     * request code 553, writing to that file through the FileProvider.
     */
    public void start(Activity activity) {
        File file = new File(activity.getExternalCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        sCaptureFile = file;
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, RC_CAPTURE);
    }

    /**
     * True for a successful camera result; data may be null, as a camera writing to EXTRA_OUTPUT
     * returns none.
     */
    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_CAPTURE && resultCode == Activity.RESULT_OK;
    }

    /**
     * The photo just taken if the camera wrote it, else an empty list.
     */
    public static List<Image> getImages(Intent data) {
        File file = sCaptureFile;
        List<Image> images = new ArrayList<>(1);
        if (file != null && file.isFile() && file.length() > 0) {
            images.add(new Image(file.getAbsolutePath()));
        }
        return images;
    }
}
