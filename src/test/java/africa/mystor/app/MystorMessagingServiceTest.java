/*
 * Feeds data messages to MystorMessagingService and checks what each message type produces. An
 * incoming call gives a full-screen ringing notification 7001 on incoming_calls_ring_v3 and starts
 * the overlay service. A new message gives one notification per sender. call_cancelled and
 * call_ended cancel the ring and stop the overlay. Most tests call onMessageReceived directly
 * through receive(). One goes through firebase-messaging's receiver so the whole delivery path
 * runs, which is why started services are polled. Each test begins with the app in the background
 * and overlay permission granted.
 */
package africa.mystor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MystorMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void inBackground() {
        // sAppInForeground is a static shared with MainActivity, so it is reset here; otherwise a
        // test that sets it would leak into the next.
        MainActivity.sAppInForeground = false;
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Runs onMessageReceived as Firebase does once a message has reached the service. */
    private void receive(String... keyValues) {
        // Arguments are read as key, value pairs: receive("type", "new_message", "from_id", "u1")
        // adds two data entries. An odd count throws when the loop reads past the end of the
        // array.
        RemoteMessage.Builder message = new RemoteMessage.Builder("mystor@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        // A fresh service instance is created for each message, then handed the built message
        // directly.
        Robolectric.setupService(MystorMessagingService.class).onMessageReceived(message.build());
    }

    private Intent startedService(Class<?> service) {
        List<Intent> started;
        try {
            started = shadowOf(app).getAllStartedServices();
        } catch (ConcurrentModificationException recording) {
            return null; // Firebase's threads were recording a start just then; asked again later.
        }
        // Services are matched by component class name, and intents without an explicit component
        // are skipped.
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent awaitStartedService(Class<?> service) throws InterruptedException {
        Intent started = startedService(service);
        // Polls up to 250 times at 20 ms, about five seconds in all. The main looper is idled each
        // round so work posted there by the receiver or the service can run.
        for (int i = 0; i < 250 && started == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            started = startedService(service);
        }
        assertNotNull(service.getSimpleName() + " not started", started);
        return started;
    }

    @Test
    public void incomingCallFromPlayServicesRingsFullScreenAndStartsOverlay() throws Exception {
        // Google Play services hand the data message to firebase-messaging's receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            .putExtra("google.message_id", "0:incoming-1")
            .putExtra("type", "incoming_call").putExtra("call_invite_id", "inv5")
            .putExtra("from_id", "u7").putExtra("from_name", "Ada")
            .putExtra("room", "r1").putExtra("call_type", "video");
        // The receiver passes the push on by starting MystorMessagingService. That start is found
        // by polling and then run here with create and startCommand, as the system would run it.
        new FirebaseInstanceIdReceiver().onReceive(app, push);
        Robolectric.buildService(MystorMessagingService.class, awaitStartedService(MystorMessagingService.class))
            .create().startCommand(0, 1);

        // The overlay service gets call_invite_id passed on as call_id, together with the caller's
        // id and name.
        Intent overlay = awaitStartedService(IncomingCallOverlayService.class);
        assertEquals("Ada", overlay.getStringExtra("from_name"));
        assertEquals("u7", overlay.getStringExtra("from_id"));
        assertEquals("inv5", overlay.getStringExtra("call_id"));

        Notification ring = shadowOf(nm).getNotification(7001);
        assertEquals("incoming_calls_ring_v3", ring.getChannelId());
        // The full-screen intent opens MainActivity flagged mystor_incoming_call, with the invite
        // id, name, room and type.
        Intent fullScreen = shadowOf(ring.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertTrue(fullScreen.getBooleanExtra("mystor_incoming_call", false));
        assertEquals("inv5", fullScreen.getStringExtra("call_id"));
        assertEquals("Ada", fullScreen.getStringExtra("from_name"));
        assertEquals("r1", fullScreen.getStringExtra("room"));
        assertEquals("video", fullScreen.getStringExtra("call_type"));
    }

    @Test
    public void incomingCallDefaultsAndNoOverlayWithoutPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        // Only the type and invite id are sent, so the full-screen intent falls back to Someone
        // and audio. With overlay permission off, the overlay service is not started.
        receive("type", "incoming_call", "call_invite_id", "inv6");
        Intent fullScreen = shadowOf(shadowOf(nm).getNotification(7001).fullScreenIntent).getSavedIntent();
        assertEquals("Someone", fullScreen.getStringExtra("from_name"));
        assertEquals("audio", fullScreen.getStringExtra("call_type"));
        assertNull(startedService(IncomingCallOverlayService.class));
    }

    @Test
    public void incomingCallInForegroundRingsOnlyWhileScreenIsOff() {
        MainActivity.sAppInForeground = true;
        // In the foreground with the screen on, nothing is posted. Once the screen is off the ring
        // is posted, but no overlay is started while the app is in the foreground.
        receive("type", "incoming_call", "call_invite_id", "inv7");
        assertEquals(0, shadowOf(nm).size());

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        receive("type", "incoming_call", "call_invite_id", "inv7");
        assertNotNull(shadowOf(nm).getNotification(7001));
        assertNull(startedService(IncomingCallOverlayService.class));
    }

    @Test
    public void newMessageNotifiesPerSenderInBackgroundOnly() {
        MainActivity.sAppInForeground = true;
        // New messages post nothing while the app is in the foreground.
        receive("type", "new_message", "from_id", "u1", "from_name", "Ada");
        assertEquals(0, shadowOf(nm).size());

        MainActivity.sAppInForeground = false;
        receive("type", "new_message", "from_id", "u1", "from_name", "Ada");
        receive("type", "new_message", "from_id", "u2", "from_name", "Bo");
        assertEquals(2, shadowOf(nm).size());
        // The id is 8000 plus the sender id's hash modulo 1000. For example, "u1".hashCode() is
        // 117*31+49 = 3676, giving 8676, and "u2" gives 8677, so the two senders get two
        // notifications. Java's remainder keeps the sign of the hash, so a negative hash maps
        // below 8000.
        Notification fromAda = shadowOf(nm).getNotification(8000 + "u1".hashCode() % 1000);
        assertEquals("new_messages_v1", fromAda.getChannelId());
        Intent open = shadowOf(fromAda.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens MainActivity flagged mystor_open_dm, with the peer's id
        // and name.
        assertTrue(open.getBooleanExtra("mystor_open_dm", false));
        assertEquals("u1", open.getStringExtra("dm_peer_id"));
        assertEquals("Ada", open.getStringExtra("dm_peer_name"));
    }

    @Test
    public void callCancelledStopsRingingAndOverlayMessageWithoutTypeIsIgnored() {
        Intent ring = new Intent(app, IncomingCallOverlayService.class).putExtra("from_name", "Ada");
        // The overlay is started first, so there is a running service to stop and an audio focus
        // request to abandon. 7001 is posted directly so its cancellation can be seen.
        Robolectric.buildService(IncomingCallOverlayService.class, ring).create().startCommand(0, 1);
        nm.notify(7001, new Notification());

        // A message with no type must change nothing: the ring stays and no service is stopped.
        receive("from_id", "u1");
        assertNotNull(shadowOf(nm).getNotification(7001));
        assertNull(shadowOf(app).getNextStoppedService());

        // call_cancelled and call_ended must each cancel 7001 and stop the overlay service. The
        // ring is re-posted every round so each type is checked on its own.
        for (String type : Arrays.asList("call_cancelled", "call_ended")) {
            nm.notify(7001, new Notification());
            receive("type", type);
            assertNull(type, shadowOf(nm).getNotification(7001));
            assertEquals(type, IncomingCallOverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
        // Stopping the overlay must also give up the audio focus it requested when it started.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }
}
