/*
 * Checks the share calls and the error answers of the plug-in channel. Each test sends one call,
 * reads its JSON answer and, for shares, the intent the host was asked to start. images() builds
 * the page list that the other test classes also use.
 */
package com.ixlemex.flutter.imageeditorplugin;

import static com.ixlemex.flutter.imageeditorplugin.HostActivity.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * Writes count 40×20 JPEGs into the external cache; each entry uses its own file as thumbnail
     * and is named page0, page1 and so on.
     */
    static JSONArray images(HostActivity host, int count) throws Exception {
        JSONArray images = new JSONArray();
        for (int i = 0; i < count; i++) {
            File file = HostActivity.writeJpeg(new File(host.getExternalCacheDir(), "page" + i + ".jpg"), 40, 20, Color.rgb(200, 180, 60));
            images.put(new JSONObject().put("id", "" + i).put("path", file.getPath())
                    .put("thumbnailPath", file.getPath()).put("name", "page" + i));
        }
        return images;
    }

    @Test
    public void shareImagesSharesEachFileThroughTheFileProvider() throws Exception {
        HostActivity host = HostActivity.start();
        // A share is answered OK with an empty data list.
        assertEquals(0, HostActivity.answer(host.call("shareImages", images(host, 2)), ResultModel.RESULT_OK).getJSONArray("data").length());

        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The regex cuts everything after "provider", so only the scheme and authority are
        // compared: the files go out as content Uris of the plug-in's FileProvider.
        assertEquals("content://com.ixlemex.flutter.imageeditorplugin.provider", uris.get(1).toString().replaceAll("(provider).*", "$1"));
    }

    @Test
    public void shareImagesAsPdfWritesOnePagePerImage() throws Exception {
        HostActivity host = HostActivity.start();
        List<String> answers = host.call("shareImagesAsPdf",
                new JSONObject().put("images", images(host, 2)).put("filter", PdfUtils.FILTER_BW));
        HostActivity.answer(answers, ResultModel.RESULT_OK);

        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals("application/pdf", share.getType());
        // PDFBox reads result.pdf back from the external cache; two images give two pages.
        try (PDDocument pdf = Loader.loadPDF(new File(host.getExternalCacheDir(), "result.pdf"))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    public void errorsAreAnswered() throws Exception {
        HostActivity host = HostActivity.start();
        // An unknown method gets the "null" reply that call() records for a call that is not
        // implemented.
        assertEquals(List.of("null"), host.call("cropImages", null));

        JSONArray incomplete = images(host, 1);
        incomplete.getJSONObject(0).remove("name");
        // A page without "name" is rejected at once as a parse error with an empty message.
        assertEquals(List.of("[\"parse error\",\"\",null]"), host.call("editImages", incomplete));

        // A folder in the place of result.pdf makes writing the PDF fail; that answer comes later,
        // so the test waits for it.
        new File(host.getExternalCacheDir(), "result.pdf").mkdirs();
        List<String> answers = host.call("shareImagesAsPdf", images(host, 1));
        await(() -> !answers.isEmpty());
        assertEquals(List.of("[\"error\",\"generate pdf failed\",null]"), answers);
    }
}
