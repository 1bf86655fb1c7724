/*
 * Sends each line to android.util.Log under the current tag and, while remote logging is on,
 * queues an HTTP form POST of it. configureRemote sets three volatile statics that every later
 * call reads, so it may be called from any thread and applies to lines logged after it. i, w and e
 * log locally first, then hand the level and text to post. post checks the flag on the caller's
 * thread and queues the network work on one shared worker, so posts go out one at a time in the
 * order they were logged.
 */
package com.evlaria.android;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Logs through android.util.Log under one tag. While remote logging is on, each line is also
 * POSTed (level, tag, message) to a URL on a background thread; a post that fails is dropped.
 */
public final class Log {

    /**
     * One daemon worker: queued posts run strictly in order, and the thread does not keep the
     * process alive.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RemoteLog");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static volatile String sTag = "Log";
    private static volatile String sUrl;
    private static volatile boolean sRemote;

    private Log() {
    }

    public static void configureRemote(Context context, String url, String tag, boolean remote) {
        sUrl = url;
        sTag = tag;
        sRemote = remote;
    }

    public static void i(String message) {
        android.util.Log.i(sTag, message);
        post("INFO", message);
    }

    public static void w(String message, Throwable throwable) {
        android.util.Log.w(sTag, message, throwable);
        post("WARN", message + "\n" + android.util.Log.getStackTraceString(throwable));
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(sTag, message, throwable);
        post("ERROR", message + "\n" + android.util.Log.getStackTraceString(throwable));
    }

    private static void post(final String level, final String message) {
        if (!sRemote) {
            return;
        }
        // Read once here, so a post uses the url and tag in force when the line was logged, even
        // if configureRemote changes them before the worker runs.
        final String url = sUrl;
        final String tag = sTag;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each value is URL-encoded so characters like & and = stay inside their own
                    // field; a space becomes +, so "first line" is sent as message=first+line.
                    byte[] body = ("level=" + URLEncoder.encode(level, "UTF-8")
                            + "&tag=" + URLEncoder.encode(tag, "UTF-8")
                            + "&message=" + URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    // Asking for the response code makes the request complete before the
                    // connection is dropped; a null url or any I/O error throws instead and is
                    // dropped by the catch.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    // Dropped: logging must never disturb the app.
                }
            }
        });
    }
}
