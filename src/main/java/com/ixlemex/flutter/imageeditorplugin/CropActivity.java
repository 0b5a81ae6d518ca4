/*
 * Collects a series of camera photos, each cropped through a ScanFragment, into a list of
 * ImageModel objects returned to the calling activity. runForResult starts it, and the caller
 * passes its own result callback through canHandleResultCallback and getData. Each page goes from
 * the ImagePicker camera to onActivityResult, then into a ScanFragment, then to onScanFinish.
 * onScanFinish appends the page to mImages and either reopens the camera or, once the done menu
 * item has set mDone, finishes with RESULT_OK. The list survives recreation through the saved
 * instance state, and the close dialog deletes the stored files.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.scanlibrary.IScanner;
import com.scanlibrary.ScanFragment;

import java.util.ArrayList;
import java.util.List;

public class CropActivity extends AppCompatActivity implements IScanner {

    /**
     * Key used both for the result extra and for the saved state, so finishWithResult, getData,
     * onSaveInstanceState and onCreate all read and write the list under one name.
     */
    private static final String KEY_IMAGES = "images";

    private TextView mCounter;
    private ArrayList<ImageModel> mImages = new ArrayList<>();

    /**
     * Set only by the done menu item just before scanning, so the next onScanFinish ends the
     * activity instead of reopening the camera.
     */
    private boolean mDone;
    private static final int REQUEST_CODE = 2001;

    public static void runForResult(Activity activity) {
        Intent intent = new Intent(activity, CropActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Matches on the request code alone; resultCode and data are not checked, so the caller must
     * still handle a cancelled result whose data may be null.
     */
    public static boolean canHandleResultCallback(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE;
    }

    /**
     * Reads the list put by finishWithResult; getParcelableArrayListExtra yields null when the
     * extra is absent, as after a cancel.
     */
    public static List<ImageModel> getData(Intent data) {
        return data.getParcelableArrayListExtra(KEY_IMAGES);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        // Default result, so leaving through back or the close dialog reports a cancel; only
        // finishWithResult replaces it.
        setResult(RESULT_CANCELED);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithoutSave();
            }
        });
        toolbar.inflateMenu(R.menu.crop);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.crop_done) {
                    // When no crop screen is shown, nothing happens and mDone stays false.
                    ScanFragment fragment = (ScanFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null) {
                        mDone = true;
                        fragment.scan();
                    }
                }
                return true;
            }
        });

        findViewById(R.id.add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanFragment fragment = (ScanFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment != null) {
                    fragment.scan();
                }
            }
        });

        findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeNewPhoto();
            }
        });

        mCounter = findViewById(R.id.counter);
        // A fresh start opens the camera at once; a recreated activity restores the stored pages
        // and does not relaunch the camera.
        if (savedInstanceState == null) {
            takeNewPhoto();
        } else {
            mImages = savedInstanceState.getParcelableArrayList(KEY_IMAGES);
            if (mImages == null) {
                mImages = new ArrayList<>();
            }
            updateCounter();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(KEY_IMAGES, mImages);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the camera started through ImagePicker
        if (requestCode == 553) {
            if (resultCode == RESULT_OK && ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                List<Image> images = ImagePicker.getImages(data);
                if (images.size() > 0) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, ScanFragment.newInstance(images.get(0).getPath()))
                            .commit();
                    return;
                }
            }
            // Reached when the camera is cancelled or returns no image; the pages gathered so far
            // are still returned with RESULT_OK, even if the list is empty.
            finishWithResult();
        }
    }

    @Override
    public void onBitmapSelect(Uri uri) {
    }

    @Override
    public void onScanFinish(ImageModel model) {
        mImages.add(model);
        updateCounter();

        // The add-image button scans without setting mDone, so this branch opens the camera for
        // another page.
        if (!mDone) {
            takeNewPhoto();
        } else {
            finishWithResult();
        }
    }

    @Override
    public void onScanAlreadyCompleted() {
        finishWithResult();
    }

    private void updateCounter() {
        int num = mImages.size();
        // Shows the number of the page being captured: with 2 pages stored it reads 3, and it
        // stays hidden while none is stored.
        mCounter.setText(String.valueOf(num + 1));
        mCounter.setVisibility(num > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void takeNewPhoto() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            // Removes the previous crop screen so it is not left in the container behind the
            // camera.
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        ImagePicker.cameraOnly().start(this);
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra(KEY_IMAGES, mImages);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void finishWithoutSave() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.IMAGE_EDIT_EXIT_CONFIRMATION)
                .setPositiveButton(R.string.GENERAL_OK, new ExitClickListener())
                .setNegativeButton(R.string.GENERAL_CANCEL, null)
                .show();
    }

    private class ExitClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Lets the current crop screen run its own cleanup before the stored page files and
            // thumbnails are deleted; the result stays RESULT_CANCELED from onCreate.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof ScanFragment) {
                ((ScanFragment) fragment).cleanup();
            }

            // Cleanup
            for (int x = 0; x < mImages.size(); x++) {
                ImageModel image = mImages.get(x);
                FileUtils.deleteFile(image.getPath());
                FileUtils.deleteFile(image.getThumbnailPath());
            }

            finish();
        }
    }
}
