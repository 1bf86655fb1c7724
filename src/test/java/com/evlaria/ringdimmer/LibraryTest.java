/*
 * Covers the shared library pieces the app uses: the one-time volume boost on application start,
 * the SeekBarPreference dialog, ToggleView touch handling and drawing, and remote posting in Log.
 * The preference and toggle tests work through real views, clicks and touch events; the log test
 * runs a local HTTP server and reads what arrives from a queue.
 */
package com.evlaria.ringdimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlaria.android.Log;
import com.evlaria.android.util.SettingUtils;
import com.evlaria.android.widget.SeekBarPreference;
import com.evlaria.android.widget.ToggleView;
import com.evlaria.ringdimmer.app.RingDimmerActivity;
import com.evlaria.ringdimmer.lib.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void applicationStartAddsTheVolumeBoostOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Values after the application has started once under Robolectric.
        assertEquals(3, SettingUtils.get(app, "VOLUME_BOOST", 0));
        assertEquals(13, SettingUtils.get(app, "VERSION_CODE", 0));

        // With VERSION_CODE at 12 and a boost of 2, two onCreate calls leave the boost at 5: 3 is
        // added once, where adding it twice would give 8.
        SettingUtils.save(app, "VERSION_CODE", 12);
        SettingUtils.save(app, "VOLUME_BOOST", 2);
        app.onCreate();
        app.onCreate();
        assertEquals(5, SettingUtils.get(app, "VOLUME_BOOST", 0));
    }

    private static AlertDialog open(RingDimmerActivity activity, SeekBarPreference preference) {
        // Clicks the preference's list row, using its order as the row position, so the preference
        // opens its dialog.
        activity.getListView().performItemClick(null, preference.getOrder(), 0);
        return (AlertDialog) preference.getDialog();
    }

    @Test
    public void seekBarPreferenceDialogPersistsOnOkOnly() {
        RingDimmerActivity activity = Robolectric.buildActivity(RingDimmerActivity.class).setup().get();
        SeekBarPreference accuracy = (SeekBarPreference) activity.findPreference("ACCURACY");
        AlertDialog dialog = open(activity, accuracy);
        // No dialog message is set yet, so the message view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.textview).getVisibility());
        assertEquals(activity.getString(R.string.seekbar_battery), ((TextView) dialog.findViewById(R.id.left_textview)).getText().toString());
        assertEquals(activity.getString(R.string.seekbar_accuracy), ((TextView) dialog.findViewById(R.id.right_textview)).getText().toString());
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar);
        assertEquals(100, seekBar.getMax());
        // Defaults before any save: a range up to 100, starting at 50.
        assertEquals(50, seekBar.getProgress());
        seekBar.setProgress(80);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK stores the slider's 80 under ACCURACY.
        assertEquals(80, SettingUtils.get(activity, "ACCURACY", 0));

        accuracy.setDialogMessage("How often");
        dialog = open(activity, accuracy);
        assertEquals("How often", ((TextView) dialog.findViewById(R.id.textview)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(20);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel drops the 20: both the stored value and the preference keep 80.
        assertEquals(80, SettingUtils.get(activity, "ACCURACY", 0));
        assertEquals(80, accuracy.getProgress());
    }

    private static void touch(View view, int action, float x) {
        // Down time 0, the current event time, the given x, y 2 and no meta state.
        view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 2, 0));
    }

    @Test
    public void toggleViewTapsToggleAndDragsDecideByHalf() throws InterruptedException {
        // The README's layout example.
        ToggleView toggle = new ToggleView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.backgroundDrawable, "@drawable/ic_appwidget_settings_enabled_on_holo")
                .addAttribute(R.attr.maskDrawable, "@drawable/appwidget_settings_ind_off_c_holo")
                .addAttribute(R.attr.foregroundDrawable, "@drawable/appwidget_settings_ind_off_r_holo")
                .addAttribute(R.attr.buttonDrawable, "@drawable/appwidget_settings_ind_on_c_holo")
                .build());
        // UNSPECIFIED lets the view take the size its drawables ask for; the test expects 24 px
        // wide.
        int any = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        toggle.measure(any, any);
        toggle.layout(0, 0, toggle.getMeasuredWidth(), toggle.getMeasuredHeight());
        int width = toggle.getWidth();
        assertEquals(24, width);
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, toggle.getHeight(), Bitmap.Config.ARGB_8888));

        // A tap at x 8 lands in the left half of the 24 px view and flips the state from off to
        // on.
        touch(toggle, MotionEvent.ACTION_DOWN, 8);
        touch(toggle, MotionEvent.ACTION_UP, 8);
        assertTrue(toggle.isChecked());
        toggle.draw(canvas);
        // The button slides over for 150 ms; drawing after that puts it at the end.
        Thread.sleep(200);
        toggle.draw(canvas);

        // A drag let go in the half it started in keeps the state, where a tap would flip it.
        touch(toggle, MotionEvent.ACTION_DOWN, width - 8);
        // Starts at 16 and ends at 23, both in the right half of 24, so the state stays on.
        touch(toggle, MotionEvent.ACTION_MOVE, width - 1);
        touch(toggle, MotionEvent.ACTION_UP, width - 1);
        assertTrue(toggle.isChecked());
        touch(toggle, MotionEvent.ACTION_DOWN, width - 8);
        // Starts at 16 and ends at 2 in the left half, so the state turns off.
        touch(toggle, MotionEvent.ACTION_MOVE, 2);
        touch(toggle, MotionEvent.ACTION_UP, 2);
        assertFalse(toggle.isChecked());
        toggle.draw(canvas);

        toggle.setEnabled(false);
        // A disabled view ignores the tap: the state stays off.
        touch(toggle, MotionEvent.ACTION_DOWN, 8);
        touch(toggle, MotionEvent.ACTION_UP, 8);
        assertFalse(toggle.isChecked());

        // A scroll parent that takes a drag over leaves the next tap a tap.
        toggle.setEnabled(true);
        touch(toggle, MotionEvent.ACTION_DOWN, 8);
        touch(toggle, MotionEvent.ACTION_MOVE, 14);
        // Cancel ends the drag at 14 without changing the state, so the next down and up at 8 are
        // a plain tap that turns it on.
        touch(toggle, MotionEvent.ACTION_CANCEL, 14);
        touch(toggle, MotionEvent.ACTION_DOWN, 8);
        touch(toggle, MotionEvent.ACTION_UP, 8);
        assertTrue(toggle.isChecked());

        // Made in code, it has no drawables and lays out, draws and toggles empty.
        ToggleView plain = new ToggleView(RuntimeEnvironment.getApplication());
        plain.measure(any, any);
        plain.layout(0, 0, plain.getMeasuredWidth(), plain.getMeasuredHeight());
        plain.draw(canvas);
        touch(plain, MotionEvent.ACTION_DOWN, 0);
        touch(plain, MotionEvent.ACTION_UP, 0);
        assertTrue(plain.isChecked());
    }

    @Test
    public void remoteLogPostsOnlyWhileOn() throws Exception {
        final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
        // Port 0 makes the server bind a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // Records the method and the fully decoded body, so message=first+line reads back as
            // message=first line.
            posts.add(exchange.getRequestMethod() + " " + URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            // Status 200 with a length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
            Log.configureRemote(RuntimeEnvironment.getApplication(), url, "Test", true);
            Log.i("first line");
            // poll waits up to 10 s and returns null if nothing arrived, which fails the
            // comparison.
            assertEquals("POST level=INFO&tag=Test&message=first line", posts.poll(10, TimeUnit.SECONDS));

            Log.configureRemote(RuntimeEnvironment.getApplication(), url, "Test", false);
            Log.i("not sent");
            Log.configureRemote(RuntimeEnvironment.getApplication(), url, "Test", true);
            Log.e("failed", new IllegalStateException("boom"));
            // The line logged while off was never queued, so the next post to arrive is the error
            // one.
            String post = posts.poll(10, TimeUnit.SECONDS);
            // e appends a newline and the stack trace text, whose first line is the exception's
            // class name and message.
            assertTrue(post, post.startsWith("POST level=ERROR&tag=Test&message=failed\njava.lang.IllegalStateException: boom"));
        } finally {
            // Turns remote logging back off, since Log's settings are static and would outlive
            // this test.
            Log.configureRemote(RuntimeEnvironment.getApplication(), null, "RingDimmer", false);
            server.stop(0);
        }
    }
}
