/*
 * Tests, under Robolectric with the television qualifier, the path an update request takes through
 * GateActivity to StoreActivity's download and install, and how InstallReceiver handles installer
 * status. Each test gets its own TestServer, with replies registered before any activity starts.
 * TestServer.await runs the main looper until the screen text or state matches, or fails after
 * about five seconds.
 */
package com.zenranor.store;

import static com.zenranor.store.GateActivityTest.start;
import static com.zenranor.store.GateActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class StoreActivityTest {
    /**
     * Made new before each test and stopped after it, so the fixed port is free for the next
     * test's server.
     */
    private TestServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception { server = new TestServer(); }
    @After public void down() { server.close(); }

    @Test
    public void updateRequestPassesTheGateAndInstallsTheApp() throws Exception {
        // Set before the gate starts, since the gate reads it during startup.
        Gate.setUnlocked(app);   // the unlock comes from test code alone
        server.reply("/status", 200, "{\"status\":\"active\"}")
              .reply("/apk/com.example.game", 200, new byte[]{'P', 'K', 3, 4});
        Intent update = new Intent("com.zenranor.store.UPDATE").setPackage("com.zenranor.store")
                .putExtra("package", "com.example.game");
        // resolveActivity returns null when no manifest entry takes this action for the package,
        // so the next line would then fail with a NullPointerException.
        ResolveInfo ri = app.getPackageManager().resolveActivity(update, 0);
        // The explicit class name lets start() build the resolved activity directly.
        update.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);

        GateActivity gate = start(update);
        TestServer.await(() -> gate.isFinishing());
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.game", next.getStringExtra("package"));

        StoreActivity store = start(next);
        TestServer.await(() -> texts(store).contains("Installing com.example.game"));
        // Each entry is the path, a space, then the request body, so a body-less GET leaves a
        // trailing space.
        assertTrue(server.requests.contains("/apk/com.example.game "));
        // Robolectric's installer answers the committed session at once, to InstallReceiver.
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(InstallReceiver.class.getName(), result.getComponent().getClassName());

        // A failed install's words reach the status line through InstallReceiver's broadcast.
        app.sendBroadcast(new Intent(app, InstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        TestServer.await(() -> texts(store).contains("Update failed: not enough free space on this TV."));
    }

    @Test
    public void missingApkIsToldInWords() throws Exception {
        // No reply is registered for this path, so TestServer answers 404 with an empty body.
        StoreActivity store = start(new Intent(app, StoreActivity.class).putExtra("package", "com.example.gone"));
        TestServer.await(() -> texts(store).contains("Couldn't download com.example.gone: the store answered 404."));
    }

    @Test
    public void installReceiverConfirmsOrStaysQuiet() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // A pending-user-action status makes the receiver start the intent carried in
        // EXTRA_INTENT.
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // getNextStartedActivity removes what it returns, so null here means the success status
        // started nothing new.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
