package com.ixlemex.flutter.imageeditorplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The example start: plays a Flutter app that registers the plug-in and sends it one call.
 * mvn -q test -Dtest=ExampleHost -Dmethod=shareImages -Dargs='[{"id":"1","path":"/a.jpg","thumbnailPath":"","name":"a"}]'
 * prints each screen or share that the plug-in started, then the JSON answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String args = System.getProperty("args");
        Object arguments = args == null ? null : new JSONTokener(args).nextValue();
        HostActivity host = HostActivity.start();
        JSONArray images = arguments instanceof JSONObject ? ((JSONObject) arguments).optJSONArray("images")
                : arguments instanceof JSONArray ? (JSONArray) arguments : null;
        // The named files are copied into the emulated device's external storage, where the app's
        // own files live and the FileProvider shares from; the originals stay as they are.
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            if (!image.has("path")) continue;
            File copy = new File(host.getExternalCacheDir(), new File(image.getString("path")).getName());
            Files.copy(Paths.get(image.getString("path")), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            image.put("path", copy.getPath());
        }
        List<String> answers = host.call(System.getProperty("method", "takeImages"), arguments);
        HostActivity.await(() -> !answers.isEmpty() || shadowOf(host).peekNextStartedActivityForResult() != null);
        for (Intent started; (started = shadowOf(host).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + (started.getComponent() != null ? started.getComponent().getClassName() : started)
                    + (started.hasExtra(Intent.EXTRA_STREAM) ? " " + started.getExtras().get(Intent.EXTRA_STREAM) : ""));
        }
        System.out.println("answer: " + (answers.isEmpty() ? "none yet: a screen is open" : answers.get(0)));
    }
}
