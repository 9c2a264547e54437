/*
 * The SDK's calls, for the app that carries it and for the store itself. refresh asks the server
 * at /status for this TV's licence and keeps what the reply says (ticket, TV name, price, whether
 * this app's version is out of date) in a private preferences file; the other calls read that
 * file or the device. Every request goes to API_BASE, which the store's Gate shares.
 */
package com.zenranor.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Static entry points of the zenranor SDK. */
public final class Zenranor {
    /**
     * Licence server base. The system property zenranor.api points it somewhere else (a server on
     * this machine); the store's Gate reads this same value.
     */
    public static final String API_BASE = System.getProperty("zenranor.api", "https://appstore.example");

    private static final String STORE = "com.zenranor.store";
    private static final String PREFS = "zenranor_sdk";

    private Zenranor() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** This TV's id: ANDROID_ID, or a generated one kept in preferences where that is missing. */
    public static String deviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Gate.idLine shows the first eight characters, so a shorter id is not used.
        if (id != null && id.length() >= 8) return id;
        id = prefs(ctx).getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs(ctx).edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** True on a TV: the configuration's ui mode type (what UiModeManager reports) or leanback. */
    public static boolean isTv(Context ctx) {
        int type = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_TELEVISION
            || ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Asks /status for this install and this app's version, stores what a usable reply says and
     * returns its status; "revoked" also for a 403 revocation, "offline" when there is no answer.
     * Blocks: call it off the main thread.
     */
    public static String refresh(Context ctx) {
        HttpURLConnection c = null;
        try {
            JSONObject body = new JSONObject().put("installId", deviceId(ctx)).put("app", ctx.getPackageName());
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                body.put("vc", pi.versionCode).put("vn", pi.versionName).put("sdk", "1.6");
            } catch (Exception ignored) { }
            c = (HttpURLConnection) new URL(API_BASE + "/status").openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
            }
            JSONObject r;
            try { r = new JSONObject(sb.toString()); } catch (Exception e) { r = new JSONObject(); }
            if (code == 403 && "revoked".equals(r.optString("error"))) return "revoked";
            String status = r.optString("status", "");
            // Like Gate.check: a reply without a status is no answer at all.
            if (code != 200 || status.isEmpty()) return "offline";
            SharedPreferences.Editor e = prefs(ctx).edit()
                .putInt("price", r.optInt("price", 0))
                .putBoolean("update", r.optBoolean("update", false));
            // A reply without a ticket or name keeps the ones stored earlier.
            String ticket = r.optString("ticket", "");
            if (!ticket.isEmpty()) e.putString("ticket", ticket);
            String name = r.optString("name", "");
            if (!name.isEmpty()) e.putString("tv_name", name);
            e.apply();
            return status;
        } catch (Exception e) {
            return "offline";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** True when the last reply said this app's version is older than the store's. */
    public static boolean updateRequired(Context ctx) { return prefs(ctx).getBoolean("update", false); }

    /** Licence price from the last reply; 0 when unknown. */
    public static int price(Context ctx) { return prefs(ctx).getInt("price", 0); }

    /** Stored TV name, "" when none. */
    public static String tvName(Context ctx) { return prefs(ctx).getString("tv_name", ""); }

    /** Help page for this install's ticket; null while no ticket is known. */
    public static String helpUrl(Context ctx) {
        String t = prefs(ctx).getString("ticket", null);
        return t == null ? null : API_BASE + "/h/" + t;
    }

    /** Opens the store, passing pkg as its package extra; without the store, the page to get it. */
    public static void openStore(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(STORE);
        if (i == null) i = pm.getLeanbackLaunchIntentForPackage(STORE);
        if (i == null) i = new Intent(Intent.ACTION_VIEW, Uri.parse(API_BASE + "/apk"));
        else if (pkg != null) i.putExtra("package", pkg);
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
