// Stand-in for Android's native PDF writer (android.graphics.pdf.PdfDocument) under Robolectric:
// each page's canvas draws into a page-sized bitmap, and writeTo puts those bitmaps into a real PDF
// with PDFBox.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.PageInfo> mPageInfos = new ArrayList<>();
    private final List<Bitmap> mPageBitmaps = new ArrayList<>();
    private PdfDocument.Page mCurrentPage;
    private Bitmap mCurrentBitmap;
    private boolean mClosed;

    /**
     * Skips the real constructor, which creates the native document.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (mCurrentPage != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        if (pageInfo == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect content = pageInfo.getContentRect();
        canvas.translate(content.left, content.top);
        canvas.clipRect(0, 0, content.width(), content.height());
        mCurrentBitmap = bitmap;
        mCurrentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return mCurrentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        if (page != mCurrentPage) {
            throw new IllegalStateException("invalid page");
        }
        mPageInfos.add(page.getInfo());
        mPageBitmaps.add(mCurrentBitmap);
        // As on a device, a finished page has no canvas any more.
        ReflectionHelpers.setField(page, "mCanvas", null);
        mCurrentPage = null;
        mCurrentBitmap = null;
    }

    /**
     * Writes one PDF page per finished page, at its PageInfo size, showing its bitmap.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (mCurrentPage != null) {
            throw new IllegalStateException("current page not finished!");
        }
        if (out == null) {
            throw new IllegalArgumentException("out cannot be null!");
        }
        PDDocument document = new PDDocument();
        try {
            for (int i = 0; i < mPageBitmaps.size(); i++) {
                PdfDocument.PageInfo info = mPageInfos.get(i);
                float width = info.getPageWidth();
                float height = info.getPageHeight();
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                PDImageXObject image = LosslessFactory.createFromImage(document, toImage(mPageBitmaps.get(i)));
                PDPageContentStream content = new PDPageContentStream(document, page);
                try {
                    content.drawImage(image, 0, 0, width, height);
                } finally {
                    content.close();
                }
            }
            // PDFBox 3.0.8 leaves the stream open, as the real writeTo does.
            document.save(out);
        } finally {
            document.close();
        }
    }

    @Implementation
    protected void close() {
        if (mCurrentPage != null) {
            throw new IllegalStateException("current page not finished!");
        }
        mClosed = true;
        mPageInfos.clear();
        mPageBitmaps.clear();
    }

    private void throwIfClosed() {
        if (mClosed) {
            throw new IllegalStateException("document is closed!");
        }
    }

    private static BufferedImage toImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }
}
