/*
 * Drives the five filter thumbnails under a crop view and keeps a private full-size copy of the
 * image for filtering. setupWithOriginalBitmap takes that copy, builds the thumbnails and can
 * apply the BW filter straight away. cropOriginalBitmap later rotates and cuts the copy to match
 * the crop view. A tap on a thumbnail runs the matching Scanner filter on the full-size copy
 * through ApplyImageFilter, and onComplete shows the result in the crop view and notifies the
 * OnEditedListener. Filter jobs and cropOriginalBitmap lock the same monitor, so a job never reads
 * mOriginalBitmap while a crop is recycling or replacing it.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.isseiaoki.simplecropview.CropImageView;
import com.scanlibrary.Scanner;

import java.util.concurrent.Callable;

class FiltersController implements View.OnClickListener, ApplyImageFilter.OnFilterApplyListener {

    private final CropImageView mCropView;
    private final View mFiltersContainer;

    /**
     * One view per filter, found by id in the container; each takes a thumbnail and routes its
     * clicks to onClick.
     */
    private FilterView mOriginalFilter;
    private FilterView mBWFilter;
    private FilterView mGrayFilter;
    private FilterView mMagicFilter;
    private FilterView mWhiteOneFilter;

    /**
     * Thumbnail size in pixels, read from dimension resources, passed to BitmapUtils.resize for
     * every preview.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Scaled copy of mOriginalBitmap that all five thumbnails are derived from; recycled and
     * rebuilt on each preview refresh.
     */
    private Bitmap mOriginalPreview;
    /**
     * Full-size working image that filters read; null until setupWithOriginalBitmap finds a bitmap
     * in the crop view, and until then taps are ignored.
     */
    @Nullable
    private Bitmap mOriginalBitmap;
    private OnEditedListener mOnEditedListener;

    FiltersController(CropImageView cropView, View filtersContainer) {
        mCropView = cropView;
        mFiltersContainer = filtersContainer;

        Resources res = mCropView.getContext().getResources();
        mPreviewWidth = res.getDimensionPixelOffset(R.dimen.filter_preview_width);
        mPreviewHeight = res.getDimensionPixelOffset(R.dimen.filter_preview_height);

        mOriginalFilter = filtersContainer.findViewById(R.id.original_filter);
        mBWFilter = filtersContainer.findViewById(R.id.bw_filter);
        mGrayFilter = filtersContainer.findViewById(R.id.gray_filter);
        mMagicFilter = filtersContainer.findViewById(R.id.magic_filter);
        mWhiteOneFilter = filtersContainer.findViewById(R.id.white_one_filter);

        mOriginalFilter.setOnClickListener(this);
        mBWFilter.setOnClickListener(this);
        mGrayFilter.setOnClickListener(this);
        mMagicFilter.setOnClickListener(this);
        mWhiteOneFilter.setOnClickListener(this);
    }

    public void setOnEditedListener(OnEditedListener listener) {
        mOnEditedListener = listener;
    }

    public void setVisibility(int visibility) {
        mFiltersContainer.setVisibility(visibility);
    }

    /**
     * When the crop view has no bitmap, nothing is set up and doneListener is not run. With
     * autoBw, doneListener runs only after the BW result has reached onComplete, so the caller
     * sees the filtered image.
     */
    public void setupWithOriginalBitmap(boolean autoBw, Runnable doneListener) {
        Bitmap src = mCropView.getImageBitmap();
        if (src != null) {
            // An immutable ARGB_8888 copy, so later recycling in this class does not touch the
            // bitmap the crop view holds.
            mOriginalBitmap = src.copy(Bitmap.Config.ARGB_8888, false);
            updateFiltersPreviews();

            if (autoBw) {
                new ApplyImageFilter(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        synchronized (FiltersController.this) {
                            return Scanner.getBWBitmap(mOriginalBitmap);
                        }
                    }
                }, new ApplyImageFilter.OnFilterApplyListener() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        FiltersController.this.onComplete(bitmap);
                        doneListener.run();
                    }
                }).execute();
            } else {
                doneListener.run();
            }
        }
    }

    /**
     * Synchronized so filter jobs, which lock the same object, cannot read the bitmap between its
     * recycle and its replacement.
     */
    public synchronized void cropOriginalBitmap() {
        if (mOriginalBitmap != null) {
            Bitmap src = mOriginalBitmap;

            float degrees = mCropView.getRotationAngle();
            Matrix rotateMatrix = new Matrix();
            // Turns around the centre by the crop view's angle; with the matrix, createBitmap
            // sizes the result to the turned bounds, so 90 degrees on 400x300 gives 300x400.
            rotateMatrix.setRotate(degrees, src.getWidth() / 2, src.getHeight() / 2);
            Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), rotateMatrix, true);
            // The rect is computed from the unturned size and then clamped to the turned bitmap,
            // e.g. right 380 becomes 300 after the 400x300 to 300x400 turn.
            Rect rect = mCropView.calcCropRect(src.getWidth(), src.getHeight());
            normaliseCropRect(rect, dst);
            // createBitmap can hand back the same object (as with no rotation), and recycling it
            // then would destroy the image still in use.
            if (src != dst) {
                src.recycle();
                src = dst;
                mOriginalBitmap = dst;
            }
            Log.i("hello", "crop rect " + rect);
            Log.i("hello", "bitmap w: " + src.getWidth() + " h: " + src.getHeight());
            // A zero-area crop skips the cut and the preview refresh, keeping the turned bitmap.
            if (rect.width() > 0 && rect.height() > 0) {
                // A rect that covers the whole bitmap can also come back as the same object, hence
                // the check before recycling.
                dst = Bitmap.createBitmap(src, rect.left, rect.top, rect.width(), rect.height(), null, false);
                if (dst != src) {
                    src.recycle();
                }
                mOriginalBitmap = dst;
                updateFiltersPreviews();
            }
        }
    }

    /**
     * Only the thumbnail-sized copy is filtered here, which keeps five filter passes cheap
     * compared with running them on the full image.
     */
    private void updateFiltersPreviews() {
        if (mOriginalBitmap != null) {
            if (mOriginalPreview != null) {
                mOriginalPreview.recycle();
            }
            mOriginalPreview = BitmapUtils.resize(mOriginalBitmap, mPreviewWidth, mPreviewHeight);

            mOriginalFilter.setPreviewBitmap(mOriginalPreview);
            mBWFilter.setPreviewBitmap(Scanner.getBWBitmap(mOriginalPreview));
            mGrayFilter.setPreviewBitmap(Scanner.getGrayBitmap(mOriginalPreview));
            mMagicFilter.setPreviewBitmap(Scanner.getMagicColorBitmap(mOriginalPreview));
            mWhiteOneFilter.setPreviewBitmap(Scanner.getWhiteOneBitmap(mOriginalPreview));
        }
    }

    /**
     * Only right and bottom are clamped to the bitmap size; left and top pass through unchanged.
     */
    private void normaliseCropRect(Rect rect, Bitmap bitmap) {
        rect.right = Math.min(bitmap.getWidth(), rect.right);
        rect.bottom = Math.min(bitmap.getHeight(), rect.bottom);
    }

    @Override
    public void onClick(View v) {
        // Taps before setup are ignored. "Original" shows the stored copy directly; every other
        // filter is applied to the full-size copy under the shared lock, and its result goes to
        // onComplete.
        if (mOriginalBitmap != null) {
            int id = v.getId();
            if (id == R.id.original_filter) {
                mCropView.updateImageBitmap(mOriginalBitmap);
            } else if (id == R.id.bw_filter) {
                new ApplyImageFilter(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        synchronized (FiltersController.this) {
                            return Scanner.getBWBitmap(mOriginalBitmap);
                        }
                    }
                }, this).execute();
            } else if (id == R.id.gray_filter) {
                new ApplyImageFilter(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        synchronized (FiltersController.this) {
                            return Scanner.getGrayBitmap(mOriginalBitmap);
                        }
                    }
                }, this).execute();
            } else if (id == R.id.magic_filter) {
                new ApplyImageFilter(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        synchronized (FiltersController.this) {
                            return Scanner.getMagicColorBitmap(mOriginalBitmap);
                        }
                    }
                }, this).execute();
            } else if (id == R.id.white_one_filter) {
                new ApplyImageFilter(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        synchronized (FiltersController.this) {
                            return Scanner.getWhiteOneBitmap(mOriginalBitmap);
                        }
                    }
                }, this).execute();
            }
        }
    }

    @Override
    public void onComplete(Bitmap bitmap) {
        if (mOnEditedListener != null) {
            mOnEditedListener.onEdited();
        }

        mCropView.updateImageBitmap(bitmap);
    }

    public interface OnEditedListener {
        void onEdited();
    }
}
