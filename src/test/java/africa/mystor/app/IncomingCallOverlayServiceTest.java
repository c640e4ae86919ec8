/*
 * Drives IncomingCallOverlayService under Robolectric and checks what a ringing call shows and how
 * it ends. Each test starts the service with call extras through ring(), reads the overlay from
 * the shadow window manager, then clicks its buttons or advances main-looper time. It then checks
 * that the overlay, the ringing notification 7001 and the service itself are all gone. Before each
 * test, overlay permission is granted and notification 7001 is posted, so its removal shows that
 * teardown happened.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallOverlayServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void ringing() {
        // Posting 7001 here gives assertTornDown something to see cancelled; without it, the null
        // check would pass whether or not the service cancels the notification.
        ShadowSettings.setCanDrawOverlays(true);
        nm.notify(7001, new Notification());
    }

    /** Starts the service as MystorMessagingService does. */
    private ServiceController<IncomingCallOverlayService> ring(String fromName, String callType) {
        Intent start = new Intent(app, IncomingCallOverlayService.class)
            .putExtra(IncomingCallOverlayService.EXTRA_FROM_NAME, fromName)
            .putExtra(IncomingCallOverlayService.EXTRA_FROM_ID, "u7")
            .putExtra(IncomingCallOverlayService.EXTRA_CALL_ID, "c9")
            .putExtra(IncomingCallOverlayService.EXTRA_ROOM, "r1")
            .putExtra(IncomingCallOverlayService.EXTRA_CALL_TYPE, callType);
        // create() runs onCreate and startCommand(0, 1) runs one onStartCommand with start id 1,
        // so the overlay is attached by the time ring returns. The controller is returned so a
        // test can send more commands or destroy the service.
        return Robolectric.buildService(IncomingCallOverlayService.class, start).create().startCommand(0, 1);
    }

    private List<View> overlays() {
        // Robolectric's window manager shadow records views added through it, so the list holds
        // each overlay still attached and is empty once the service removes its view.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    /** Asserts the overlay is gone, the ringing notification cleared and the service stopped. */
    private void assertTornDown(ServiceController<IncomingCallOverlayService> service) {
        assertTrue(overlays().isEmpty());
        assertNull(shadowOf(nm).getNotification(7001));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void showsOneOverlayWithCallerAndCallType() {
        ServiceController<IncomingCallOverlayService> service = ring("Ada", "video");
        // A second start naming Bo while Ada's call is up must neither add a second overlay nor
        // replace the caller name, as the checks below expect.
        service.withIntent(new Intent(app, IncomingCallOverlayService.class)
            .putExtra(IncomingCallOverlayService.EXTRA_FROM_NAME, "Bo")).startCommand(0, 2);
        assertEquals(1, overlays().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).type);
        assertEquals("Ada", text(overlays().get(0), R.id.overlay_caller_name));
        assertEquals("Incoming video call", text(overlays().get(0), R.id.overlay_call_label));
        // 7002 is the service's own foreground notification, kept apart from the ringing
        // notification 7001.
        assertEquals(7002, shadowOf(service.get()).getLastForegroundNotificationId());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        // Destroying the service alone must detach the overlay. The next ring then shows the
        // defaults: a null name appears as Unknown, and the audio call type is labelled as a voice
        // call.
        service.destroy();
        assertTrue(overlays().isEmpty());
        ring(null, "audio");
        assertEquals("Unknown", text(overlays().get(0), R.id.overlay_caller_name));
        assertEquals("Incoming voice call", text(overlays().get(0), R.id.overlay_call_label));
    }

    @Test
    public void answerOpensAppInCall() {
        ServiceController<IncomingCallOverlayService> service = ring("Ada", "video");
        // Answer opens MainActivity flagged mystor_answered with the call's id, name, room and
        // type, then tears everything down.
        overlays().get(0).findViewById(R.id.overlay_answer).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("mystor_answered", false));
        assertEquals("c9", open.getStringExtra("call_id"));
        assertEquals("Ada", open.getStringExtra("from_name"));
        assertEquals("r1", open.getStringExtra("room"));
        assertEquals("video", open.getStringExtra("call_type"));
        assertTornDown(service);
    }

    @Test
    public void declineHandsCallerToAppAndLaterClicksDoNothing() {
        ServiceController<IncomingCallOverlayService> service = ring("Ada", "audio");
        View overlay = overlays().get(0);
        // Decline also opens MainActivity, but flagged mystor_declined and carrying the caller's
        // id, so the web app knows whom the decline is for.
        overlay.findViewById(R.id.overlay_decline).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("mystor_declined", false));
        assertEquals("c9", open.getStringExtra("call_id"));
        assertEquals("u7", open.getStringExtra("from_id"));
        assertEquals("Ada", open.getStringExtra("from_name"));
        assertTornDown(service);

        // The detached overlay's button can still be clicked here; after teardown, a click must
        // start nothing.
        overlay.findViewById(R.id.overlay_answer).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unansweredCallTimesOutAfter35Seconds() {
        ServiceController<IncomingCallOverlayService> service = ring("Ada", "audio");
        View overlay = overlays().get(0);
        // 34 seconds of main-looper time leaves the call ringing. One more second reaches the
        // 35-second timeout, which tears down and starts no activity, as the null check after the
        // click shows.
        ShadowLooper.idleMainLooper(34, TimeUnit.SECONDS);
        assertEquals(1, overlays().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTornDown(service);

        overlay.findViewById(R.id.overlay_answer).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void revokedPermissionOrNoIntentStopsWithoutOverlay() {
        // With overlay permission revoked, the service still enters the foreground with 7002
        // before stopping itself, but it adds no view.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<IncomingCallOverlayService> service = ring("Ada", "audio");
        assertEquals(7002, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        ShadowSettings.setCanDrawOverlays(true);
        // setupService runs onCreate only. A null intent, as Android passes when it restarts a
        // sticky service, must stop the service without an overlay.
        IncomingCallOverlayService bare = Robolectric.setupService(IncomingCallOverlayService.class);
        bare.onStartCommand(null, 0, 1);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(bare).isStoppedBySelf());
    }
}
