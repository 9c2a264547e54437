/*
 * Tests GateActivity, the store's entry screen, in Robolectric against a local TestServer. The
 * cases cover the phone redirect, registration and its retry, each answer to a typed code, the
 * /status poll, and the recheck of a stored unlock. Each test sets the reply for a path before the
 * step that sends it, then waits until the expected text is on screen. The static helpers start,
 * find and texts are also used by LicenceActivityTest and Launch, which read screens the same way.
 */
package com.zenranor.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import android.app.Application;
import android.widget.EditText;

import com.zenranor.sdk.Zenranor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GateActivityTest {

    /** Starts the activity that an intent names, as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent i) throws Exception {
        // Class.forName loads the class that the intent's component names. Robolectric's setup
        // then creates, starts, resumes and shows the activity, so its first screen exists before
        // the caller reads it.
        Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    public static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first in child order, so the first match wins: on a screen with
        // several buttons this is the first one added. It returns null when nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Every text on the screen, joined: what a viewer reads. */
    public static String texts(View v) {
        // Buttons and EditTexts are TextViews too, so their labels and typed text appear in the
        // result. Each text ends with a newline.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    public static String texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    @Test
    public void phoneGetsTvOnlyScreen() throws Exception {
        // This test has no television qualifier, so the gate finishes at once and starts
        // TvOnlyActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenranor.store");
        Activity gate = start(launch);
        assertTrue(gate.isFinishing());
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(TvOnlyActivity.class.getName(), next.getComponent().getClassName());

        Activity tvOnly = start(next);
        // The application's theme resource must be the one named Store.
        assertEquals("Store", tvOnly.getResources().getResourceEntryName(tvOnly.getApplicationInfo().theme));
        View content = tvOnly.findViewById(android.R.id.content);
        assertNotNull(find(content, ImageView.class).getDrawable());
        find(content, Button.class).performClick();
        assertTrue(tvOnly.isFinishing());
    }

    private TestServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception { server = new TestServer(); }
    @After public void down() { server.close(); }

    private Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private Activity entry() throws Exception {
        // A registration reply of unpaid with a ticket brings the gate to its code entry screen.
        server.reply("/register", 200, "{\"status\":\"unpaid\",\"ticket\":\"T9\"}");
        Activity gate = launch();
        TestServer.await(() -> texts(gate).contains("Have a code already? Enter it below."));
        return gate;
    }

    /** Types a code, presses Unlock and waits for the answer on screen. */
    private static void submit(Activity gate, String code, String expect) throws Exception {
        View root = gate.getWindow().getDecorView();
        find(root, EditText.class).setText(code);
        find(root, Button.class).performClick();
        // The expected text may already be on screen from the last submit. Also requiring the
        // button to be enabled again, or gone as on the locked screen, makes the wait last until
        // this press has been answered.
        TestServer.await(() -> texts(gate).contains(expect)
                && (find(root, Button.class) == null || find(root, Button.class).isEnabled()));
    }

    @Test @Config(qualifiers = "television")
    public void firstStartRegistersAndShowsCodeEntry() throws Exception {
        server.reply("/register", 500, "");
        Activity gate = launch();
        // While /register fails, the gate shows its retry message and no buying hint.
        TestServer.await(() -> texts(gate).contains("Can't reach the licence server yet. We'll keep trying."));
        assertFalse(texts(gate).contains("No code yet?"));

        server.reply("/register", 200, "{\"status\":\"unpaid\",\"ticket\":\"T9\"}");
        TestServer.later(5);
        TestServer.await(() -> texts(gate).contains("Have a code already? Enter it below."));
        String id = Zenranor.deviceId(app);
        // The retry is the second request, index 1, and it carries this TV's deviceId. The screen
        // shows the first eight characters of that id.
        assertTrue(server.requests.get(1).contains("\"installId\":\"" + id + "\""));
        assertTrue(texts(gate).contains("Install ID: " + id.substring(0, 8)));
        assertTrue(texts(gate).contains("No code yet?"));
        assertNotNull(find(gate.getWindow().getDecorView(), EditText.class));
    }

    @Test @Config(qualifiers = "television")
    public void codesGetTheirAnswers() throws Exception {
        Activity gate = entry();
        // An empty code and a two-digit code both get the six-digit message.
        submit(gate, "", "Enter the 6-digit code.");
        submit(gate, "12", "Enter the 6-digit code.");
        // A 403 wrong_code reports the attempts left, a 429 gives the try-later text, and a 423
        // shows the locked screen with a contact QR.
        server.reply("/activate", 403, "{\"error\":\"wrong_code\",\"left\":3}");
        submit(gate, "123456", "Wrong code. Attempts left: 3");
        server.reply("/activate", 429, "{}");
        submit(gate, "123456", "Too many attempts. Please try again later.");
        server.reply("/activate", 423, "{\"ticket\":\"T9\"}");
        submit(gate, "123456", "Too many wrong codes");
        assertTrue(texts(gate).contains("Scan to contact us"));
    }

    @Test @Config(qualifiers = "television")
    public void revokedNoConnectionAndRightCode() throws Exception {
        Activity gate = entry();
        server.reply("/activate", 403, "{\"error\":\"revoked\"}");
        submit(gate, "123456", "This TV is no longer licensed.");

        // Each call to entry launches a fresh gate, so each case starts from code entry.
        gate = entry();
        server.reply("/activate", 200, "{\"ok\":true}");
        // The typed code stays in the field, and texts reads it from there.
        submit(gate, "123456", "123456");
        Activity unlocked = gate;
        TestServer.await(() -> unlocked.isFinishing());
        // A 200 stores the unlock and hands over to StoreActivity.
        assertTrue(Gate.isUnlocked(app));
        assertEquals(StoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Clearing the unlock makes the next launch register again instead of rechecking a stored
        // unlock.
        Gate.clearUnlocked(app);
        gate = entry();
        // With the server closed, the activation request cannot connect.
        server.close();
        submit(gate, "123456", "No connection to the licence server.");
    }

    @Test @Config(qualifiers = "television")
    public void statusPollChangesTheScreen() throws Exception {
        Activity gate = entry();
        server.reply("/status", 200, "{\"status\":\"locked\"}");
        // Each status gets one poll step. Locked shows the locked screen; unpaid after locked
        // shows the lifted-lock message; revoked shows the unlicensed text; active finishes the
        // gate and stores the unlock.
        TestServer.later(10);
        TestServer.await(() -> texts(gate).contains("Too many wrong codes"));
        server.reply("/status", 200, "{\"status\":\"unpaid\"}");
        TestServer.later(10);
        TestServer.await(() -> texts(gate).contains("Your lock was lifted. Enter your new code."));
        server.reply("/status", 200, "{\"status\":\"revoked\"}");
        TestServer.later(10);
        TestServer.await(() -> texts(gate).contains("This TV is no longer licensed."));
        server.reply("/status", 200, "{\"status\":\"active\"}");
        TestServer.later(10);
        TestServer.await(() -> gate.isFinishing());
        assertTrue(Gate.isUnlocked(app));
    }

    @Test @Config(qualifiers = "television")
    public void storedUnlockIsRechecked() throws Exception {
        Gate.setUnlocked(app);   // the unlock comes from test code alone
        // A stored unlock is checked again at launch, and a revoked reply clears it.
        server.reply("/status", 200, "{\"status\":\"revoked\"}");
        Activity gate = launch();
        TestServer.await(() -> texts(gate).contains("This TV is no longer licensed."));
        assertFalse(Gate.isUnlocked(app));

        // No answer: 13 days since the last good check still passes, 15 days go back to code entry.
        server.reply("/status", 500, "").reply("/register", 500, "");
        long day = 24L * 60 * 60 * 1000;
        // last_check is written with commit so the value is in place before verdict reads it. With
        // no answer from the server, a check 13 days back still gives V_OK.
        app.getSharedPreferences("zenranor_gate", 0).edit().putLong("last_check", System.currentTimeMillis() - 13 * day).commit();
        assertEquals(Gate.V_OK, Gate.verdict(app, 3000));
        Gate.setUnlocked(app);
        // At 15 days with no answer, the launch falls back to the buy screen and the unlock is
        // cleared, so the cutoff lies between 13 and 15 days.
        app.getSharedPreferences("zenranor_gate", 0).edit().putLong("last_check", System.currentTimeMillis() - 15 * day).commit();
        Activity stale = launch();
        TestServer.await(() -> texts(stale).contains("Scan the QR code to buy."));
        assertFalse(Gate.isUnlocked(app));
    }
}
