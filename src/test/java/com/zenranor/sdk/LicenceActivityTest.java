/*
 * Drives LicenceActivity, the SDK's licence screen, against a local TestServer. Before each step
 * the test sets the /status reply, lets the screen poll again, and waits for the new text, so the
 * order of the replies is the order of the screens it checks. It reads the screen through
 * GateActivityTest's texts and find helpers. It also checks the activities the screen starts: the
 * store's update action and, once the licence is active, the intent the app was opened for.
 */
package com.zenranor.sdk;

import static com.zenranor.store.GateActivityTest.find;
import static com.zenranor.store.GateActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.zenranor.store.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Every test here runs with the television qualifier, the ui mode that Zenranor.isTv counts as a
 * TV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class LicenceActivityTest {
    private TestServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception { server = new TestServer(); }
    @After public void down() { server.close(); }

    @Test
    public void screensFollowRefreshUntilTheAppOpens() throws Exception {
        server.reply("/status", 200, "{\"status\":\"unpaid\",\"ticket\":\"T5\",\"price\":5}");
        Intent game = new Intent("com.example.game.PLAY");
        ActivityController<LicenceActivity> c = Robolectric.buildActivity(LicenceActivity.class,
                new Intent(app, LicenceActivity.class).putExtra(Intent.EXTRA_INTENT, game)).create();
        // The checking text is read right after create, before start and resume, so it is the
        // screen's first state and not one set by a reply.
        LicenceActivity a = c.get();
        assertTrue(texts(a).contains("Checking this TV…"));
        c.start().resume().visible();
        // The reply's price of 5 shows as £5 in the licence line, and its ticket brings up the QR
        // caption.
        TestServer.await(() -> texts(a).contains("One £5 licence unlocks every app in it on this TV, for good."));
        assertTrue(texts(a).contains("1.  Open zenranor on this TV and enter your unlock code."));
        assertTrue(texts(a).contains("Scan to buy or get help"));

        // A 403 with error revoked gives the revoked screen. The 500 with an empty body that
        // follows is read as no answer and gives the no-connection screen, the same split that
        // Zenranor.refresh makes between revoked and offline.
        server.reply("/status", 403, "{\"error\":\"revoked\"}");
        TestServer.later(4);
        TestServer.await(() -> texts(a).contains("Licence revoked"));
        server.reply("/status", 500, "");
        TestServer.later(4);
        TestServer.await(() -> texts(a).contains("No connection"));

        server.reply("/status", 200, "{\"status\":\"active\",\"update\":true}");
        TestServer.later(4);
        TestServer.await(() -> texts(a).contains("Update required"));
        // find returns the first button in view order, here the update button. It starts the
        // store's update action, with this app's package in the package extra that StoreActivity
        // reads.
        find(a.getWindow().getDecorView(), Button.class).performClick();
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals("com.zenranor.store.UPDATE", update.getAction());
        assertEquals(app.getPackageName(), update.getStringExtra("package"));

        server.reply("/status", 200, "{\"status\":\"active\"}");
        // A status of active without update ends the screen, which then starts the game intent it
        // was given as EXTRA_INTENT.
        TestServer.later(15);
        TestServer.await(() -> a.isFinishing());
        assertEquals(game.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aPauseDuringARefreshKeepsOnePollChain() throws Exception {
        server.reply("/status", 200, "{\"status\":\"locked\",\"ticket\":\"T5\"}");
        ActivityController<LicenceActivity> c = Robolectric.buildActivity(LicenceActivity.class).setup();
        TestServer.await(() -> texts(c.get()).contains("Scan to buy or get help"));
        synchronized (server) {   // holds the server's answer while the screen pauses and resumes
            TestServer.later(4);
            c.pause().resume();
        }
        // Once the pause and resume are over, the server has seen three requests.
        TestServer.await(() -> server.requests.size() == 3);
        Thread.sleep(300);
        TestServer.later(4);
        // One more poll step must add exactly one request. A second poll chain left running by the
        // resume would add two. The sleeps give any such extra request time to arrive before the
        // count is checked.
        TestServer.await(() -> server.requests.size() >= 4);
        Thread.sleep(300);
        assertEquals(4, server.requests.size());
    }

    @Test
    public void withoutTheStoreTheStepsStartWithGettingIt() throws Exception {
        // With GateActivity disabled, the store's launch lookups find nothing, so the screen
        // treats the store as missing.
        app.getPackageManager().setComponentEnabledSetting(
                new ComponentName(app, "com.zenranor.store.GateActivity"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        server.reply("/status", 200, "{\"status\":\"locked\"}");
        LicenceActivity a = Robolectric.buildActivity(LicenceActivity.class).setup().get();
        // The step shows the default API_BASE host without its scheme. The reply has no price, so
        // the licence line names no amount.
        TestServer.await(() -> texts(a).contains("go to  appstore.example/apk  to get zenranor"));
        assertTrue(texts(a).contains("One licence unlocks every app in it on this TV."));
    }
}
