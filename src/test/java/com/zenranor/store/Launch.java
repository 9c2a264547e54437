/*
 * Runs the store, or with launch.screen=licence the SDK's licence screen, as a live session inside
 * Robolectric. A loop sleeps 50 ms, advances the main looper by the real time passed, and switches
 * to any activity of this package that was started. It types the next queued code once a field is
 * on screen, and records the screen whenever its class, finishing state or texts change. All
 * properties are read once at the start. launch.seconds limits the run and is 30 unless set.
 */
package com.zenranor.store;

import static com.zenranor.store.GateActivityTest.find;
import static com.zenranor.store.GateActivityTest.start;
import static com.zenranor.store.GateActivityTest.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenranor.sdk.LicenceActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's launcher, not a test (mvn test skips it; the README runs it): starts the app the way
 * Android does, runs the main looper in step with real time, types the launch.codes into the
 * 6-digit field, follows the activities the app starts, and prints each screen's texts and saves
 * it as target/screen-N.png whenever it changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private int shots;

    @Test
    public void run() throws Exception {
        boolean tv = Boolean.parseBoolean(System.getProperty("launch.tv", "true"));
        // launch.tv is true unless set and gives a landscape 960×540 dp TV. false gives a portrait
        // phone.
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-television" : "port");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = "licence".equals(System.getProperty("launch.screen"))
                ? new Intent(app, LicenceActivity.class).putExtra("bf_update_required",
                        Boolean.parseBoolean(System.getProperty("launch.update", "false")))
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // split with limit -1 keeps empty entries, so 1,,2 queues three codes with an empty one in
        // the middle. An unset property would still give one empty code, which is why the queue is
        // cleared below.
        Deque<String> codes = new ArrayDeque<>(Arrays.asList(System.getProperty("launch.codes", "").split(",", -1)));
        if (System.getProperty("launch.codes", "").isEmpty()) codes.clear();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 30);
        // The first code waits 4 s after the start, and each later code waits 4 s after the one
        // before it.
        long nextCode = System.currentTimeMillis() + 4000;

        Activity current = start(launch);
        String shown = "";
        long tick = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Advancing the looper by the measured gap keeps its clock in step with real time, so
            // delayed posts run when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - tick));
            tick = now;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                System.out.println("== started " + next);
                // Intents without a component, such as the /apk view intent, or with one in
                // another package are printed but not started.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    current = start(next);
                    // Clearing shown makes the new activity's first screen print and save even if
                    // its texts match the old screen.
                    shown = "";
                }
            }
            EditText field = find(current.getWindow().getDecorView(), EditText.class);
            if (field != null && !codes.isEmpty() && now >= nextCode) {
                String code = codes.poll();
                field.setText(code);
                System.out.println("== typed '" + code + "' and pressed Unlock");
                // The first button in view order is pressed as Unlock.
                find(current.getWindow().getDecorView(), Button.class).performClick();
                nextCode = now + 4000;
            }
            // The key includes the class and the finishing state, so a finish with unchanged texts
            // still counts as a new screen.
            String screen = current.getClass().getSimpleName() + (current.isFinishing() ? " (finished)" : "")
                    + "\n" + texts(current);
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("== screen " + (++shots) + ": " + screen);
                save(current.getWindow().getDecorView(), "target/screen-" + shots + ".png");
            }
        }
    }

    private static void save(View v, String file) throws Exception {
        // A view that has not been laid out yet has width 0, and createBitmap rejects a zero size,
        // so that screen is printed but not saved.
        if (v.getWidth() == 0) return;
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
