/*
 * Decides whether this install may run by asking the server at /status, and caches the outcome in
 * a private preferences file. check posts the install id and, on a usable reply, stores the TV
 * name, ticket, move token and last_check time. verdict turns the answer into OK, revoked or
 * stale, allowing failed checks for GRACE_MS after the last good one. The help, idea and move URLs
 * are built from the stored tokens, and every request goes through post, which adds the app info
 * captured once by init.
 */
package com.zenranor.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.zenranor.sdk.Zenranor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/** Per-app licence gate: asks the server for this install's status and keeps the
 *  result (unlock flag, TV name, ticket, last successful check) in preferences. */
final class Gate {
    /**
     * Base for every request path and every page URL built here; one setting with the SDK's.
     */
    static final String API_BASE = Zenranor.API_BASE;

    /**
     * 1,209,600,000 ms. verdict compares the time since last_check against this.
     */
    static final long GRACE_MS = 14L * 24 * 60 * 60 * 1000;   // 14 days
    static final long RECHECK_MS = 15L * 60 * 1000;           // one status check per 15 min
    static final String MAIN_ACTIVITY = "com.zenranor.store.StoreActivity";
    private static final String PREFS = "zenranor_gate";

    /**
     * Results of a single check. verdict maps them to the V_ codes.
     */
    static final int CHECK_REVOKED = 1;
    static final int CHECK_OK = 0;
    /** No usable answer: network error, a non-200 reply or no status in it.
     *  {@link #verdict} decides how long a run of these is tolerated. */
    static final int CHECK_UNKNOWN = -1;

    static final int V_OK = 0;
    static final int V_REVOKED = 1;
    /** Checks have kept failing for longer than {@link #GRACE_MS} since the last
     *  successful one. */
    static final int V_STALE = 2;

    private Gate() {}

    /**
     * Shared across calls for the life of the process. It stays null until init runs, and post
     * adds nothing until then.
     */
    private static JSONObject appInfo;

    /** Captures package and version info once; {@link #post} adds it to every request. */
    static void init(Context ctx) {
        // Only the first call captures info. A failure stores an empty object, which also stops
        // any later retry.
        if (appInfo != null) return;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            appInfo = new JSONObject()
                .put("app", ctx.getPackageName())
                .put("vc", pi.versionCode)
                .put("vn", pi.versionName)
                .put("sdk", "1.6");
        } catch (Exception e) { appInfo = new JSONObject(); }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isUnlocked(Context ctx) { return prefs(ctx).getBoolean("unlocked", false); }
    /**
     * Also stamps last_check, so an unlock restarts the grace period and the recheck timer.
     */
    static void setUnlocked(Context ctx) {
        prefs(ctx).edit().putBoolean("unlocked", true)
            .putLong("last_check", System.currentTimeMillis()).apply();
    }
    /**
     * Leaves last_check as it is; only the flag is reset.
     */
    static void clearUnlocked(Context ctx) {
        prefs(ctx).edit().putBoolean("unlocked", false).apply();
    }
    static String name(Context ctx) { return prefs(ctx).getString("tv_name", null); }
    static void setName(Context ctx, String n) {
        // A null or empty name never overwrites a name stored earlier.
        if (n != null && !n.isEmpty()) prefs(ctx).edit().putString("tv_name", n).apply();
    }

    /** Human-readable identity line: the TV's name once known, plus the first eight
     *  characters of the install id. */
    static String idLine(Context ctx) {
        String n = name(ctx);
        // Assumes the install id has at least eight characters.
        String id = installId(ctx).substring(0, 8);
        return n == null ? ("Install ID: "      + id)
                         : ("TV: " + n + "  ·  ID " + id);
    }

    static void markChecked(Context ctx) {
        prefs(ctx).edit().putLong("last_check", System.currentTimeMillis()).apply();
    }

    /** Millis until the next status check is due, {@link #RECHECK_MS} after the last
     *  successful one; 0 when it is already due or the stored time is out of range. */
    static long dueInMs(Context ctx) {
        // For example, with last_check 5 min ago, due is 10 min. A last_check of 0 gives a
        // negative value, and a time set in the future gives more than RECHECK_MS; both return 0.
        long due = prefs(ctx).getLong("last_check", 0) + RECHECK_MS - System.currentTimeMillis();
        return due >= 0 && due <= RECHECK_MS ? due : 0;
    }

    /** Asks the server for this install's status and stores what it returns.
     *  Reports {@link #CHECK_OK}, {@link #CHECK_REVOKED} or {@link #CHECK_UNKNOWN}. */
    static int check(Context ctx, int timeoutMs) {
        // Makes sure package info is available before post adds it.
        init(ctx);
        try {
            Result r = post("/status", new JSONObject().put("installId", installId(ctx)), timeoutMs);
            // Checked before the 200 test, because a revocation may come back as a 403 with an
            // error body.
            if (r.http == 403 && "revoked".equals(r.body.optString("error"))) return CHECK_REVOKED;
            if (r.http != 200) return CHECK_UNKNOWN;
            String status = r.body.optString("status", "");
            if (status.isEmpty()) return CHECK_UNKNOWN;
            // A reply without "name" passes null, which setName ignores.
            setName(ctx, r.body.optString("name", null));
            String move = r.body.optString("move", "");
            if (!move.isEmpty()) prefs(ctx).edit().putString("move", move).apply();
            setTicket(ctx, r.body.optString("ticket", ""));
            // Only a reply with a status reaches here, so last_check records the last good
            // contact, not the last attempt.
            markChecked(ctx);
            // Any non-empty status other than "revoked" counts as OK.
            return "revoked".equals(status) ? CHECK_REVOKED : CHECK_OK;
        } catch (Exception e) {
            return CHECK_UNKNOWN;
        }
    }

    /** True only when the server definitely says revoked; staleness is ignored. */
    static boolean isRevoked(Context ctx, int timeoutMs) {
        return check(ctx, timeoutMs) == CHECK_REVOKED;
    }

    /** An online answer wins immediately; only a failed check falls back to the
     *  cached {@code last_check}. */
    static int verdict(Context ctx, int timeoutMs) {
        // A successful check has already stamped last_check, so only failures reach the grace
        // logic below.
        int r = check(ctx, timeoutMs);
        if (r == CHECK_REVOKED) return V_REVOKED;
        if (r == CHECK_OK) return V_OK;

        long now = System.currentTimeMillis();
        SharedPreferences p = prefs(ctx);
        long last = p.getLong("last_check", 0);
        // Never checked before: start the grace period now instead of reporting stale.
        if (last == 0) {
            // For example, a first-ever run offline stamps now and returns OK, so V_STALE can
            // appear at the earliest 14 days later.
            markChecked(ctx);
            return V_OK;
        }
        // A last good check 13 days ago still gives OK; one 15 days ago gives STALE.
        if (now - last <= Gate.GRACE_MS) return V_OK;
        return V_STALE;
    }

    // Per-install ticket from /status; it names the help and idea pages.
    static String ticket(Context ctx) { return prefs(ctx).getString("ticket", null); }
    /**
     * Keeps the previous ticket when a reply carries none, so the help URL does not disappear.
     */
    static void setTicket(Context ctx, String t) {
        if (t != null && !t.isEmpty()) prefs(ctx).edit().putString("ticket", t).apply();
    }
    static String helpUrl(Context ctx) {
        // Null until a ticket has been stored. Callers treat null as "no help page".
        String t = ticket(ctx); return t == null ? null : API_BASE + "/h/" + t;
    }
    static String ideaUrl(Context ctx) {
        String t = ticket(ctx); return t == null ? null : API_BASE + "/i/" + t;
    }
    static String moveUrl(Context ctx) {
        String t = prefs(ctx).getString("move", null);
        // A stored empty token is treated the same as no token.
        return (t == null || t.isEmpty()) ? null : API_BASE + "/m/" + t;
    }
    /** Same device id the SDK uses. */
    static String installId(Context ctx) { return Zenranor.deviceId(ctx); }
    /** Minimal POST helper. Every body also carries the caller app's package and
     *  version info unless it already has those keys. */
    static Result post(String path, JSONObject body) { return post(path, body, 8000); }
    /**
     * Sends body as JSON and returns the HTTP code with the parsed reply. It never throws: any
     * failure gives code -1 with an empty object.
     */
    static Result post(String path, JSONObject body, int timeout) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(API_BASE + path).openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // Writes the app info keys into the caller's object itself, skipping keys the caller
            // already set.
            if (appInfo != null) {
                Iterator<String> it = appInfo.keys();
                while (it.hasNext()) { String k = it.next(); if (!body.has(k)) body.put(k, appInfo.get(k)); }
            }
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // Reads the error stream for codes 400 and up, so a 403 body such as the revocation
            // error can still be parsed.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            StringBuilder sb = new StringBuilder();
            // The chosen stream may be null. The body then stays empty and parses to an empty
            // object below.
            if (in != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
            }
            JSONObject json;
            // A body that is not a JSON object, empty included, becomes an empty object, so
            // callers can call opt methods without null checks.
            try { json = new JSONObject(sb.toString()); } catch (Exception e) { json = new JSONObject(); }
            return new Result(code, json);
        } catch (Exception e) {
            return new Result(-1, new JSONObject());
        } finally {
            // Runs on both success and failure, so the connection is always released.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Value pair of the HTTP status (-1 on failure) and a never-null JSON body.
     */
    static final class Result {
        final int http; final JSONObject body;
        Result(int h, JSONObject b) { http = h; body = b; }
    }
}
