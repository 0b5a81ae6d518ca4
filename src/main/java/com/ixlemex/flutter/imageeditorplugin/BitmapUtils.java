package com.ixlemex.flutter.imageeditorplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

final class BitmapUtils {

    /**
     * The PDF page size in points, as used in PdfUtils.
     */
    private static final int PDF_PAGE_SHORT_SIDE = 597;
    private static final int PDF_PAGE_LONG_SIDE = 842;

    private BitmapUtils() {
    }

    /**
     * Scales the bitmap to fit inside width × height, keeping its aspect ratio. For example,
     * 1000×2000 into 100×100 gives 50×100.
     */
    static Bitmap resize(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int dstWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int dstHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap result = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        // At the same size an immutable source comes back as itself; callers recycle the result,
        // so it must be a copy.
        if (result == bitmap) {
            result = bitmap.copy(bitmap.getConfig(), true);
        }
        return result;
    }

    /**
     * Decodes a file:// Uri with the largest power-of-two inSampleSize that still keeps the
     * longer side at least 842 and the shorter at least 597 pixels. For example, 4000×3000 is
     * decoded at 1/4, as 1000×750.
     */
    static Bitmap sampled(Context context, Uri uri) {
        String path = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longSide / (sampleSize * 2) >= PDF_PAGE_LONG_SIDE
                && shortSide / (sampleSize * 2) >= PDF_PAGE_SHORT_SIDE) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
