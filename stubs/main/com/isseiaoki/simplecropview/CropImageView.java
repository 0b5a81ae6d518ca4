// Stand-in for SimpleCropView's CropImageView: an ImageView that shows a bitmap turned by quarter
// turns, with a crop frame whose corners a finger can drag.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;

public class CropImageView extends ImageView {
    /**
     * The frame is kept at least this many image pixels wide and high (less only for a smaller
     * image).
     */
    private static final int MIN_FRAME_SIZE = 16;
    private static final int NO_CORNER = -1;
    private static final int CORNER_LEFT_TOP = 0;
    private static final int CORNER_RIGHT_TOP = 1;
    private static final int CORNER_RIGHT_BOTTOM = 2;
    private static final int CORNER_LEFT_BOTTOM = 3;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint();

    /** The image as given, not turned. */
    private Bitmap mSourceBitmap;
    /** mSourceBitmap turned by mAngle: what the view shows. */
    private Bitmap mShownBitmap;
    /** Degrees in (-360, 0]: 0, -90, -180 or -270. */
    private int mAngle;
    /** In the pixels of mShownBitmap. */
    private final Rect mFrame = new Rect();
    private boolean mCropEnabled;
    private int mDragCorner = NO_CORNER;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2 * density);
        mHandlePaint.setStyle(Paint.Style.FILL);
        mHandlePaint.setColor(Color.WHITE);
        mShadePaint.setStyle(Paint.Style.FILL);
        mShadePaint.setColor(0x88000000);
    }

    public enum RotateDegrees {
        ROTATE_M90D(-90);

        private final int mValue;

        RotateDegrees(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Decodes uri.getPath() on a background thread, then on the main thread shows it and calls
     * back.
     */
    public void loadAsync(final Uri uri, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                            callback.onSuccess();
                        } else {
                            callback.onError(new IOException("Cannot decode image " + uri));
                        }
                    }
                });
            }
        }, "CropImageView-load").start();
    }

    /**
     * Shows a new image: no turn, frame over the whole image.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mSourceBitmap = bitmap;
        mAngle = 0;
        mShownBitmap = bitmap;
        resetFrame();
        super.setImageBitmap(bitmap);
    }

    /**
     * Swaps the pixels of the shown image (given unturned, of the same size), keeping the turn and
     * the frame.
     */
    public void updateImageBitmap(Bitmap bitmap) {
        mSourceBitmap = bitmap;
        mShownBitmap = turn(bitmap, mAngle);
        super.setImageBitmap(mShownBitmap);
    }

    /**
     * The image as last given, before any turn.
     */
    public Bitmap getImageBitmap() {
        return mSourceBitmap;
    }

    /**
     * Turns the shown image and resets the frame to the whole turned image.
     */
    public void rotateImage(RotateDegrees degrees) {
        if (mSourceBitmap == null) {
            return;
        }
        int angle = (mAngle + degrees.getValue()) % 360;
        if (angle > 0) angle -= 360;
        mAngle = angle;
        mShownBitmap = turn(mSourceBitmap, mAngle);
        resetFrame();
        super.setImageBitmap(mShownBitmap);
    }

    public float getRotationAngle() {
        return mAngle;
    }

    public void setCropEnabled(boolean enabled) {
        mCropEnabled = enabled;
        mDragCorner = NO_CORNER;
        invalidate();
    }

    /**
     * The frame in the pixels of an image of the given size turned by the current angle.
     */
    public Rect calcCropRect(int originalWidth, int originalHeight) {
        boolean swapped = (mAngle / 90) % 2 != 0;
        int turnedWidth = swapped ? originalHeight : originalWidth;
        int turnedHeight = swapped ? originalWidth : originalHeight;
        if (mShownBitmap == null) {
            return new Rect(0, 0, turnedWidth, turnedHeight);
        }
        return scale(mFrame, mShownBitmap.getWidth(), mShownBitmap.getHeight(), turnedWidth, turnedHeight);
    }

    /**
     * The shown (turned) image cut to the frame; null when there is no image.
     */
    public Bitmap getCroppedBitmap() {
        if (mShownBitmap == null) {
            return null;
        }
        clampFrame();
        return Bitmap.createBitmap(mShownBitmap, mFrame.left, mFrame.top, mFrame.width(), mFrame.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mCropEnabled || mShownBitmap == null) {
            return;
        }
        RectF frame = new RectF(mFrame);
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, frame.top, mShadePaint);
        canvas.drawRect(0, frame.bottom, width, height, mShadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mShadePaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mShadePaint);
        canvas.drawRect(frame, mFramePaint);
        float radius = mFramePaint.getStrokeWidth() * 4;
        canvas.drawCircle(frame.left, frame.top, radius, mHandlePaint);
        canvas.drawCircle(frame.right, frame.top, radius, mHandlePaint);
        canvas.drawCircle(frame.right, frame.bottom, radius, mHandlePaint);
        canvas.drawCircle(frame.left, frame.bottom, radius, mHandlePaint);
    }

    /**
     * While cropping, a touch picks the frame corner nearest to it and drags that corner.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mCropEnabled || mShownBitmap == null) {
            return super.onTouchEvent(event);
        }
        Matrix inverse = new Matrix();
        if (!getImageMatrix().invert(inverse)) {
            return false;
        }
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        inverse.mapPoints(point);
        int x = Math.round(point[0]);
        int y = Math.round(point[1]);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragCorner = nearestCorner(x, y);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveCorner(mDragCorner, x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveCorner(mDragCorner, x, y);
                mDragCorner = NO_CORNER;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    private int nearestCorner(int x, int y) {
        int[] xs = {mFrame.left, mFrame.right, mFrame.right, mFrame.left};
        int[] ys = {mFrame.top, mFrame.top, mFrame.bottom, mFrame.bottom};
        int nearest = CORNER_LEFT_TOP;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            long dx = xs[i] - x;
            long dy = ys[i] - y;
            long distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Moves the corner to the image point, clamped inside the image and keeping the minimum size.
     */
    private void moveCorner(int corner, int x, int y) {
        if (corner == NO_CORNER) {
            return;
        }
        int width = mShownBitmap.getWidth();
        int height = mShownBitmap.getHeight();
        int minWidth = Math.min(MIN_FRAME_SIZE, width);
        int minHeight = Math.min(MIN_FRAME_SIZE, height);
        if (corner == CORNER_LEFT_TOP || corner == CORNER_LEFT_BOTTOM) {
            mFrame.left = clamp(x, 0, mFrame.right - minWidth);
        } else {
            mFrame.right = clamp(x, mFrame.left + minWidth, width);
        }
        if (corner == CORNER_LEFT_TOP || corner == CORNER_RIGHT_TOP) {
            mFrame.top = clamp(y, 0, mFrame.bottom - minHeight);
        } else {
            mFrame.bottom = clamp(y, mFrame.top + minHeight, height);
        }
        invalidate();
    }

    private void resetFrame() {
        if (mShownBitmap == null) {
            mFrame.setEmpty();
        } else {
            mFrame.set(0, 0, mShownBitmap.getWidth(), mShownBitmap.getHeight());
        }
        invalidate();
    }

    /**
     * Keeps the frame inside the shown image and at least one pixel in size.
     */
    private void clampFrame() {
        int width = mShownBitmap.getWidth();
        int height = mShownBitmap.getHeight();
        mFrame.left = clamp(mFrame.left, 0, width - 1);
        mFrame.top = clamp(mFrame.top, 0, height - 1);
        mFrame.right = clamp(mFrame.right, mFrame.left + 1, width);
        mFrame.bottom = clamp(mFrame.bottom, mFrame.top + 1, height);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static Rect scale(Rect rect, int fromWidth, int fromHeight, int toWidth, int toHeight) {
        float sx = (float) toWidth / fromWidth;
        float sy = (float) toHeight / fromHeight;
        return new Rect(Math.round(rect.left * sx), Math.round(rect.top * sy),
                Math.round(rect.right * sx), Math.round(rect.bottom * sy));
    }

    /**
     * The bitmap turned by the angle (a multiple of -90: counter-clockwise), moving pixels one by
     * one. No turn gives the bitmap itself.
     */
    private static Bitmap turn(Bitmap source, int angle) {
        int quarters = ((-angle / 90) % 4 + 4) % 4;
        if (quarters == 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int turnedWidth = quarters == 2 ? width : height;
        int turnedHeight = quarters == 2 ? height : width;
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tx;
                int ty;
                if (quarters == 1) {
                    tx = y;
                    ty = width - 1 - x;
                } else if (quarters == 2) {
                    tx = width - 1 - x;
                    ty = height - 1 - y;
                } else {
                    tx = height - 1 - y;
                    ty = x;
                }
                out[ty * turnedWidth + tx] = in[y * width + x];
            }
        }
        Bitmap turned = Bitmap.createBitmap(turnedWidth, turnedHeight, Bitmap.Config.ARGB_8888);
        turned.setPixels(out, 0, turnedWidth, 0, 0, turnedWidth, turnedHeight);
        return turned;
    }
}
