/*
 * Runs a foreground media service that owns a looping tone player and a MediaSession that receives
 * Play and Pause from lock-screen, headset and car controls. Every play request (a media key, the
 * session's onPlay, or the in-app Start action) goes through tryResume. When the gate is on,
 * tryResume scans the current output routes and refuses to play if a Bluetooth A2DP route reports
 * a car or hands-free class, or if that class cannot be read. Each decision sets lastNote, updates
 * the session state and the ongoing notification, and is written to LogBus. onStartCommand
 * dispatches the action strings sent by MainActivity.
 */
package com.mw.resumetest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;

public class PlayerService extends Service {
    private static final String CH = "test";
    /**
     * Null when the tone resource is missing or cannot be opened; the pause paths check for it,
     * while tryResume relies on its catch, which logs a play error.
     */
    private MediaPlayer mp;
    private MediaSession session;
    private AudioManager am;
    private AudioFocusRequest focusReq;
    private NotificationManager nm;
    /**
     * The text shown in the notification; every decision sets it before calling updateNotif.
     */
    private String lastNote = "idle";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists has no effect, so this is harmless on every
        // service recreation; low importance keeps the notification silent.
        nm.createNotificationChannel(new NotificationChannel(CH, "Test playback", NotificationManager.IMPORTANCE_LOW));

        // The tone is looked up by name; an absent resource gives id 0, and MediaPlayer.create
        // then returns null.
        int id = getResources().getIdentifier("tone", "raw", getPackageName());
        mp = MediaPlayer.create(this, id);
        if (mp != null) {
            mp.setLooping(true);
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer m) { }
            });
        }

        session = new MediaSession(this, "ResumeTest");
        session.setCallback(new MediaSession.Callback() {
            // Returning true consumes every key intent, so keys never reach onPlay or onPause
            // through the default dispatch. Only ACTION_DOWN is acted on, so one press acts once
            // and the matching ACTION_UP is dropped.
            @Override public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ke == null) { LogBus.log("media button: no key event"); return true; }
                if (ke.getAction() != KeyEvent.ACTION_DOWN) return true;
                handleKey(ke);
                return true;
            }
            @Override public void onPlay() { LogBus.log("onPlay callback"); tryResume("onPlay"); }
            @Override public void onPause() { LogBus.log("onPause callback"); doPause("onPause"); }
            @Override public void onStop() { LogBus.log("onStop callback"); doPause("onStop"); }
        });
        session.setFlags(0);
        session.setActive(true);
        // The session starts out as paused, with a notification; updateNotif's startForeground
        // call meets the startForegroundService deadline.
        updateState(PlaybackState.STATE_PAUSED);
        updateNotif();
        LogBus.log("service created, media session active (tone ready=" + (mp != null) + ")");
    }

    /**
     * Reports which package sent the current command, for the log only. getCurrentControllerInfo
     * is meaningful while a session callback is running, which is where handleKey calls this. Any
     * exception becomes an "err:" string rather than breaking key handling.
     */
    private String controllerPkg() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                MediaSessionManager.RemoteUserInfo u = session.getCurrentControllerInfo();
                return u == null ? "null" : u.getPackageName();
            }
        } catch (Throwable t) { return "err:" + t.getClass().getSimpleName(); }
        return "n/a(api<28)";
    }

    /** Result of scanning the current audio routes. */
    private static class RouteScan { boolean car; boolean ok; String text; }

    /** Gate signal, heuristic only:
     *  - car = true when a connected BT device calls itself AUDIO_VIDEO_CAR_AUDIO or
     *          AUDIO_VIDEO_HANDSFREE (often reported by cars, not always).
     *  - ok = false when we could not prove that signal (Bluetooth permission
     *          missing, class unreadable). Also treated as blocked. */
    private RouteScan scanRoutes() {
        // ok starts true and only A2DP routes can clear it or set car. With no A2DP route (for
        // example SPEAKER only), the result is car=false, ok=true, and tryResume allows play.
        RouteScan s = new RouteScan();
        s.ok = true;
        StringBuilder sb = new StringBuilder();
        try {
            AudioDeviceInfo[] devs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            sb.append("routes=[");
            for (AudioDeviceInfo d : devs) {
                sb.append(typeName(d.getType()));
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    String cls = btClassOf(d);
                    sb.append("(").append(cls).append(")");
                    // The "CAR" prefix matches both the CAR-AUDIO and CAR-HANDSFREE strings that
                    // btClassOf builds.
                    if (cls.startsWith("CAR")) s.car = true;
                    // Every failure string btClassOf can return clears ok, including "err:..."
                    // through the "err" prefix. A readable class of some other kind, such as
                    // "class0x...(name)", leaves ok true.
                    if (cls.startsWith("err") || cls.startsWith("addr-") || "no-bt-permission".equals(cls) || "noaddr".equals(cls)
                        || "noadapter".equals(cls) || "noclass".equals(cls)) s.ok = false;
                }
                sb.append(' ');
            }
            sb.append(']');
            s.text = sb.toString();
            if (!s.car && !sb.toString().contains("A2DP")) {
                // no bluetooth route seen; leave s.ok as is (not a failure by itself)
            }
        } catch (Throwable t) { s.ok = false; s.text = "routes-err:" + t.getClass().getSimpleName(); }
        return s;
    }

    /**
     * Returns a tag string rather than a value, and scanRoutes decides by its prefix, so renaming
     * any tag requires changing those checks too. It maps the route's Bluetooth address to a
     * BluetoothDevice through the default adapter and compares the device class with the car-audio
     * and hands-free constants.
     */
    private String btClassOf(AudioDeviceInfo d) {
        try {
            String addr;
            try { addr = d.getAddress(); } catch (Throwable t) { return "addr-" + t.getClass().getSimpleName(); }
            if (addr == null || addr.isEmpty()) return "noaddr";
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null) return "noadapter";
            BluetoothDevice bd = ad.getRemoteDevice(addr);
            BluetoothClass bc = bd.getBluetoothClass();
            if (bc == null) return "noclass";
            int dev = bc.getDeviceClass();
            String name = "?";
            // A failed name read keeps "?", so the class result is still returned.
            try { name = bd.getName(); } catch (Throwable t) {}
            if (dev == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) return "CAR-AUDIO(" + name + ",0x" + Integer.toHexString(dev) + ")";
            if (dev == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) return "CAR-HANDSFREE(" + name + ",0x" + Integer.toHexString(dev) + ")";
            // The class is printed in hex with no leading zeros.
            return "class0x" + Integer.toHexString(dev) + "(" + name + ")";
        } catch (SecurityException e) { return "no-bt-permission"; }
        catch (Throwable t) { return "err:" + t.getClass().getSimpleName(); }
    }

    /** Diagnostic: log the class of each paired Bluetooth device. */
    private void listBonded() {
        try {
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null) return;
            for (BluetoothDevice d : ad.getBondedDevices()) {
                BluetoothClass bc = d.getBluetoothClass();
                int dev = bc == null ? -1 : bc.getDeviceClass();
                String name = "?";
                try { name = d.getName(); } catch (Throwable t) {}
                LogBus.log("paired device: " + name + " class=0x" + (dev < 0 ? "?" : Integer.toHexString(dev)));
            }
        } catch (SecurityException e) {
            LogBus.log("paired devices: no BLUETOOTH_CONNECT permission");
        } catch (Throwable t) { LogBus.log("paired devices err: " + t.getClass().getSimpleName()); }
    }

    /**
     * Labels used only in log text. Types not listed print as "T" followed by the raw constant.
     */
    private String typeName(int t) {
        switch (t) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "SPEAKER";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "WIRED_HP";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "WIRED_HS";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "A2DP";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "SCO";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "BLE_HS";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER: return "BLE_SPK";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "EARPIECE";
            default: return "T" + t;
        }
    }

    /**
     * The routes scanned here are only logged with the key. tryResume scans again itself, so the
     * decision uses its own fresh scan.
     */
    private void handleKey(KeyEvent ke) {
        int code = ke.getKeyCode();
        RouteScan rs = scanRoutes();
        String ctrl = controllerPkg();
        LogBus.log("MEDIA BUTTON " + KeyEvent.keyCodeToString(code) + " (" + code + ") deviceId="
            + ke.getDeviceId() + " source=0x" + Integer.toHexString(ke.getSource())
            + " from=" + ctrl + " | " + rs.text);
        switch (code) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play/pause toggles: while the tone plays, it pauses.
                if (mp != null && mp.isPlaying()) doPause("key"); else tryResume("key " + KeyEvent.keyCodeToString(code));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // A Play key only plays, through the gate; it never pauses.
                tryResume("key " + KeyEvent.keyCodeToString(code));
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                doPause("key");
                break;
            default:
                LogBus.log("unhandled key, ignored");
        }
    }

    /**
     * Checks the car class before unreadable routes, so a car route found next to an unreadable
     * one is logged with the car reason. A blocked request leaves the player and the session state
     * unchanged and changes only the note. With the gate off, both checks are skipped.
     */
    private void tryResume(String reason) {
        RouteScan rs = scanRoutes();
        if (LogBus.gateEnabled) {
            if (rs.car) {
                lastNote = "BLOCKED outside Play: a device calling itself car audio or hands-free is connected (heuristic, may be wrong)";
                LogBus.log("DECISION: BLOCKED (" + reason + ") - car-class route present | " + rs.text);
                updateNotif();
                return;
            }
            if (!rs.ok) {
                lastNote = "BLOCKED outside Play: could not confirm what is connected (permission or error) - reason is in the app log";
                LogBus.log("DECISION: BLOCKED (" + reason + ") - devices unknown, fail-closed | " + rs.text);
                updateNotif();
                return;
            }
        }
        // On denial or a play error, state and notification stay as they were.
        if (!requestFocus()) { LogBus.log("DECISION: audio focus denied"); return; }
        try { mp.start(); lastNote = "playing"; LogBus.log("DECISION: RESUMED (" + reason + ")"
            + (LogBus.gateEnabled ? " - routes confirmed, no car/handsfree-class" : " - gate OFF") + " | " + rs.text); }
        catch (Throwable t) { LogBus.log("play error: " + t); return; }
        // The state and the notification are updated only after start succeeds, because the catch
        // returns first.
        updateState(PlaybackState.STATE_PLAYING);
        updateNotif();
    }

    private void doPause(String reason) {
        // Pause is called only while playing, but the state is set to paused every time, even when
        // already paused or when mp is null.
        try { if (mp != null && mp.isPlaying()) mp.pause(); } catch (Throwable t) {}
        lastNote = "paused";
        LogBus.log("paused (" + reason + ")");
        updateState(PlaybackState.STATE_PAUSED);
        updateNotif();
    }

    /**
     * One focus request is built on first use and reused. It sets no focus-change listener, so
     * losing focus to another app is not seen here.
     */
    private boolean requestFocus() {
        if (focusReq == null) {
            focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .build();
        }
        return am.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Advertises play, pause and play/pause so controllers show those buttons. The position comes
     * from the player (0 without one), at speed 1.
     */
    private void updateState(int state) {
        PlaybackState.Builder b = new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE);
        long pos = mp == null ? 0 : mp.getCurrentPosition();
        session.setPlaybackState(b.setState(state, pos, 1f).build());
        // The duration is a fixed 360000 ms (6 minutes) in metadata, whatever the tone's real
        // length.
        session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Resume test tone")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "experiment app")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 360000)
            .build());
    }

    /**
     * Always uses notification id 1, so each call replaces the previous notification; the
     * media-playback foreground type is passed only on API 29+, where that overload exists.
     */
    private void updateNotif() {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nb = new Notification.Builder(this, CH);
        nb.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Resume Test")
            .setContentText(lastNote)
            .setContentIntent(pi)
            .setOngoing(true);
        Notification n = nb.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1, n);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service; it is treated as
        // "boot". Any unknown action, "boot" included, also falls into the final branch.
        String action = intent == null ? "boot" : intent.getAction();
        if ("play".equals(action)) tryResume("in-app Start");
        else if ("pause".equals(action)) doPause("in-app Pause");
        else if ("shutdown".equals(action)) shutdown();
        else {
            LogBus.log("service alive; gate=" + (LogBus.gateEnabled ? "ON" : "OFF"));
            listBonded();
        }
        return START_STICKY;
    }

    /**
     * Order: pause, deactivate and release the session so outside controls stop reaching it,
     * remove the notification, then stop the service, which leads to onDestroy.
     */
    private void shutdown() {
        LogBus.log("shutdown: releasing media session, controls released");
        try { if (mp != null && mp.isPlaying()) mp.pause(); } catch (Throwable t) {}
        try { session.setActive(false); session.release(); } catch (Throwable t) {}
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Each release is in its own try, so a failure in one (for example, the session was
        // already released by shutdown) skips neither the other nor super.onDestroy.
        try { session.release(); } catch (Throwable t) {}
        try { if (mp != null) mp.release(); } catch (Throwable t) {}
        super.onDestroy();
    }
}
