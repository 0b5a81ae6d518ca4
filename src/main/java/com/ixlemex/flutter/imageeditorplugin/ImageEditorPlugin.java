/*
 * Connects a Flutter method channel named image_editor_plugin to native screens and sharing.
 * takeImages opens CropActivity, and onActivityResult chains its pages into EditActivity before
 * answering. editImages opens EditActivity directly. shareImages shares the image files at once.
 * shareImagesAsPdf hands off to PdfGenerateTask, which answers when the PDF is ready. Answers are
 * ResultModel maps carrying a plugin-level OK or CANCELED code.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageEditorPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    private final PluginRegistry.Registrar mRegistrar;
    /**
     * Pending reply of the latest method call; each call overwrites it, and onActivityResult
     * answers whichever call came last.
     */
    private MethodChannel.Result mResult;

    private static final String METHOD_TAKE_IMAGES = "takeImages";
    private static final String METHOD_EDIT_IMAGES = "editImages";
    private static final String METHOD_SHARE_IMAGES = "shareImages";
    private static final String METHOD_SHARE_IMAGES_AS_PDF = "shareImagesAsPdf";

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // With the JSON codec, arguments arrive as org.json types, which is why mapImages and
        // mapImageFilter test for JSONArray and JSONObject.
        final MethodChannel channel = new MethodChannel(
                registrar.messenger(),
                "image_editor_plugin",
                JSONMethodCodec.INSTANCE);
        ImageEditorPlugin plugin = new ImageEditorPlugin(registrar);
        registrar.addActivityResultListener(plugin);
        channel.setMethodCallHandler(plugin);
    }

    private ImageEditorPlugin(PluginRegistry.Registrar registrar) {
        this.mRegistrar = registrar;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Stored before dispatch because the two activity flows answer later, from
        // onActivityResult rather than from this call.
        mResult = result;
        try {
            Activity activity = mRegistrar.activity();
            if (call.method.equals(METHOD_TAKE_IMAGES)) {
                CropActivity.runForResult(activity);
            } else if (call.method.equals(METHOD_EDIT_IMAGES)) {
                ArrayList<ImageModel> images = mapImages(call);
                EditActivity.runForResult(activity, images);
            } else if (call.method.equals(METHOD_SHARE_IMAGES)) {
                ArrayList<ImageModel> images = mapImages(call);
                ArrayList<File> files = mapToFiles(images);
                ShareUtils.share(activity, files, ShareUtils.MIME_IMAGE);
                // Success is sent as soon as sharing is started; nothing waits for the share to
                // finish.
                mResult.success(new ResultModel(ResultModel.RESULT_OK).toMap());
            } else if (call.method.equals(METHOD_SHARE_IMAGES_AS_PDF)) {
                ArrayList<ImageModel> images = mapImages(call);
                int filter = mapImageFilter(call);
                // Gets this call's result directly, so the PDF reply does not depend on mResult
                // staying unchanged.
                new PdfGenerateTask(activity, images, filter, result).execute();
            } else {
                result.notImplemented();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.error("parse error", "", null);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mResult != null) {
            if (CropActivity.canHandleResultCallback(requestCode, resultCode, data)) {
                if (resultCode == Activity.RESULT_OK) {
                    List<ImageModel> images = CropActivity.getData(data);
                    // Pages go on to the edit screen, and the pending Result is answered when
                    // editing ends. No pages (the camera was cancelled first) is answered OK at
                    // once, as an edit that returns an empty list.
                    if (images.size() > 0) {
                        EditActivity.runForResult(mRegistrar.activity(), images);
                    } else {
                        mResult.success(new ResultModel(ResultModel.RESULT_OK).toMap());
                    }
                } else {
                    // Any non-OK result code from the activity is reported as the plugin's
                    // CANCELED code.
                    mResult.success(new ResultModel(ResultModel.RESULT_CANCELED).toMap());
                }
                return true;
            } else if (EditActivity.canHandleResultCallback(requestCode, resultCode, data)) {
                if (resultCode == Activity.RESULT_OK) {
                    List<ImageModel> images = EditActivity.getData(data);
                    if (images.size() > 0) {
                        // The edited pages are sent back only when the list is non-empty;
                        // otherwise the data list is empty.
                        mResult.success(new ResultModel(ResultModel.RESULT_OK, images).toMap());
                    } else {
                        mResult.success(new ResultModel(ResultModel.RESULT_OK).toMap());
                    }
                } else {
                    mResult.success(new ResultModel(ResultModel.RESULT_CANCELED).toMap());
                }
                return true;
            }
        }
        return false;
    }

    private ArrayList<File> mapToFiles(ArrayList<ImageModel> images) {
        int size = images.size();
        ArrayList<File> files = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            files.add(new File(images.get(i).getPath()));
        }
        return files;
    }

    /**
     * Accepts either a bare array or an object with an "images" array; any other argument yields
     * an empty list. Each element must have all four keys ImageModel.fromMap reads, or
     * JSONException is thrown.
     */
    private ArrayList<ImageModel> mapImages(MethodCall call) throws JSONException {
        JSONArray jsonArray;
        if (call.arguments instanceof JSONArray) {
            jsonArray = (JSONArray) call.arguments;
        } else if (call.arguments instanceof JSONObject) {
            jsonArray = ((JSONObject) call.arguments).getJSONArray("images");
        } else {
            return new ArrayList<>(0);
        }

        int size = jsonArray.length();
        ArrayList<ImageModel> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            result.add(ImageModel.fromMap(object));
        }
        return result;
    }

    /**
     * A bare-array argument carries no filter, so it falls back to FILTER_ORIGINAL; an object
     * without "filter" throws JSONException.
     */
    private int mapImageFilter(MethodCall call) throws JSONException {
        if (call.arguments instanceof JSONObject) {
            return ((JSONObject) call.arguments).getInt("filter");
        } else {
            return PdfUtils.FILTER_ORIGINAL;
        }
    }
}
