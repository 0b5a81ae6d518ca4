/*
 * Runs the "takeImages" flow: the host starts CropActivity, which asks for a camera photo;
 * takePhoto plays that camera, then the cut pages go to the editor and the final answer is read.
 * The second test covers a cancelled camera and a confirmed close, and checks that no photo files
 * are left behind.
 */
package com.ixlemex.flutter.imageeditorplugin;

import static com.ixlemex.flutter.imageeditorplugin.HostActivity.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TakeImagesTest {

    /** Plays the camera that CropActivity opened: writes a photo to EXTRA_OUTPUT unless cancelled. */
    static void takePhoto(CropActivity crop, int resultCode) throws Exception {
        // The camera must have been requested with code 553, or the assertion fails.
        ShadowActivity.IntentForResult camera = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(553, camera.requestCode);
        if (resultCode == Activity.RESULT_OK) {
            // The photo is a 40×60 light grey JPEG written through the content resolver to the Uri
            // named in the camera intent.
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            HostActivity.writeJpeg(crop.getContentResolver().openOutputStream(output), 40, 60, Color.LTGRAY);
        }
        // The result carries no data; the photo exists only in the output file.
        shadowOf(crop).receiveResult(camera.intent, resultCode, null);
        if (resultCode == Activity.RESULT_OK) {
            // The image loads asynchronously, so the test waits until the page fragment's root
            // view, a CropImageView, holds a bitmap.
            await(() -> {
                Fragment page = crop.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                return page != null && page.getView() != null && ((CropImageView) page.getView()).getImageBitmap() != null;
            });
        }
    }

    /**
     * A missing folder lists as null and counts as zero files.
     */
    static int countFiles(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void photosAreCutIntoPagesThenEditedAndAnswered() throws Exception {
        HostActivity host = HostActivity.start();
        List<String> answers = host.call("takeImages", null);
        CropActivity crop = HostActivity.openStarted(host, CropActivity.class);
        takePhoto(crop, Activity.RESULT_OK);
        // Adding an image moves the counter to 2 and asks the camera again.
        crop.findViewById(R.id.add_image).performClick();
        assertEquals("2", crop.<TextView>findViewById(R.id.counter).getText().toString());
        takePhoto(crop, Activity.RESULT_OK);
        HostActivity.clickMenu(crop, R.id.crop_done);
        HostActivity.returnResult(host, crop);

        EditActivity edit = EditImagesTest.openEditor(host);
        for (int i = 0; i < 2; i++) {
            if (i > 0) {
                // From the second page on, the test waits for the title "2/2" and a shown image
                // before pressing done.
                await(() -> "2/2".contentEquals(edit.<Toolbar>findViewById(R.id.toolbar).getTitle()));
                EditImagesTest.awaitShown(edit);
            }
            HostActivity.clickMenu(edit, R.id.edit_done);
            // Done asks for a name; the entered spaces are gone in the answer, which expects
            // "page0" and "page1".
            ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.edt_image_name).setText(" page" + i + " ");
            EditImagesTest.confirm();
        }
        HostActivity.returnResult(host, edit);

        JSONArray pages = HostActivity.answer(answers, ResultModel.RESULT_OK).getJSONArray("data");
        assertEquals(2, pages.length());
        for (int i = 0; i < 2; i++) {
            JSONObject page = pages.getJSONObject(i);
            assertEquals("page" + i, page.getString("name"));
            assertTrue(new File(page.getString("path")).isFile());
            assertTrue(new File(page.getString("thumbnailPath")).isFile());
        }
    }

    @Test
    public void cancelledCameraAndConfirmedCloseAreAnswered() throws Exception {
        HostActivity host = HostActivity.start();
        List<String> answers = host.call("takeImages", null);
        CropActivity crop = HostActivity.openStarted(host, CropActivity.class);
        // A cancelled camera finishes the crop screen, and the call is answered OK with no pages.
        takePhoto(crop, Activity.RESULT_CANCELED);
        HostActivity.returnResult(host, crop);
        assertEquals(0, HostActivity.answer(answers, ResultModel.RESULT_OK).getJSONArray("data").length());

        List<String> closed = host.call("takeImages", null);
        CropActivity second = HostActivity.openStarted(host, CropActivity.class);
        takePhoto(second, Activity.RESULT_OK);
        second.findViewById(R.id.add_image).performClick();
        takePhoto(second, Activity.RESULT_OK);
        HostActivity.clickClose(second);
        // Closing asks first; after confirming, the call is answered as cancelled.
        EditImagesTest.confirm();
        HostActivity.returnResult(host, second);
        HostActivity.answer(closed, ResultModel.RESULT_CANCELED);
        // Both photos have been removed: the external cache and the app's external data folder are
        // empty.
        assertEquals(0, countFiles(second.getExternalCacheDir()));
        assertEquals(0, countFiles(new File(Environment.getExternalStorageDirectory(), "Android/data/" + second.getPackageName())));
    }
}
