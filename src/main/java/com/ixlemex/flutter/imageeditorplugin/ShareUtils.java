/*
 * Shares files with other apps through one multi-item send intent, exposing each file as a
 * FileProvider content URI with a read grant instead of a raw path.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    public static final String MIME_IMAGE = "image/*";
    public static final String MIME_PDF = "application/pdf";

    private ShareUtils() {
    }

    public static void share(final Activity context, final List<File> images, final String mimeType) {
        final Intent intent = new Intent();
        // Without this read grant the receiving app could not open the content URIs.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);

        final int size = images.size();
        final ArrayList<Uri> uris = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            final File f = images.get(i);
            // The authority must match a provider declared as the package name plus ".provider";
            // getUriForFile throws IllegalArgumentException for files outside its configured
            // paths.
            final Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
            uris.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        context.startActivity(intent);

    }
}
