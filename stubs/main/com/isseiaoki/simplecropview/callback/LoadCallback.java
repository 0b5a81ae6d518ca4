// Stand-in for SimpleCropView's LoadCallback: told when CropImageView.loadAsync has shown the image
// or failed.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
