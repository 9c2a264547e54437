/*
 * Checks Zenranor's static calls against a local TestServer: which status refresh returns for each
 * reply and what it keeps in preferences, that deviceId stays the same between calls, and where
 * openStore sends the user with and without the store. Robolectric's application here has the
 * store's package, so refresh sends com.zenranor.store as the app.
 */
package com.zenranor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenranor.store.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZenranorTest {
    private TestServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception { server = new TestServer(); }
    @After public void down() { server.close(); }

    @Test
    public void refreshMapsRepliesAndKeepsWhatTheyTell() {
        server.reply("/status", 200, "{\"status\":\"active\",\"ticket\":\"T1\",\"name\":\"Lounge\",\"price\":5,\"update\":true}");
        // No ticket is stored before the first refresh, so helpUrl is null.
        assertNull(Zenranor.helpUrl(app));
        assertEquals("active", Zenranor.refresh(app));
        assertTrue(server.requests.get(0).contains("\"installId\":\"" + Zenranor.deviceId(app) + "\""));
        assertTrue(server.requests.get(0).contains("\"app\":\"com.zenranor.store\""));
        assertEquals(Zenranor.API_BASE + "/h/T1", Zenranor.helpUrl(app));
        assertEquals("Lounge", Zenranor.tvName(app));
        assertEquals(5, Zenranor.price(app));
        assertTrue(Zenranor.updateRequired(app));

        // A reply without ticket or name keeps the stored ones.
        server.reply("/status", 200, "{\"status\":\"unpaid\"}");
        // This reply has no update field, so refresh writes false over the earlier true. Its
        // ticket and name are empty, so the stored values stay.
        assertEquals("unpaid", Zenranor.refresh(app));
        assertEquals("Lounge", Zenranor.tvName(app));
        assertEquals(Zenranor.API_BASE + "/h/T1", Zenranor.helpUrl(app));
        assertFalse(Zenranor.updateRequired(app));

        server.reply("/status", 403, "{\"error\":\"revoked\"}");
        assertEquals("revoked", Zenranor.refresh(app));
        // The empty 500 body fails to parse and becomes an empty object. After close the
        // connection itself fails. Both cases return offline.
        server.reply("/status", 500, "");
        assertEquals("offline", Zenranor.refresh(app));
        server.close();
        assertEquals("offline", Zenranor.refresh(app));
    }

    @Test
    public void deviceIdIsStableAndLongEnough() {
        // Either source gives at least eight characters, and a generated id is kept in
        // preferences, so a second call returns the same id.
        String id = Zenranor.deviceId(app);
        assertTrue(id.length() >= 8);
        assertEquals(id, Zenranor.deviceId(app));
    }

    @Test
    public void openStoreStartsTheStoreOrItsDownloadPage() {
        // The launch intent for the store package resolves to GateActivity, and it carries the
        // package extra.
        Zenranor.openStore(app, "com.example.game");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("com.zenranor.store.GateActivity", i.getComponent().getClassName());
        assertEquals("com.example.game", i.getStringExtra("package"));

        app.getPackageManager().setComponentEnabledSetting(
                new ComponentName(app, "com.zenranor.store.GateActivity"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // With GateActivity disabled, both launch lookups return null, so openStore opens
        // API_BASE/apk in a view intent. A null package adds no extra.
        Zenranor.openStore(app, null);
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Zenranor.API_BASE + "/apk", i.getDataString());
    }
}
