package africa.mystor.app;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    // Process-wide so the FCM service (no Activity handle) can ask whether
    // MainActivity is currently in the foreground.
    public static volatile boolean sAppInForeground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the Mystor native plugin BEFORE super.onCreate(), which initialises the bridge.
        registerPlugin(MystorNativePlugin.class);

        super.onCreate(savedInstanceState);

        // Allow remote debugging of this WebView via chrome://inspect in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // This covers cold launches. Intents delivered to a running activity arrive through
        // onNewIntent instead.
        captureLaunchExtras(getIntent());

        // WebRTC calls need both microphone and camera; request them up-front.
        ensureCallPermissions();
    }

    /** Request RECORD_AUDIO + CAMERA at launch so a WebRTC call can be
     *  answered ready-to-talk. */
    private static final int CALL_PERMISSIONS_REQUEST_CODE = 4201;

    /**
     * Only permissions not yet granted are requested. When both are already held, no dialog is
     * shown.
     */
    private void ensureCallPermissions() {
        String[] want = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
        };
        List<String> missing = new ArrayList<>();
        for (String p : want) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), CALL_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set here and cleared in onPause, so it is true only while this activity is
        // resumed.
        sAppInForeground = true;
        // Every resume clears the ringing call notification (id 7001), whether or not the user
        // came from it.
        MystorMessagingService.cancelIncomingNotification(this);

        // Android 14 (API 34+) decides at runtime whether full-screen
        // intents are permitted. We deep-link to
        // MANAGE_APP_USE_FULL_SCREEN_INTENT once so the user has a
        // single-tap path to enable it.
        ensureFullScreenIntentPermission();

        // Overlay permission for the IncomingCallOverlayService path. The
        // user is sent to the overlay-permission settings screen once per
        // process if it is not granted.
        ensureOverlayPermission();

        // If the app was launched/resumed from an incoming-call full-screen
        // intent or an answered call, wake + dismiss keyguard so the call UI is visible.
        Intent intent = getIntent();
        // getIntent() returns the latest intent because onNewIntent calls setIntent.
        if (intent != null && (intent.getBooleanExtra("mystor_incoming_call", false)
                || intent.getBooleanExtra("mystor_answered", false))) {
            applyLockScreenFlags();
        }
    }

    /**
     * This is static, so it resets only when the process dies. A recreated activity does not
     * prompt again.
     */
    private static boolean sFsiPrompted = false;

    private void ensureFullScreenIntentPermission() {
        try {
            if (sFsiPrompted) return;
            if (Build.VERSION.SDK_INT < 34) return;
            // The flag is set before the lookup, so even a failed NotificationManager lookup uses
            // up the single prompt for this process.
            sFsiPrompted = true;
            NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            boolean canFsi = true;
            try {
                // The method is looked up by reflection. Any failure leaves canFsi true, which
                // skips the settings prompt.
                java.lang.reflect.Method m = NotificationManager.class.getMethod("canUseFullScreenIntent");
                Object res = m.invoke(nm);
                if (res instanceof Boolean) canFsi = (Boolean) res;
            } catch (Throwable ignore) {}
            if (!canFsi) {
                Intent s = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                s.setData(Uri.parse("package:" + getPackageName()));
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(s);
            }
        } catch (Exception ignore) {}
    }

    // Same one-shot pattern as the FSI prompt: ask at most once per process.
    private static boolean sOverlayPrompted = false;

    private void ensureOverlayPermission() {
        try {
            if (sOverlayPrompted) return;
            if (Settings.canDrawOverlays(this)) return;
            // The flag is set only after the grant check, so a process where the permission is
            // already granted never uses up its prompt.
            sOverlayPrompted = true;
            Intent s = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(s);
        } catch (Exception ignore) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        sAppInForeground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The call UI shows over the lock screen only while it stays on screen; once it leaves
        // (the phone is locked, the user goes elsewhere) the lock screen is back until onResume.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
            }
            getWindow().clearFlags(LEGACY_LOCK_SCREEN_FLAGS);
        } catch (Exception ignore) {}
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, the getIntent() check in onResume would keep seeing the original
        // launch intent.
        setIntent(intent);
        captureLaunchExtras(intent);
    }

    private void captureLaunchExtras(Intent intent) {
        if (intent == null) return;
        // The flags are tested in a fixed order and the first match wins. An intent carrying
        // several flags is handled only as the first one.
        if (intent.getBooleanExtra("mystor_incoming_call", false)) {
            applyLockScreenFlags();
            JSObject extras = new JSObject();
            extras.put("incomingCall", true);
            extras.put("callId",      intent.getStringExtra("call_id"));
            extras.put("fromName",    intent.getStringExtra("from_name"));
            extras.put("room",        intent.getStringExtra("room"));
            extras.put("callType",    intent.getStringExtra("call_type"));
            MystorNativePlugin.setPendingLaunchExtras(extras);
            return;
        }
        // Accept tapped on the native overlay banner: carry an `answered`
        // extra to the JS bridge.
        if (intent.getBooleanExtra("mystor_answered", false)) {
            applyLockScreenFlags();
            JSObject extras = new JSObject();
            extras.put("answered",    true);
            extras.put("callId",      intent.getStringExtra("call_id"));
            extras.put("fromName",    intent.getStringExtra("from_name"));
            extras.put("room",        intent.getStringExtra("room"));
            extras.put("callType",    intent.getStringExtra("call_type"));
            MystorNativePlugin.setPendingLaunchExtras(extras);
            return;
        }
        // Decline tapped on the overlay: hand the caller details to the JS
        // bridge so it can notify the caller.
        if (intent.getBooleanExtra("mystor_declined", false)) {
            // Unlike the incoming and answered branches, decline does not apply lock-screen flags.
            JSObject extras = new JSObject();
            extras.put("declined",   true);
            extras.put("callId",     intent.getStringExtra("call_id"));
            extras.put("fromId",     intent.getStringExtra("from_id"));
            extras.put("fromName",   intent.getStringExtra("from_name"));
            MystorNativePlugin.setPendingLaunchExtras(extras);
            return;
        }
        // Notification tap routed to a DM.
        if (intent.getBooleanExtra("mystor_open_dm", false)) {
            // This is the last branch. An intent with none of these flags leaves the plugin's
            // pending extras untouched.
            JSObject extras = new JSObject();
            extras.put("openDm",     true);
            extras.put("dmPeerId",   intent.getStringExtra("dm_peer_id"));
            extras.put("dmPeerName", intent.getStringExtra("dm_peer_name"));
            MystorNativePlugin.setPendingLaunchExtras(extras);
        }
    }

    // Window flags that applyLockScreenFlags sets before Android 8.1 and onStop clears.
    private static final int LEGACY_LOCK_SCREEN_FLAGS =
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    private void applyLockScreenFlags() {
        try {
            // API 27 added setShowWhenLocked and setTurnScreenOn. The window flags below are the
            // equivalent for older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Dismissal is requested only when the keyguard is locked. With a secure lock the
                // user still has to authenticate.
                if (km != null && km.isKeyguardLocked()) {
                    km.requestDismissKeyguard(this, null);
                }
                return;
            }
            // Legacy window flags for Android < 8.1.
            getWindow().addFlags(LEGACY_LOCK_SCREEN_FLAGS);
        } catch (Exception ignore) {}
    }
}
