package com.ixlemex.flutter.imageeditorplugin;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.concurrent.Callable;

/**
 * Runs one filter off the main thread and hands its bitmap to the listener on the main thread.
 */
class ApplyImageFilter extends AsyncTask<Void, Void, Bitmap> {

    private final Callable<Bitmap> mFilter;
    private final OnFilterApplyListener mListener;

    ApplyImageFilter(Callable<Bitmap> filter, OnFilterApplyListener listener) {
        mFilter = filter;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            return mFilter.call();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A failed filter is not reported, so the shown image stays as it is.
        if (bitmap != null) {
            mListener.onComplete(bitmap);
        }
    }

    interface OnFilterApplyListener {
        void onComplete(Bitmap bitmap);
    }
}
