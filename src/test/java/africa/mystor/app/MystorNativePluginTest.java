/*
 * Checks how tapped call and message intents reach the web app through the MystorNative plugin.
 * Each test launches MainActivity with an intent or delivers a new one to it. It then calls
 * getPendingLaunchExtras the way the web app does, through a JSON message to the bridge's
 * JavaScript interface, and reads the result from the JavaScript the bridge evaluates in reply.
 * Snake_case intent extras come back under camelCase keys. They are handed out on the first read
 * only, because the process-wide pending extras are cleared once taken.
 */
package africa.mystor.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MystorNativePluginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainActivityTest.reportWebViewPackage();
        // The pending extras are static and outlive a test, so clearing them keeps one test's tap
        // from showing up in the next.
        MystorNativePlugin.setPendingLaunchExtras(null);
    }

    private Intent tapped(String flag) {
        // Every tapped intent carries all the call and DM extras and only the flag differs, so
        // each test shows which extras a given flag passes on.
        return new Intent(app, MainActivity.class).putExtra(flag, true)
            .putExtra("call_id", "c1").putExtra("from_id", "u2").putExtra("from_name", "Ada")
            .putExtra("room", "r3").putExtra("call_type", "video")
            .putExtra("dm_peer_id", "u2").putExtra("dm_peer_name", "Ada");
    }

    /** Calls the plugin as the web app does: a message to the bridge's JavaScript interface. */
    private static JSONObject takeLaunchExtras(MainActivity activity) throws Exception {
        Bridge bridge = activity.getBridge();
        MessageHandler handler =
            (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The message names the plugin and method, and the callback id tags the reply.
        handler.postMessage("{\"callbackId\":\"9\",\"pluginId\":\"MystorNative\","
            + "\"methodName\":\"getPendingLaunchExtras\",\"options\":{}}");
        CountDownLatch handled = new CountDownLatch(1);
        // bridge.execute queues the latch countdown behind the plugin call on the bridge's
        // executor, so once the latch opens the call has run. Up to five seconds are allowed.
        bridge.execute(handled::countDown);
        assertTrue(handled.await(5, SECONDS));
        // The reply is evaluated as JavaScript on the main thread, so the main looper is idled
        // before that JavaScript is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The reply JavaScript wraps a JSON object in a function call. The text between the first
        // '(' and the last ')' is that object, with its success and data fields.
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertTrue(reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    @Test
    public void webAppTakesColdLaunchCallExtrasOnce() throws Exception {
        // A cold launch from an incoming-call tap hands the web app incomingCall plus the call's
        // id, name, room and type. A second read returns an empty object because the first read
        // cleared them.
        MainActivity activity =
            Robolectric.buildActivity(MainActivity.class, tapped("mystor_incoming_call")).setup().get();
        JSONObject extras = takeLaunchExtras(activity);
        assertTrue(extras.getBoolean("incomingCall"));
        assertEquals("c1", extras.getString("callId"));
        assertEquals("Ada", extras.getString("fromName"));
        assertEquals("r3", extras.getString("room"));
        assertEquals("video", extras.getString("callType"));
        assertEquals(0, takeLaunchExtras(activity).length());
    }

    @Test
    public void tapsOnRunningAppReachWebAppThroughOnNewIntent() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A plain launch leaves nothing pending, so the first read is empty.
        assertEquals(0, takeLaunchExtras(activity).length());

        // Each tap on the running app arrives through onNewIntent and replaces what is pending.
        // Answered carries room and type, declined carries the caller's id, and a DM tap carries
        // the peer's id and name.
        controller.newIntent(tapped("mystor_answered"));
        JSONObject answered = takeLaunchExtras(activity);
        assertTrue(answered.getBoolean("answered"));
        assertEquals("c1", answered.getString("callId"));
        assertEquals("Ada", answered.getString("fromName"));
        assertEquals("r3", answered.getString("room"));
        assertEquals("video", answered.getString("callType"));

        controller.newIntent(tapped("mystor_declined"));
        JSONObject declined = takeLaunchExtras(activity);
        assertTrue(declined.getBoolean("declined"));
        assertEquals("c1", declined.getString("callId"));
        assertEquals("u2", declined.getString("fromId"));
        assertEquals("Ada", declined.getString("fromName"));

        controller.newIntent(tapped("mystor_open_dm"));
        JSONObject dm = takeLaunchExtras(activity);
        assertTrue(dm.getBoolean("openDm"));
        assertEquals("u2", dm.getString("dmPeerId"));
        assertEquals("Ada", dm.getString("dmPeerName"));
    }

    @Test
    public void firstFlagWinsAndUnflaggedIntentKeepsPendingExtras() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With both flags set, answered is taken and declined is left out. The following intent
        // carries no flag and must neither clear nor replace what is pending.
        controller.newIntent(tapped("mystor_declined").putExtra("mystor_answered", true));
        controller.newIntent(new Intent(app, MainActivity.class));
        JSONObject extras = takeLaunchExtras(controller.get());
        assertTrue(extras.getBoolean("answered"));
        assertFalse(extras.has("declined"));
    }

    @Test
    public void callIntentsShowOverLockScreenAndDeclineDoesNot() {
        for (String flag : new String[] {"mystor_incoming_call", "mystor_answered"}) {
            // Incoming and answered calls turn the screen on and show over the lock screen.
            // Stopping the activity turns both off, and restarting with the same intent makes it
            // show over the lock screen again.
            ActivityController<MainActivity> call = Robolectric.buildActivity(MainActivity.class, tapped(flag)).setup();
            ShadowActivity woken = shadowOf(call.get());
            assertTrue(flag, woken.getShowWhenLocked());
            assertTrue(flag, woken.getTurnScreenOn());
            // The phone is locked after the call: the app no longer shows over the lock screen.
            call.pause().stop();
            assertFalse(flag, woken.getShowWhenLocked());
            assertFalse(flag, woken.getTurnScreenOn());
            call.restart().start().resume();
            assertTrue(flag, woken.getShowWhenLocked());
        }
        ShadowActivity declined = shadowOf(
            Robolectric.buildActivity(MainActivity.class, tapped("mystor_declined")).setup().get());
        assertFalse(declined.getShowWhenLocked());
        assertFalse(declined.getTurnScreenOn());
    }
}
