package com.mw.resumetest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part under Robolectric for the start and the tests: opens MainActivity as the
 * launcher does, hands each service intent to one PlayerService, decodes the tone, connects audio
 * routes and reaches the session callback as a car or headset would.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    private ServiceController<PlayerService> service;
    private int startId;

    /** Opens the app from the launcher on a fresh process: LogBus starts empty with the gate ON. */
    Phone() {
        ((StringBuilder) ReflectionHelpers.getStaticField(LogBus.class, "buf")).setLength(0);
        LogBus.gateEnabled = true;
        // The phone's decoder knows the tone that the service loads by name, if it is packaged.
        int tone = app.getResources().getIdentifier("tone", "raw", app.getPackageName());
        if (tone != 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + tone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        deliver();
    }

    /** Starts each recorded service intent on one PlayerService, destroying it once it stops itself. */
    void deliver() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(PlayerService.class).create();
            service.get().onStartCommand(i, 0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(String label) {
        for (View v : views()) {
            if (v instanceof Button && label.equals(((Button) v).getText().toString())) { v.performClick(); deliver(); return; }
        }
        throw new AssertionError("no button " + label);
    }

    /** The screen's texts, top to bottom: title, notes, button labels, then the log area. */
    String screen() {
        StringBuilder sb = new StringBuilder();
        for (View v : views()) {
            if (v instanceof ScrollView) v = ((ScrollView) v).getChildAt(0);
            sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    private List<View> views() {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<View> list = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) list.add(root.getChildAt(i));
        return list;
    }

    PlayerService service() { return service.get(); }

    /** The sticky restart: Android starts the service again with a null intent. */
    void restart() { service.get().onStartCommand(null, 0, ++startId); deliver(); }

    /** The callback that PlayerService registered on its session, as Android's session holds it. */
    MediaSession.Callback callback() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mCallback"), "mCallback");
    }

    MediaSession session() { return ReflectionHelpers.getField(service.get(), "session"); }

    int state() { return ((PlaybackState) ReflectionHelpers.getField(session(), "mPlaybackState")).getState(); }

    boolean playing() { return ((MediaPlayer) ReflectionHelpers.getField(service.get(), "mp")).isPlaying(); }

    String notice() {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Connects one A2DP route to a Bluetooth device of that class. */
    BluetoothDevice connectA2dp(int btClass) {
        AudioDeviceInfo route = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(route, "mPort"), "mAddress", "00:11:22:33:44:55");
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Collections.singletonList(route));
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(d).setBluetoothClass(new BluetoothClass(btClass));
        return d;
    }

    /** Sends a media key's down event to the session, as a car, headset or lock screen does. */
    void key(int code) {
        callback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        deliver();
    }
}
