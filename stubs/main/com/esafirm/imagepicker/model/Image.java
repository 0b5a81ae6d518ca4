// Stand-in for android-image-picker's Image: a picked or captured image file.
package com.esafirm.imagepicker.model;

public class Image {
    private final String mPath;

    public Image(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
