/*
 * Routes Firebase data pushes by their "type" field. call_cancelled and call_ended clear the
 * ringing notification and stop IncomingCallOverlayService. new_message posts a per-sender chat
 * notification only while MainActivity is not in the foreground. incoming_call posts a full-screen
 * CATEGORY_CALL notification and tries to start the overlay service when the app is backgrounded
 * or the screen is off. MainActivity.sAppInForeground is the shared foreground signal, and
 * IncomingCallOverlayService.TIMEOUT_MS lets the notification expire together with the overlay.
 * Taps reopen MainActivity with mystor_* extras, which it turns into launch extras for the JS
 * bridge.
 */
package africa.mystor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MystorMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MystorMessagingSvc";

    /**
     * The channel is created only when getNotificationChannel returns null. Edits to its sound,
     * vibration or importance below therefore never reach devices that already hold a channel
     * under this id.
     */
    private static final String CHANNEL_ID             = "incoming_calls_ring_v3";
    private static final String MESSAGE_CHANNEL_ID     = "new_messages_v1";
    /**
     * A fixed id means each new call replaces the previous ringing notification, and
     * cancelIncomingNotification can remove it without knowing the call. It is kept apart from the
     * overlay service's 7002 and the 8000..8999 message range.
     */
    private static final int    INCOMING_CALL_NOTIF_ID = 7001;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        // Pushes with no data map or no type are dropped without any notification.
        if (data == null) return;
        String type = data.get("type");
        if (type == null) return;

        // The other party ended the call while the notification/overlay was
        // still ringing -- kill the tray notification and the native overlay.
        if ("call_cancelled".equals(type) || "call_ended".equals(type)) {
            cancelIncomingNotification(this);
            stopOverlayService(this);
            return;
        }

        // New chat message: notify only when the app is backgrounded.
        if ("new_message".equals(type)) {
            if (!MainActivity.sAppInForeground) {
                showNewMessageNotification(data);
            }
            return;
        }

        // Show the high-priority CATEGORY_CALL notification (and the native
        // overlay) when the app is not in the foreground or the screen is off.
        if ("incoming_call".equals(type)) {
            // Starts as true, so if PowerManager is missing or throws, only the foreground flag
            // decides whether to ring.
            boolean screenOn = true;
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) screenOn = pm.isInteractive();
            } catch (Exception ignore) {}
            // Nothing is posted when the app is in front with the screen on. In the other three
            // combinations both the notification and the overlay attempt run.
            if (!MainActivity.sAppInForeground || !screenOn) {
                showIncomingCallNotification(data);
                // Also put a native overlay on screen so the recipient sees the call.
                maybeShowOverlay(data);
            }
        }
    }

    /** Start the native incoming-call overlay service if the overlay
     *  permission is granted and the screen is on. */
    private void maybeShowOverlay(Map<String, String> data) {
        // Without overlay permission the service would only post a minimal notification and stop
        // itself, so it is not started at all.
        if (!Settings.canDrawOverlays(this)) return;
        // With the screen off the full-screen notification handles the call;
        // the overlay is only started while the screen is on.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A null PowerManager falls through and starts the overlay. Only a confirmed
        // non-interactive screen skips it.
        if (pm != null && !pm.isInteractive()) return;
        // Defaults: the name becomes "Someone", the call id and room become empty strings, and the
        // type becomes "audio". The service labels any type other than "video" as a voice call.
        // Because the name is never null here, the overlay's "Unknown" fallback is not reached
        // through this path.
        String callerName = data.get("from_name") != null ? data.get("from_name") : "Someone";
        // Forward `from_id` so a Decline on the overlay can identify the caller.
        String fromId   = data.get("from_id");
        // The push key is call_invite_id, but it travels onward under EXTRA_CALL_ID.
        String callId   = data.get("call_invite_id") != null ? data.get("call_invite_id") : "";
        String room     = data.get("room")           != null ? data.get("room")           : "";
        String callType = data.get("call_type")      != null ? data.get("call_type")      : "audio";

        // A missing from_id is only logged. The null value is still put into the intent below.
        if (fromId == null) {
            Log.w(TAG, "incoming_call push missing from_id -- "
                + "overlay Decline will not be able to identify the caller to "
                + "notify. callId=" + callId);
        }

        Intent svc = new Intent(this, IncomingCallOverlayService.class);
        svc.putExtra(IncomingCallOverlayService.EXTRA_FROM_NAME, callerName);
        svc.putExtra(IncomingCallOverlayService.EXTRA_FROM_ID,   fromId);
        svc.putExtra(IncomingCallOverlayService.EXTRA_CALL_ID,   callId);
        svc.putExtra(IncomingCallOverlayService.EXTRA_ROOM,      room);
        svc.putExtra(IncomingCallOverlayService.EXTRA_CALL_TYPE, callType);
        // On API 26+ startForegroundService obliges the service to call startForeground soon
        // after. That is why the service posts a notification even on its permission-revoked early
        // return.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
        } catch (Exception ignore) {
            // Background start may be refused; the notification path still works.
        }
    }

    /**
     * Focus is released through the static handle first. The service's onDestroy then abandons its
     * own request, and abandonFocusIfHeld returns early once sActiveFocus is null. All failures,
     * including a refused stop, are swallowed.
     */
    private static void stopOverlayService(Context ctx) {
        try {
            // Release the CALL audio focus the service holds while on
            // screen before tearing the service down.
            IncomingCallOverlayService.abandonFocusIfHeld(ctx);
            ctx.stopService(new Intent(ctx, IncomingCallOverlayService.class));
        } catch (Exception ignore) {}
    }

    private void showIncomingCallNotification(Map<String, String> data) {
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Ring-tone URI: prefer RINGTONE; fall back to NOTIFICATION when no
        // default ringtone is available.
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (ringtoneUri == null) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Create the high-importance call channel if it doesn't exist yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
            if (existing == null) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Incoming Calls",
                    NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Ringing screen for incoming Mystor calls");
                channel.enableVibration(true);
                // Alternating off/on durations in milliseconds: no delay, then three 800 ms buzzes
                // separated by 600 ms pauses, about 3.6 s in total.
                channel.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
                channel.setBypassDnd(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // With neither a ringtone nor a notification default, the channel keeps the system
                // default sound for its importance.
                if (ringtoneUri != null) {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                    channel.setSound(ringtoneUri, attrs);
                }
                nm.createNotificationChannel(channel);
            }
        }

        // These are the same defaults as maybeShowOverlay, so the tray notification and the
        // overlay name the same caller.
        String callerName   = data.get("from_name")      != null ? data.get("from_name")      : "Someone";
        String callId       = data.get("call_invite_id") != null ? data.get("call_invite_id") : "";
        String room         = data.get("room")           != null ? data.get("room")           : "";
        String callType     = data.get("call_type")      != null ? data.get("call_type")      : "audio";

        // Tapping the notification (or the full-screen intent) opens the app
        // with the incoming-call extras.
        Intent fullscreenIntent = new Intent(this, MainActivity.class);
        fullscreenIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // MainActivity.captureLaunchExtras checks mystor_incoming_call first and forwards these
        // extras to the JS bridge as incomingCall.
        fullscreenIntent.putExtra("mystor_incoming_call", true);
        fullscreenIntent.putExtra("call_id",   callId);
        fullscreenIntent.putExtra("from_name", callerName);
        fullscreenIntent.putExtra("room",      room);
        fullscreenIntent.putExtra("call_type", callType);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for every call, so
        // its extras always describe the latest call.
        PendingIntent fullscreenPending = PendingIntent.getActivity(
            this, 1, fullscreenIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // setTimeoutAfter(35000) removes the notification when the overlay's own auto-dismiss
        // fires. setAutoCancel clears it after a tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Incoming call")
            .setContentText(callerName + " is calling…")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(fullscreenPending, true)
            .setContentIntent(fullscreenPending)
            .setAutoCancel(true)
            .setVibrate(new long[]{0, 800, 600, 800, 600, 800})
            .setTimeoutAfter(IncomingCallOverlayService.TIMEOUT_MS);

        // On API 26+ the channel's sound governs. This builder-level sound only takes effect below
        // that.
        if (ringtoneUri != null) {
            // Notification-level sound for pre-channel Android versions.
            builder.setSound(ringtoneUri);
        }

        nm.notify(INCOMING_CALL_NOTIF_ID, builder.build());
    }

    private void showNewMessageNotification(Map<String, String> data) {
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel existing =
                nm.getNotificationChannel(MESSAGE_CHANNEL_ID);
            if (existing == null) {
                NotificationChannel channel = new NotificationChannel(
                    MESSAGE_CHANNEL_ID, "New Messages",
                    NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription("New Mystor chat messages");
                nm.createNotificationChannel(channel);
            }
        }

        // fromId defaults to "" so the hash below never sees null. All messages lacking from_id
        // share a single notification id.
        String fromId   = data.get("from_id")   != null ? data.get("from_id")   : "";
        String fromName = data.get("from_name") != null ? data.get("from_name") : "Someone";

        // Tapping opens the app directly at the right DM.
        Intent openDm = new Intent(this, MainActivity.class);
        openDm.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        openDm.putExtra("mystor_open_dm", true);
        openDm.putExtra("dm_peer_id",   fromId);
        openDm.putExtra("dm_peer_name", fromName);

        // One notification id per sender, in the range 8000..8999.
        int notifId = 8000 + ((fromId.hashCode() & 0x7fffffff) % 1000);
        // notifId doubles as the request code, so each sender keeps a PendingIntent with its own
        // extras. The sign-bit mask keeps the remainder in 0..999: for example, a hashCode of -5
        // masks to 2147483643, giving id 8643. Senders whose hashes share a remainder share one
        // notification.
        PendingIntent pending = PendingIntent.getActivity(
            this, notifId, openDm,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification notif = new NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(fromName)
            .setContentText("Sent you a message")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build();

        // Repeated messages from one sender replace the earlier notification instead of stacking.
        nm.notify(notifId, notif);
    }

    /**
     * Called from MainActivity.onResume, the overlay's Answer, Decline and timeout handlers, and
     * the call-cancel path above. Any failure to reach NotificationManager is swallowed.
     */
    public static void cancelIncomingNotification(Context context) {
        try {
            NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(INCOMING_CALL_NOTIF_ID);
        } catch (Exception ignore) {}
    }
}
