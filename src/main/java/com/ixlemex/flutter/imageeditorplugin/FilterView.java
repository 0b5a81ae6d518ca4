/*
 * Defines an item for the filters strip: a vertical layout with a preview image above a label
 * whose text comes from the name XML attribute, and a setter to swap the preview bitmap.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Компонент для представления нового фильтра.
 */

public class FilterView extends LinearLayoutCompat {
    private ImageView mPreview;
    private TextView mName;

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_filter, this);
        mPreview = findViewById(R.id.filter_preview_img);
        mName = findViewById(R.id.filter_name);
        // The styled attributes are recycled right after the name is read; a missing name gives
        // null, which the label shows as empty text.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilterView);
        String name = typedArray.getString(R.styleable.FilterView_name);
        typedArray.recycle();
        mName.setText(name);
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        mPreview.setImageBitmap(bitmap);
    }
}
