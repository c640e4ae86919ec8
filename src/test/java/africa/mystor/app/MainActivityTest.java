/*
 * Checks MainActivity's start-up duties under Robolectric. It must start the Capacitor bridge with
 * the MystorNative plugin and load the app URL, and ask for microphone and camera only when they
 * are missing. It must also set and clear the foreground flag on resume and pause, and open the
 * full-screen-intent and overlay settings pages at most once per process. The prompt flags and
 * granted permissions are reset before each test, because the flags are static and would otherwise
 * carry over from earlier tests.
 */
package africa.mystor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import com.getcapacitor.Bridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Capacitor's Bridge reads the WebView package's version, which Robolectric leaves unset. */
    static void reportWebViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Before
    public void freshProcess() {
        reportWebViewPackage();
        // Both settings prompts are once per process; each test starts as a new process would.
        ReflectionHelpers.setStaticField(MainActivity.class, "sFsiPrompted", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "sOverlayPrompted", false);
        // The baseline is overlay permission granted and both runtime permissions held; a test
        // takes one away to see the matching prompt.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @Test
    public void launchStartsBridgeWithPluginAndAsksOnlyForMissingPermissions() {
        // With both permissions denied, one request with code 4201 lists RECORD_AUDIO then CAMERA
        // in that order. Granting CAMERA leaves only RECORD_AUDIO to ask for, and granting both
        // means no request at all.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        assertEquals(MystorNativePlugin.class, bridge.getPlugin("MystorNative").getPluginClass());
        // The WebView's last loaded URL must equal the bridge's app URL, which shows the web app
        // was loaded at start-up.
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4201, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
            asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void resumeMarksForegroundAndClearsRingingCallPauseUnmarks() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(7001, new Notification());
        // create and start alone leave notification 7001 posted. Only resume sets sAppInForeground
        // and cancels the ringing notification, and pause clears the flag again.
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).create().start();
        assertNotNull(shadowOf(nm).getNotification(7001));

        controller.resume();
        assertTrue(MainActivity.sAppInForeground);
        assertNull(shadowOf(nm).getNotification(7001));

        controller.pause();
        assertFalse(MainActivity.sAppInForeground);
    }

    @Test
    public void fullScreenIntentSettingsOpenAtMostOncePerProcess() {
        // The first setup in a fresh process opens the full-screen-intent settings for this
        // package. A second activity, and a pause and resume, open nothing, because the
        // once-per-process flag is already set.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, prompt.getAction());
        assertEquals("package:africa.mystor.app", prompt.getDataString());

        Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void overlaySettingsOpenOncePerProcessAndNotWhileGranted() {
        // Marking the full-screen-intent prompt as done leaves only the overlay prompt to observe.
        // While overlays are allowed, no page opens and the overlay prompt is not used up: once
        // permission is revoked, the next activity still opens the overlay settings.
        ReflectionHelpers.setStaticField(MainActivity.class, "sFsiPrompted", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, prompt.getAction());
        assertEquals("package:africa.mystor.app", prompt.getDataString());

        // Resuming again in the same process must not reopen the overlay settings, even though
        // permission is still missing.
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
