package com.scanlibrary;

import android.net.Uri;

import com.ixlemex.flutter.imageeditorplugin.ImageModel;

/**
 * Implemented by the activity that hosts ScanFragment, which reports its scans through it.
 */
public interface IScanner {

    void onBitmapSelect(Uri uri);

    void onScanFinish(ImageModel model);

    void onScanAlreadyCompleted();
}
