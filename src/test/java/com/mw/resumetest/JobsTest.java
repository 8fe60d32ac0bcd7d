/*
 * Robolectric tests that drive the app through Phone as a user, car or headset would, then check
 * the screen text, the shared LogBus log, the service's MediaPlayer, the session's playback state
 * and the foreground notification. Each test builds its own Phone, which empties LogBus's static
 * buffer and sets the gate ON, so LogBus.all() holds only what that test caused. Phone.tap and
 * Phone.key call deliver, so every service intent sent by a click or key has run before the next
 * assertion. Routes are faked per test through connectA2dp, which replaces the output device list
 * each time.
 */
package com.mw.resumetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** One test for each job in the app, each started where its user starts it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The gate button's label while the gate is on; tapping this label flips the gate, after which
     * the button reads the OFF text, so it only finds the button once per test.
     */
    private static final String GATE_ON = "Car gate: ON (tap to turn off)";

    @Test
    public void openingTheAppShowsTheScreenAndBootsTheService() {
        Phone p = new Phone();
        String screen = p.screen();
        // screen() joins every child's text with newlines, log area last, so these substring
        // checks cover button labels and the service's startup log lines alike.
        for (String s : new String[] {"Resume Test (experiment)", "Test app - not the shiur player", "HEURISTIC experiment",
                "Permissions it asks for", "Start tone", "Pause", GATE_ON, "Stop app and release controls", "Copy log", "Clear log",
                "service created, media session active (tone ready=true)", "service alive; gate=ON", "app opened; gate is ON"}) {
            assertTrue(s, screen.contains(s));
        }
        // Both permissions must arrive in one request and in this order, since the lists are
        // compared element by element.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
            Arrays.asList(shadowOf(p.activity).getLastRequestedPermission().requestedPermissions));
        // With nothing played yet, the session already reports PAUSED and is active.
        assertEquals(PlaybackState.STATE_PAUSED, p.state());
        assertTrue(p.session().isActive());
        assertEquals("Resume Test / idle", p.notice());
    }

    @Test
    public void startTonePlaysThroughTheGate() {
        Phone p = new Phone();
        p.tap("Start tone");
        assertTrue(p.screen().contains("DECISION: RESUMED (in-app Start) - routes confirmed, no car/handsfree-class | routes=[]"));
        // Phone registers the tone with a 1000 ms length when it is packaged, so three idle
        // seconds run well past it; the player must still report playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(p.playing());
        assertEquals(PlaybackState.STATE_PLAYING, p.state());
        assertEquals("Resume Test / playing", p.notice());
    }

    @Test
    public void pauseStopsTheTone() {
        Phone p = new Phone();
        p.tap("Start tone");
        p.tap("Pause");
        assertTrue(p.screen().contains("paused (in-app Pause)"));
        assertFalse(p.playing());
        assertEquals(PlaybackState.STATE_PAUSED, p.state());
        assertEquals("Resume Test / paused", p.notice());
    }

    @Test
    public void gateToggleFlipsTheLabelAndTheNextPlay() {
        Phone p = new Phone();
        // A car-class route is connected first so that the gate OFF decision below is seen to
        // override it.
        p.connectA2dp(BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
        p.tap(GATE_ON);
        assertTrue(p.screen().contains("Car gate: OFF (tap to turn on)"));
        assertTrue(p.screen().contains("gate toggled -> OFF (everything resumes)"));
        p.tap("Start tone");
        // Only the route list's prefix is checked; the device's details after "CAR-AUDIO(" are not
        // pinned.
        assertTrue(p.screen().contains("DECISION: RESUMED (in-app Start) - gate OFF | routes=[A2DP(CAR-AUDIO("));
        assertTrue(p.playing());
    }

    @Test
    public void carAudioRouteBlocksPlay() {
        Phone p = new Phone();
        p.connectA2dp(BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
        p.tap("Start tone");
        // Gate ON plus a car-class route means the play is refused: the state stays PAUSED and the
        // notification text carries the reason.
        assertTrue(p.screen().contains("DECISION: BLOCKED (in-app Start) - car-class route present | routes=[A2DP(CAR-AUDIO("));
        assertFalse(p.playing());
        assertEquals(PlaybackState.STATE_PAUSED, p.state());
        assertTrue(p.notice().contains("BLOCKED outside Play: a device calling itself car audio or hands-free is connected"));
    }

    @Test
    public void mediaButtonsFromOutsideAreLoggedAndObeyed() {
        Phone p = new Phone();
        p.tap("Start tone");
        // key sends only an ACTION_DOWN event; the log shows the key name and its numeric code,
        // 126 for MEDIA_PLAY.
        p.key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(p.playing());
        assertTrue(LogBus.all().contains("MEDIA BUTTON " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_MEDIA_PLAY) + " (126)"));
        assertTrue(LogBus.all().contains("DECISION: RESUMED (key " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_MEDIA_PLAY) + ")"));
        // Traced sequence: playing, HEADSETHOOK toggles to paused, PLAY_PAUSE toggles back to
        // playing, MEDIA_PAUSE pauses and logs "paused (key)".
        p.key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(p.playing());
        p.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(p.playing());
        p.key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(p.playing());
        assertTrue(LogBus.all().endsWith("paused (key)\n"));
        assertEquals(PlaybackState.STATE_PAUSED, p.state());
    }

    @Test
    public void transportControlsFromOutsidePlayAndPause() {
        Phone p = new Phone();
        // callback() reads the session's stored callback by reflection, so these calls skip the
        // media button path yet still go through the gate decision, logged as "(onPlay)".
        p.callback().onPlay();
        assertTrue(p.playing());
        assertTrue(LogBus.all().contains("onPlay callback"));
        assertTrue(LogBus.all().contains("DECISION: RESUMED (onPlay)"));
        p.callback().onPause();
        assertFalse(p.playing());
        p.callback().onPlay();
        // onStop pauses like onPause; the service is still there, since playing() reads it
        // afterwards.
        p.callback().onStop();
        assertFalse(p.playing());
        assertTrue(LogBus.all().endsWith("paused (onStop)\n"));
    }

    @Test
    public void pairedDevicesAreLoggedOnBootAndStickyRestart() {
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        // One bonded device has a car audio class and one has none; the log prints the class in
        // hex, 0x420 here, and "0x?" when no class is set.
        BluetoothDevice car = ad.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(car).setName("MyCar");
        shadowOf(car).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO));
        BluetoothDevice bare = ad.getRemoteDevice("00:00:00:00:00:02");
        shadowOf(bare).setName("Bare");
        shadowOf(ad).setBondedDevices(new HashSet<>(Arrays.asList(car, bare)));
        Phone p = new Phone();
        assertTrue(LogBus.all().contains("paired device: MyCar class=0x420"));
        assertTrue(LogBus.all().contains("paired device: Bare class=0x?"));
        // Restart passes a null intent, as a sticky restart does; the paired listing is run again
        // and now logs the missing permission as its last line.
        shadowOf(car).setShouldThrowSecurityExceptions(true);
        p.restart();
        assertTrue(LogBus.all().contains("service alive; gate=ON\n"));
        assertTrue(LogBus.all().endsWith("paired devices: no BLUETOOTH_CONNECT permission\n"));
    }

    @Test
    public void stopReleasesTheControlsAndTheService() {
        Phone p = new Phone();
        p.tap("Start tone");
        // Both are captured before Stop, because deliver destroys the service once it stops itself
        // and nulls Phone's reference, so p.service() and p.session() would fail afterwards.
        PlayerService s = p.service();
        android.media.session.MediaSession session = p.session();
        p.tap("Stop app and release controls");
        assertTrue(LogBus.all().contains("shutdown: releasing media session, controls released"));
        assertFalse(session.isActive());
        assertTrue(shadowOf(s).getNotificationShouldRemoved());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals("Stopped. Media controls released.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyLogPutsTheWholeLogOnTheClipboard() {
        Phone p = new Phone();
        p.tap("Copy log");
        // The clip's first item must equal the whole log text exactly.
        ClipboardManager cm = (ClipboardManager) p.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LogBus.all(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(LogBus.all().contains("service alive; gate=ON"));
        assertEquals("Log copied - paste it in the chat.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearLogEmptiesTheLogArea() {
        Phone p = new Phone();
        p.tap("Clear log");
        // After clearing, the log area is the last view, right after the "Clear log" button, and
        // holds a single timestamped line.
        assertTrue(p.screen().endsWith("Clear log\n" + LogBus.all() + "\n"));
        assertTrue(LogBus.all().matches("[0-9:.]+  log cleared\n"));
    }

    @Test
    public void gateBlocksHandsFreeAndUnreadableRoutesAndDeniedFocusChangesNothing() {
        Phone p = new Phone();
        // A hands-free device class is treated as car-class too and is labelled CAR-HANDSFREE.
        p.connectA2dp(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        p.tap("Start tone");
        assertTrue(LogBus.all().contains("DECISION: BLOCKED (in-app Start) - car-class route present | routes=[A2DP(CAR-HANDSFREE("));

        p.connectA2dp(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        // Headphones pass the gate, so the denied focus request is what stops play; the
        // notification must stay as it was.
        shadowOf((AudioManager) p.app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        String notice = p.notice();
        p.tap("Start tone");
        assertTrue(LogBus.all().endsWith("DECISION: audio focus denied\n"));
        assertFalse(p.playing());
        assertEquals(PlaybackState.STATE_PAUSED, p.state());
        assertEquals(notice, p.notice());

        // connectA2dp returns the route's device; making it throw SecurityException hides its
        // class, so the route shows "no-bt-permission" and the gate fails closed.
        shadowOf(p.connectA2dp(BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)).setShouldThrowSecurityExceptions(true);
        p.tap("Start tone");
        assertTrue(LogBus.all().endsWith("DECISION: BLOCKED (in-app Start) - devices unknown, fail-closed | routes=[A2DP(no-bt-permission) ]\n"));
        assertTrue(p.notice().contains("BLOCKED outside Play: could not confirm what is connected"));
        assertFalse(p.playing());
    }

    /** A Bluetooth route whose address cannot be read. */
    @Implements(AudioDeviceInfo.class)
    public static class UnreadableAddress {
        /**
         * Under this shadow every AudioDeviceInfo address read throws, which the service reports
         * as "addr-IllegalStateException".
         */
        @Implementation protected String getAddress() { throw new IllegalStateException(); }
    }

    @Test
    @Config(shadows = UnreadableAddress.class)
    public void gateBlocksARouteWhoseAddressCannotBeRead() {
        Phone p = new Phone();
        p.connectA2dp(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        p.tap("Start tone");
        // An unreadable address also makes the route list unknown, so play is blocked rather than
        // allowed.
        assertTrue(LogBus.all().endsWith("DECISION: BLOCKED (in-app Start) - devices unknown, fail-closed | routes=[A2DP(addr-IllegalStateException) ]\n"));
        assertFalse(p.playing());
    }

    @Test
    public void keyUpAMissingKeyEventAndUnhandledKeysChangeNothing() {
        Phone p = new Phone();
        // An intent with no key event logs one line; the ACTION_UP event below must add nothing,
        // so the log still ends with that line.
        p.callback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON));
        assertTrue(LogBus.all().endsWith("media button: no key event\n"));
        p.callback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(LogBus.all().endsWith("media button: no key event\n"));
        // MEDIA_NEXT has no handler: it is logged as ignored and playback stays paused.
        p.key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(LogBus.all().endsWith("unhandled key, ignored\n"));
        assertFalse(p.playing());
        assertEquals(PlaybackState.STATE_PAUSED, p.state());
    }
}
