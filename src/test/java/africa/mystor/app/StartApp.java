/*
 * Launches MainActivity from the package's launcher intent, as the home screen would. It then
 * prints the activity's component, the bridge's start URL beside the URL the WebView loaded, and
 * each registered plugin with its class and method names. It asserts nothing, so it passes
 * whenever the launch completes.
 */
package africa.mystor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, as Android starts the launcher activity, and prints what
 * the started app holds. Not a test: run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The same WebView package setup the bridge needs in the other tests.
        MainActivityTest.reportWebViewPackage();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so it reflects the manifest's launcher
        // entry rather than naming MainActivity directly.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Bridge bridge = activity.getBridge();
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
            + " from " + launcher);
        System.out.println("Bridge start URL: " + bridge.getAppUrl()
            + ", WebView loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // The bridge's plugin table is read by field name through reflection. It maps each plugin
        // id to its handle, and only the handles are printed.
        Map<String, PluginHandle> plugins = ReflectionHelpers.getField(bridge, "plugins");
        for (PluginHandle plugin : plugins.values()) {
            StringBuilder methods = new StringBuilder();
            // Method names are appended with a leading space each, so the MystorNative line ends
            // with " getPendingLaunchExtras".
            for (PluginMethodHandle method : plugin.getMethods()) methods.append(' ').append(method.getName());
            System.out.println("Plugin " + plugin.getId() + " (" + plugin.getPluginClass().getName() + "):" + methods);
        }
    }
}
