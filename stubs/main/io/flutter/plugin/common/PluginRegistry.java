// Stand-in for the Flutter engine's PluginRegistry: what a host hands a plug-in when registering it.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Intent;

public interface PluginRegistry {

    interface Registrar {
        BinaryMessenger messenger();

        Activity activity();

        Registrar addActivityResultListener(ActivityResultListener listener);
    }

    interface ActivityResultListener {
        /**
         * Returns true when the listener handled the result.
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
