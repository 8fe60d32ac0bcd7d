/*
 * Builds a one-screen UI in code: explanatory text, buttons that send action strings to
 * PlayerService as foreground-service intents, a gate toggle that flips LogBus.gateEnabled
 * directly, and a scrolling view that mirrors the LogBus text. onCreate requests runtime
 * permissions and sends "boot" to start the service. It then registers this activity as the LogBus
 * listener and shows the history already logged. onDestroy unregisters it, so LogBus never holds a
 * finished activity as its listener.
 */
package com.mw.resumetest;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity implements LogBus.Listener {
    private TextView logView;

    /**
     * Builds a full-width button with plain-case text; setMargins takes pixels, so the 8 is raw
     * pixels, not dp.
     */
    private Button btn(String t) {
        Button b = new Button(this);
        b.setText(t);
        b.setTextSize(18);
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 8, 0, 8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Same layout pattern as btn, for a wrapped text paragraph with a given size in sp and colour.
     */
    private TextView para(String s, float size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 6, 0, 6);
        t.setLayoutParams(lp);
        return t;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels; at a density of 2.75 that is (int)(16 * 2.75) = 44 px of
        // padding on each side.
        int dp = (int)(16 * getResources().getDisplayMetrics().density);
        root.setPadding(dp, dp, dp, dp);
        root.setBackgroundColor(Color.rgb(17, 17, 17));

        root.addView(para("Resume Test (experiment)", 22, Color.WHITE));
        root.addView(para(
            "Test app - not the shiur player. It plays a tone and shows media controls on the lock screen, so we can see what happens when the car, lock screen, or AirPods send Play.", 14, Color.LTGRAY));
        root.addView(para(
            "The car gate below is a HEURISTIC experiment: it blocks an outside Play when a connected Bluetooth device calls itself \"car audio\" or \"hands-free\" (many cars report hands-free) OR when the app cannot confirm what is connected. When the gate blocks, tapping Start here is blocked too - the log below and the media notification show the reason. Cars may not report that class, and the app cannot tell which device sent the command - so it may block too much or too little. The log below records what actually happened.", 14, Color.rgb(224,160,90)));
        root.addView(para(
            "Permissions it asks for: Bluetooth (to read connected device types) and notifications (required for background playback). No internet, no location, no storage. Nothing leaves this phone.", 14, Color.LTGRAY));

        Button start = btn("Start tone");
        start.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { svc("play"); } });
        root.addView(start);

        Button pause = btn("Pause");
        pause.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { svc("pause"); } });
        root.addView(pause);

        // The label is taken from the static flag, which outlives this activity while the process
        // lives, so a recreated screen shows the current gate state.
        final Button gate = btn(LogBus.gateEnabled ? "Car gate: ON (tap to turn off)" : "Car gate: OFF (tap to turn on)");
        gate.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The flag is flipped here and nowhere is the service told; the service's next
            // tryResume reads the new value when it checks the gate.
            LogBus.gateEnabled = !LogBus.gateEnabled;
            gate.setText(LogBus.gateEnabled ? "Car gate: ON (tap to turn off)" : "Car gate: OFF (tap to turn on)");
            LogBus.log("gate toggled -> " + (LogBus.gateEnabled ? "ON (car/hands-free plays blocked)" : "OFF (everything resumes)"));
        }});
        root.addView(gate);

        Button shutdown = btn("Stop app and release controls");
        shutdown.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The toast is shown straight after the intent is sent, not after the service has
            // actually stopped.
            svc("shutdown");
            Toast.makeText(MainActivity.this, "Stopped. Media controls released.", Toast.LENGTH_SHORT).show();
        }});
        root.addView(shutdown);

        Button copy = btn("Copy log");
        copy.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the full log text as it stands at the moment of the tap.
            cm.setPrimaryClip(ClipData.newPlainText("resume-test-log", LogBus.all()));
            Toast.makeText(MainActivity.this, "Log copied - paste it in the chat.", Toast.LENGTH_SHORT).show();
        }});
        root.addView(copy);

        Button clear = btn("Clear log");
        // Clearing leaves a single "log cleared" line, which reaches logView through the listener.
        clear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { LogBus.clear(); } });
        root.addView(clear);

        ScrollView sv = new ScrollView(this);
        logView = new TextView(this);
        logView.setTextSize(11);
        logView.setTextColor(Color.LTGRAY);
        logView.setTextIsSelectable(true);
        sv.addView(logView);
        // A height of 0 with weight 1 makes the scroll view fill whatever height is left after the
        // text and buttons.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        slp.setMargins(0, 16, 0, 0);
        root.addView(sv, slp);

        setContentView(root);

        // Ask for Bluetooth (Android 12+) and notification (Android 13+) permissions.
        ArrayList<String> perms = new ArrayList<String>();
        // BLUETOOTH_CONNECT exists only from API 31, so it is checked only there. Without it, the
        // service's Bluetooth class lookup reads "no-bt-permission" and the gate treats the routes
        // as unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            perms.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            perms.add(android.Manifest.permission.POST_NOTIFICATIONS);
        // One dialog is shown only when at least one permission is missing; the result is not read
        // here, and the service sees a Bluetooth denial on its next route scan.
        if (!perms.isEmpty()) requestPermissions(perms.toArray(new String[0]), 7);

        // "boot" matches none of the service's named actions, so it lands in the default branch:
        // the service is created (session active, notification posted), then logs that it is alive
        // and lists the paired devices.
        svc("boot");
        // The listener is registered before the history is pulled, and the "app opened" line is
        // logged after both, so that line reaches the view through a posted snapshot.
        LogBus.setListener(this);
        onNewLine(LogBus.all());
        LogBus.log("app opened; gate is " + (LogBus.gateEnabled ? "ON" : "OFF"));
    }

    private void svc(String action) {
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(action);
        // startForegroundService requires the service to call startForeground soon after starting;
        // PlayerService does so through updateNotif in onCreate and again on every state change.
        startForegroundService(i);
    }

    /**
     * LogBus posts through the main looper, so setText always runs on the UI thread.
     */
    @Override public void onNewLine(String all) { if (logView != null) logView.setText(all); }

    /**
     * Cleared before the activity goes away so later log lines are not posted to it; snapshots
     * already queued still arrive and set text on the old view.
     */
    @Override protected void onDestroy() { LogBus.setListener(null); super.onDestroy(); }
}
