/*
 * Turns a list of image files into a multi-page PDF, one image per page, and writes it to the
 * app's external cache. Each image is loaded sampled, optionally run through a Scanner filter
 * chosen by the FILTER codes, scaled to fit its page and recycled once the page is finished.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import com.scanlibrary.Scanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class PdfUtils {

    /**
     * Filter codes shared with the Flutter side through the "filter" argument; any other value is
     * drawn like FILTER_ORIGINAL.
     */
    public static final int FILTER_ORIGINAL = 1;
    public static final int FILTER_BW = 2;
    public static final int FILTER_GRAY = 3;
    public static final int FILTER_MAGIC_COLORS = 4;
    public static final int FILTER_WHITE_ONE = 5;

    private static final double PDF_PAGE_WIDTH = 597.6;
    private static final double PDF_PAGE_HEIGHT = 842.4;

    public static File generate(Context context, List<ImageModel> images, int filter) {
        PdfDocument document = new PdfDocument();

        int size = images.size();
        for (int i = 0; i < size; i++) {
            // Every page is 597 by 842 units, and page numbers start at 1.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(597, 842, i + 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);

            // write content
            Canvas canvas = page.getCanvas();

            File src = new File(images.get(i).getPath());
            Bitmap bitmap = BitmapUtils.sampled(context, Uri.fromFile(src));

            switch (filter) {
                case FILTER_BW: {
                    Bitmap bwBitmap = Scanner.getBWBitmap(bitmap);
                    // The unfiltered bitmap is released as soon as the filtered copy exists, so at
                    // most two full images are held at once per page.
                    bitmap.recycle();
                    bitmap = bwBitmap;
                    break;
                }
                case FILTER_GRAY: {
                    Bitmap grayBitmap = Scanner.getGrayBitmap(bitmap);
                    bitmap.recycle();
                    bitmap = grayBitmap;
                    break;
                }
                case FILTER_MAGIC_COLORS: {
                    Bitmap magicBitmap = Scanner.getMagicColorBitmap(bitmap);
                    bitmap.recycle();
                    bitmap = magicBitmap;
                    break;
                }
                case FILTER_WHITE_ONE: {
                    Bitmap whiteBitmap = Scanner.getWhiteOneBitmap(bitmap);
                    bitmap.recycle();
                    bitmap = whiteBitmap;
                    break;
                }
                case FILTER_ORIGINAL:
                default:
                    break;
            }

            Matrix matrix = new Matrix();
            RectF srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF dstRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            // CENTER keeps the aspect ratio and centres the image; e.g. 1000x2000 on a 597x842
            // page scales by 0.421 to 421x842, starting at x = 88.
            matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);

            canvas.drawBitmap(bitmap, matrix, null);

            document.finishPage(page);

            // Safe to release here because finishPage has already recorded the drawing.
            bitmap.recycle();
        }

        return writeToFile(context, document);
    }

    /**
     * Always writes "result.pdf" in the external cache directory, so each run replaces the
     * previous file. An IOException gives null, and the document is closed in every case.
     */
    private static File writeToFile(Context context, PdfDocument document) {
        File result = null;
        OutputStream out = null;
        try {
            result = new File(context.getExternalCacheDir(), "result.pdf");
            out = new FileOutputStream(result);
            document.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            // signal failure to the caller instead of returning an incomplete file
            result = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            document.close();
        }
        return result;
    }
}
