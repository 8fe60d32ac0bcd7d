/*
 * Keeps a timestamped, in-memory text log and pushes the whole text to one registered listener on
 * the main thread after each new line. Writing, reading and clearing are synchronized, so the
 * shared formatter and buffer are used by one thread at a time. gateEnabled is a separate flag:
 * the UI sets it and the service reads it.
 */
package com.mw.resumetest;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Shared in-memory log, newest at bottom. */
public class LogBus {
    private static final StringBuilder buf = new StringBuilder();
    private static final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    /** Gate ON = block outside resume from car-class / unknown audio routes.
     *  Toggled from the UI. */
    public static volatile boolean gateEnabled = true;

    /**
     * Sends the listener a snapshot of the whole buffer rather than just the new line, so the
     * listener can replace its text outright. The snapshot is taken inside the lock, so it always
     * ends with this line.
     */
    public synchronized static void log(String s) {
        String line = fmt.format(new Date()) + "  " + s;
        buf.append(line).append('\n');
        String snapshot = buf.toString();
        // The listener is read once into a final local so the posted Runnable can capture it. That
        // listener is the one notified even if setListener changes before the post runs.
        final Listener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { l.onNewLine(snapshot); } });
        }
    }

    public synchronized static String all() { return buf.toString(); }

    /**
     * log() takes the same monitor again, which Java allows, so the buffer ends up holding only
     * the "log cleared" line and the listener is sent that.
     */
    public synchronized static void clear() { buf.setLength(0); log("log cleared"); }

    public interface Listener { void onNewLine(String all); }

    private static Listener listener;
    public static void setListener(Listener l) { listener = l; }
}
