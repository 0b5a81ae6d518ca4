package com.scanlibrary;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.ixlemex.flutter.imageeditorplugin.FileUtils;
import com.ixlemex.flutter.imageeditorplugin.ImageModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows one photo with a crop frame. scan() cuts the page out, saves it over the photo and hands
 * it to the hosting IScanner activity.
 */
public class ScanFragment extends Fragment {

    private static final String ARG_PATH = "path";
    private static final int JPEG_QUALITY = 100;
    private static final int THUMBNAIL_WIDTH = 300;
    private static final int THUMBNAIL_HEIGHT = 500;

    private String mPath;
    private CropImageView mCropView;
    /**
     * Set once the page is handed to the activity; from then on the photo file belongs to it.
     */
    private boolean mScanned;

    public static ScanFragment newInstance(String path) {
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        ScanFragment fragment = new ScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPath = getArguments().getString(ARG_PATH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCropView = new CropImageView(getContext());
        mCropView.setCropEnabled(true);
        mCropView.loadAsync(Uri.fromFile(new File(mPath)), new LoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });
        return mCropView;
    }

    /**
     * Does nothing while no image is loaded. If writing a file fails, the page is not handed on
     * and scan can be tried again.
     */
    public void scan() {
        if (mScanned) {
            ((IScanner) getActivity()).onScanAlreadyCompleted();
            return;
        }
        Bitmap page = mCropView.getCroppedBitmap();
        if (page == null) {
            return;
        }
        File thumbnail = FileUtils.getNewThumbnailFile(getContext());
        try {
            writeJpeg(page, new File(mPath));
            writeJpeg(ThumbnailUtils.extractThumbnail(page, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT), thumbnail);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Set before the callback, which may already start the next photo.
        mScanned = true;
        // A null id marks a new, unsaved image.
        ((IScanner) getActivity()).onScanFinish(new ImageModel(null, mPath, thumbnail.getPath(), null));
    }

    /**
     * Deletes the photo unless scan has already handed it to the activity.
     */
    public void cleanup() {
        if (!mScanned) {
            FileUtils.deleteFile(mPath);
        }
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            out.close();
        }
    }
}
