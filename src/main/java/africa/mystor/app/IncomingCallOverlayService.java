package africa.mystor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

/**
 * Native overlay incoming-call screen.
 *
 * It draws the incoming-call banner directly over whatever is on screen, via
 * WindowManager + TYPE_APPLICATION_OVERLAY, and holds CALL audio focus while
 * it is visible. The overlay dismisses itself on Answer, Decline or after a
 * timeout.
 */
public class IncomingCallOverlayService extends Service {

    /**
     * These keys are shared with MainActivity, which reads the same strings ("call_id",
     * "from_name", "room", "call_type", "from_id") as literals. Renaming one side breaks the
     * hand-off.
     */
    public  static final String EXTRA_FROM_NAME = "from_name";
    public  static final String EXTRA_FROM_ID   = "from_id";
    public  static final String EXTRA_CALL_ID   = "call_id";
    public  static final String EXTRA_ROOM      = "room";
    public  static final String EXTRA_CALL_TYPE = "call_type";

    private static final String CHANNEL_ID     = "incoming_call_overlay_channel";
    /**
     * This id differs from MystorMessagingService's call notification id 7001, so
     * cancelIncomingNotification never removes this foreground notification.
     */
    private static final int    NOTIFICATION_ID = 7002;

    // Auto-dismiss window for an unanswered call.
    static final long           TIMEOUT_MS = 35_000L;

    private WindowManager windowManager;
    private View          overlayView;
    // Guard so Answer, Decline and the timeout fire at most once per overlay.
    private boolean       actionTaken = false;
    private Handler       timeoutHandler;
    private Runnable      timeoutRunnable;
    // Focus request kept so it can be abandoned on teardown (API 26+).
    private AudioFocusRequest focusRequest = null;
    // Static handle so MystorMessagingService.stopOverlayService can abandon
    // focus if it has to tear down while we still own it.
    private static volatile AudioFocusRequest sActiveFocus = null;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there are no call details to show, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String fromName = intent.getStringExtra(EXTRA_FROM_NAME);
        String fromId   = intent.getStringExtra(EXTRA_FROM_ID);
        String callId   = intent.getStringExtra(EXTRA_CALL_ID);
        String room     = intent.getStringExtra(EXTRA_ROOM);
        String callType = intent.getStringExtra(EXTRA_CALL_TYPE);

        if (!Settings.canDrawOverlays(this)) {
            // Permission can be revoked mid-session. startForegroundService
            // already promised the OS a foreground notification -- honor that
            // before tearing ourselves down.
            startForeground(NOTIFICATION_ID, buildMinimalForegroundNotification());
            stopSelf();
            return START_NOT_STICKY;
        }

        // Post the foreground notification only when no overlay is showing yet.
        if (overlayView == null) {
            startForeground(NOTIFICATION_ID, buildForegroundNotification(fromName));
        }
        // A second start while an overlay is already attached is ignored inside showOverlay, so
        // the first call's details stay on screen.
        showOverlay(fromName, fromId, callId, room, callType);
        return START_NOT_STICKY;
    }

    private void showOverlay(final String fromName, final String fromId,
                             final String callId, final String room, final String callType) {
        // This guard keeps one overlay window per service instance. Clearing overlayView, in
        // hideOverlay or on a failed add, is what allows a new one.
        if (overlayView != null) return;

        int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // Show over the lock screen, wake the device and keep the screen on
        // while the overlay is attached.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;

        // The view is inflated with no parent, so the root's XML layout params are not applied.
        // The window size comes only from params above.
        overlayView = LayoutInflater.from(this)
                .inflate(R.layout.incoming_call_overlay, null);

        // Fresh overlay -- reset the action guard.
        actionTaken = false;

        TextView tvName       = overlayView.findViewById(R.id.overlay_caller_name);
        TextView tvLabel      = overlayView.findViewById(R.id.overlay_call_label);
        Button   btnAnswer    = overlayView.findViewById(R.id.overlay_answer);
        Button   btnDecline   = overlayView.findViewById(R.id.overlay_decline);

        if (tvName != null) {
            tvName.setText(fromName != null ? fromName : "Unknown");
        }
        if (tvLabel != null) {
            // Any callType other than exactly "video", including null, is labelled as a voice
            // call.
            tvLabel.setText("video".equals(callType) ? "Incoming video call" : "Incoming voice call");
        }

        // Accept: bring MainActivity forward with the call extras and
        // mystor_answered set, so the WebView opens in-call.
        if (btnAnswer != null) {
            btnAnswer.setOnClickListener(v -> {
                // Clicks and the timeout runnable all run on the main thread, so a plain boolean
                // check-then-set is enough to allow a single action.
                if (actionTaken) return;
                actionTaken = true;
                Intent launch = new Intent(IncomingCallOverlayService.this, MainActivity.class);
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // MainActivity tests mystor_incoming_call before mystor_answered. This intent sets
                // only the answered flag, so it takes the answered branch.
                launch.putExtra("mystor_answered",  true);
                launch.putExtra(EXTRA_CALL_ID,      callId);
                launch.putExtra(EXTRA_FROM_NAME,    fromName);
                launch.putExtra(EXTRA_ROOM,         room);
                launch.putExtra(EXTRA_CALL_TYPE,    callType);
                startActivity(launch);
                MystorMessagingService.cancelIncomingNotification(IncomingCallOverlayService.this);
                // hideOverlay also removes the pending timeout, so it cannot fire after this
                // action. stopSelf then leads to onDestroy, which releases audio focus.
                hideOverlay();
                stopSelf();
            });
        }

        // Decline: relay the decline to MainActivity with mystor_declined set
        // so JS can notify the caller.
        if (btnDecline != null) {
            btnDecline.setOnClickListener(v -> {
                if (actionTaken) return;
                actionTaken = true;
                Intent launch = new Intent(IncomingCallOverlayService.this, MainActivity.class);
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launch.putExtra("mystor_declined",  true);
                launch.putExtra(EXTRA_CALL_ID,      callId);
                // Decline sends from_id but not room or call type. Answer sends room and type but
                // not from_id. Each matches the fields MainActivity forwards for that branch.
                launch.putExtra(EXTRA_FROM_ID,      fromId);
                launch.putExtra(EXTRA_FROM_NAME,    fromName);
                startActivity(launch);
                // Clear the tray notification and this overlay window now.
                MystorMessagingService.cancelIncomingNotification(IncomingCallOverlayService.this);
                hideOverlay();
                stopSelf();
            });
        }

        // Hold CALL audio focus while the overlay is visible; released in
        // onDestroy or when adding the overlay fails.
        requestCallAudioFocus();

        try {
            windowManager.addView(overlayView, params);
        } catch (Exception e) {
            // BadTokenException / permission revoked mid-showing -- fail silent
            // so the app doesn't crash on a transient overlay bug.
            overlayView = null;
            abandonCallAudioFocus();
            stopSelf();
            return;
        }

        // The timeout is posted only after addView succeeds, so a failed add leaves no runnable
        // behind.
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutRunnable = () -> {
            // Auto-dismiss if nobody answered or declined in time.
            if (!actionTaken) {
                actionTaken = true;
                // Exceptions are swallowed because this runs on the main looper, where an uncaught
                // exception would end the process.
                try {
                    MystorMessagingService.cancelIncomingNotification(IncomingCallOverlayService.this);
                    hideOverlay();
                    stopSelf();
                } catch (Exception ignore) {}
            }
        };
        // This is the same 35 s as setTimeoutAfter on the ringing call notification, so the banner
        // and the tray entry expire after the same delay.
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }

    private void hideOverlay() {
        // This method is idempotent. It is reached from both buttons, the timeout and onDestroy,
        // and a repeat call finds the fields null and does nothing.
        if (overlayView != null && windowManager != null) {
            // removeView can throw if the view is already detached. The throw is ignored so the
            // field reset and timeout removal still run.
            try { windowManager.removeView(overlayView); } catch (Exception ignore) {}
            overlayView = null;
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    // ── CALL audio focus ────────────────────────────────────────────────────

    /**
     * Acquire USAGE_VOICE_COMMUNICATION + CONTENT_TYPE_SPEECH + AUDIOFOCUS_GAIN_TRANSIENT
     * for as long as the incoming-call overlay is on screen.
     */
    private void requestCallAudioFocus() {
        // The result of the focus request is not checked, and any failure is ignored. The overlay
        // is shown whether or not focus was granted.
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(aa)
                    .setAcceptsDelayedFocusGain(false)
                    .build();
                am.requestAudioFocus(focusRequest);
                // The request is published to the static field so MystorMessagingService can
                // release it without a handle to this instance.
                sActiveFocus = focusRequest;
            } else {
                //noinspection deprecation
                am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception ignore) {}
    }

    private void abandonCallAudioFocus() {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) {
                    am.abandonAudioFocusRequest(focusRequest);
                    focusRequest = null;
                }
            } else {
                //noinspection deprecation
                am.abandonAudioFocus(null);
            }
            // The static is cleared on every path that reaches here, which turns a later
            // abandonFocusIfHeld into a no-op.
            sActiveFocus = null;
        } catch (Exception ignore) {}
    }

    /** Static teardown hook so MystorMessagingService.stopOverlayService can
     *  release the focus if it has to stop the overlay service while this
     *  instance still owns it. Idempotent -- if we've already released this
     *  is a no-op. */
    public static void abandonFocusIfHeld(Context ctx) {
        try {
            // The volatile field is read once into a local, so a concurrent clear between the null
            // check and the abandon call cannot pass null.
            AudioFocusRequest held = sActiveFocus;
            if (held == null || ctx == null) return;
            // sActiveFocus is only ever set on API 26+. On older versions it stays null and the
            // method returns at the check above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) am.abandonAudioFocusRequest(held);
            }
            sActiveFocus = null;
        } catch (Exception ignore) {}
    }

    // ── Foreground notification (required by Android for background services
    //    with overlay windows) ──────────────────────────────────────────────

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // The overlay is removed first, then focus is released, so focus is held for as long as
        // the banner is attached.
        super.onDestroy();
        hideOverlay();
        abandonCallAudioFocus();
    }

    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            // The channel is created only once. Recreating an existing channel does not change its
            // importance, so raising it would need a new CHANNEL_ID.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Incoming Call Overlay",
                    NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Allows the incoming-call screen to draw over other apps");
                nm.createNotificationChannel(ch);
            }
        }
    }

    private Notification buildForegroundNotification(String fromName) {
        ensureNotificationChannel();
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 keeps this PendingIntent distinct from the call notification's, which
        // uses code 1 with the same target activity.
        PendingIntent pending = PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Incoming call")
            .setContentText(fromName != null ? fromName + " is calling" : "Someone is calling")
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build();
    }

    /**
     * Minimal foreground notification posted from the permission-revoked
     * early-return path, so the foreground-service start is honored while
     * the service tears itself down.
     */
    private Notification buildMinimalForegroundNotification() {
        // This path needs the channel too: startForeground on API 26+ requires the channel to
        // exist.
        ensureNotificationChannel();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build();
    }
}
