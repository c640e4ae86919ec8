package africa.mystor.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hands what the user tapped natively (incoming call, Answer, Decline, a DM notification) to the
 * web app.
 */
@CapacitorPlugin(name = "MystorNative")
public class MystorNativePlugin extends Plugin {

    // Process-wide: MainActivity sets it statically, on a cold launch before the web app has asked.
    private static JSObject sPendingLaunchExtras = null;

    public static synchronized void setPendingLaunchExtras(JSObject extras) {
        sPendingLaunchExtras = extras;
    }

    /** Resolves with the pending extras (empty when none) and clears them, so one tap is handled once. */
    @PluginMethod
    public void getPendingLaunchExtras(PluginCall call) {
        JSObject extras;
        synchronized (MystorNativePlugin.class) {
            extras = sPendingLaunchExtras;
            sPendingLaunchExtras = null;
        }
        call.resolve(extras != null ? extras : new JSObject());
    }
}
