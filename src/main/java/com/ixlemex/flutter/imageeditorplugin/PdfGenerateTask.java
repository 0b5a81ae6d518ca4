/*
 * Builds a PDF from a list of images on a background thread, then shares it and answers the
 * Flutter call on the main thread. It keeps only a weak reference to the activity, so a screen
 * that is gone gives an error reply instead of a share.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.app.Activity;
import android.os.AsyncTask;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class PdfGenerateTask extends AsyncTask<Void, Void, File> {

    private WeakReference<Activity> mActivity;
    private final List<ImageModel> mImages;
    private final int mFilter;
    /**
     * The reply for one shareImagesAsPdf call; answered exactly once, in onPostExecute.
     */
    private MethodChannel.Result mResult;

    PdfGenerateTask(Activity activity, List<ImageModel> images, int filter,
                    MethodChannel.Result result) {
        this.mActivity = new WeakReference<>(activity);
        this.mImages = images;
        this.mFilter = filter;
        this.mResult = result;
    }

    @Override
    protected File doInBackground(Void... voids) {
        // A gone activity gives no file, reported as an error in onPostExecute.
        Activity activity = mActivity.get();
        return activity == null ? null : PdfUtils.generate(activity.getApplicationContext(), mImages, mFilter);
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);

        // Either a failed write (null file) or an activity lost after generation leads to the
        // error reply.
        if (file != null && mActivity.get() != null) {
            ShareUtils.share(mActivity.get(), Collections.singletonList(file), ShareUtils.MIME_PDF);
            mResult.success(new ResultModel(ResultModel.RESULT_OK).toMap());
        } else {
            mResult.error("error", "generate pdf failed", null);
        }
    }
}
