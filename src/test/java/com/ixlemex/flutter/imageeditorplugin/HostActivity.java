package com.ixlemex.flutter.imageeditorplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Flutter host's part, as a Flutter activity plays it: the messenger, the activity, and its
 * activity results handed on to the plug-in. Shared by ExampleHost and the tests.
 */
public class HostActivity extends Activity implements PluginRegistry.Registrar, BinaryMessenger {
    private final Map<String, BinaryMessageHandler> mHandlers = new HashMap<>();
    private final List<PluginRegistry.ActivityResultListener> mListeners = new ArrayList<>();

    /** Starts the host and registers the plug-in on it, as a Flutter app does. */
    static HostActivity start() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ImageEditorPlugin.registerWith(host);
        // FileProvider keeps its roots in a static cache, but each Robolectric test has new folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        return host;
    }

    @Override
    public BinaryMessenger messenger() {
        return this;
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        mListeners.add(listener);
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        mHandlers.put(channel, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener listener : mListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return;
        }
    }

    /** Sends one call through the JSON codec; its JSON answer ("null": not implemented) lands in the list. */
    List<String> call(String method, Object arguments) {
        final List<String> answers = new ArrayList<>();
        mHandlers.get("image_editor_plugin").onMessage(
                JSONMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                reply -> answers.add(reply == null ? "null" : StandardCharsets.UTF_8.decode(reply).toString()));
        return answers;
    }

    /** The answer's ResultModel map, after checking that the call was answered with its result code. */
    static JSONObject answer(List<String> answers, int resultCode) throws JSONException {
        await(() -> !answers.isEmpty());
        JSONObject result = new JSONArray(answers.get(0)).getJSONObject(0);
        assertEquals(resultCode, result.getInt("result_code"));
        return result;
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one asked for with startActivityForResult. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands a finished activity's result back to the activity that started it. */
    static void returnResult(Activity from, Activity finished) {
        await(finished::isFinishing);
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    static void writeJpeg(OutputStream out, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    static File writeJpeg(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        writeJpeg(new FileOutputStream(file), width, height, color);
        return file;
    }

    static void clickMenu(Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    static void clickClose(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
    }
}
