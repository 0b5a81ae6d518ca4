/*
 * Drives the plug-in's "editImages" call on a Robolectric host: each test sends the call, opens
 * the activity the host was asked to start, clicks buttons and toolbar menu items, hands the
 * result back and reads the JSON answer. The test pages come from ShareJobsTest.images, which
 * writes 40×20 JPEGs, so a single turn shows up as 20×40. openEditor, awaitShown and confirm are
 * also used by TakeImagesTest.
 */
package com.ixlemex.flutter.imageeditorplugin;

import static com.ixlemex.flutter.imageeditorplugin.HostActivity.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.isseiaoki.simplecropview.CropImageView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditImagesTest {

    /**
     * The host must already have asked for the editor with startActivityForResult, so the channel
     * call has to come before this.
     */
    static EditActivity openEditor(HostActivity host) {
        EditActivity edit = HostActivity.openStarted(host, EditActivity.class);
        awaitShown(edit);
        return edit;
    }

    static void awaitShown(EditActivity edit) {
        // A visible crop view is the sign, in these tests, that the current image has loaded and
        // is on screen.
        await(() -> edit.findViewById(R.id.crop_view).getVisibility() == View.VISIBLE);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's posted work before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the bounds are decoded. A 40×20 source read back as 20×40 means width and height were
     * swapped by a turn.
     */
    static void assertTurned(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
    }

    @Test
    public void rotateCropFilterAndSaveEachImage() throws Exception {
        HostActivity host = HostActivity.start();
        JSONArray images = ShareJobsTest.images(host, 2);
        // Here the images sit under an "images" key; the second test sends the bare array, so both
        // forms are exercised.
        List<String> answers = host.call("editImages", new JSONObject().put("images", images));
        EditActivity edit = openEditor(host);
        Toolbar toolbar = edit.findViewById(R.id.toolbar);
        // The title shows the current position over the image count.
        assertEquals("1/2", toolbar.getTitle());

        edit.findViewById(R.id.btn_rotate).performClick();
        edit.findViewById(R.id.btn_filters).performClick();
        edit.findViewById(R.id.gray_filter).performClick();
        CropImageView cropView = edit.findViewById(R.id.crop_view);
        // The filter result arrives asynchronously, so the test polls until the top-left pixel has
        // equal red, green and blue, as gray output does.
        await(() -> {
            int pixel = cropView.getImageBitmap().getPixel(0, 0);
            return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
        });
        HostActivity.clickMenu(edit, R.id.edit_done);
        // Done on the first image moves the editor on to the second.
        await(() -> "2/2".contentEquals(toolbar.getTitle()));
        awaitShown(edit);

        // A turn, then a crop over the whole frame: the filters now start from the turned page.
        edit.findViewById(R.id.btn_rotate).performClick();
        edit.findViewById(R.id.btn_crop).performClick();
        HostActivity.clickMenu(edit, R.id.crop_done);
        ImageView preview = edit.findViewById(R.id.original_filter).findViewById(R.id.filter_preview_img);
        Bitmap previewBitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The 40×20 page, turned, gives a preview twice as tall as it is wide, so the crop kept
        // the turn.
        assertEquals(2 * previewBitmap.getWidth(), previewBitmap.getHeight());
        HostActivity.clickMenu(edit, R.id.edit_done);
        HostActivity.returnResult(host, edit);

        // Both images come back in their original order, with their original paths and names, an
        // existing thumbnail file and turned pixels on disk.
        JSONArray saved = HostActivity.answer(answers, ResultModel.RESULT_OK).getJSONArray("data");
        assertEquals(2, saved.length());
        for (int i = 0; i < 2; i++) {
            JSONObject image = saved.getJSONObject(i);
            assertEquals(images.getJSONObject(i).getString("path"), image.getString("path"));
            assertEquals("page" + i, image.getString("name"));
            assertTrue(new File(image.getString("thumbnailPath")).isFile());
            assertTurned(image.getString("path"));
        }
    }

    @Test
    public void deleteRemovesTheImageAndExitWithoutSaveCancels() throws Exception {
        HostActivity host = HostActivity.start();
        JSONArray images = ShareJobsTest.images(host, 2);
        List<String> answers = host.call("editImages", images);
        EditActivity edit = openEditor(host);

        edit.findViewById(R.id.btn_delete).performClick();
        // Delete asks first; only after confirming is the first image's file gone.
        confirm();
        assertFalse(new File(images.getJSONObject(0).getString("path")).exists());
        // The editor then shows the remaining image.
        awaitShown(edit);

        edit.findViewById(R.id.btn_rotate).performClick();
        edit.onBackPressed();
        // After a change, back does not close the editor straight away; a dialog asks first.
        assertFalse(edit.isFinishing());
        confirm();
        HostActivity.returnResult(host, edit);
        // Leaving without saving is answered as cancelled, and the second image's file is left on
        // disk.
        HostActivity.answer(answers, ResultModel.RESULT_CANCELED);
        assertTrue(new File(images.getJSONObject(1).getString("path")).exists());
    }

    @Test
    public void anEmptyListOpensTheEditorAndClosesCancelled() throws Exception {
        HostActivity host = HostActivity.start();
        // An empty list still opens the editor, and back closes it with a cancelled answer.
        List<String> answers = host.call("editImages", new JSONArray());
        EditActivity edit = HostActivity.openStarted(host, EditActivity.class);
        edit.onBackPressed();
        HostActivity.returnResult(host, edit);
        HostActivity.answer(answers, ResultModel.RESULT_CANCELED);
    }
}
