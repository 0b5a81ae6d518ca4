// Stand-in for Android's native PDF writer (android.graphics.pdf.PdfDocument) under Robolectric:
// each page's canvas draws into a page-sized bitmap, and writeTo puts those bitmaps into a real PDF
// with PDFBox.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
    private Bitmap mCurrentBitmap;

    /**
     * Skips the real constructor, which creates the native document.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        // Unlike Android's PdfDocument, nothing stops a page starting before the last one finished
        // or after close.
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        mCurrentBitmap = bitmap;
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Android's finishPage throws for a page that is not current and ends its canvas; this
        // stub does neither.
        mPageInfos.add(page.getInfo());
        mPageBitmaps.add(mCurrentBitmap);
    }

    /**
     * Writes one PDF page per finished page, at its PageInfo size, showing its bitmap.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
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
        // Only the lists are cleared, so later calls still work, where Android's PdfDocument
        // throws after close.
        mPageInfos.clear();
        mPageBitmaps.clear();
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
