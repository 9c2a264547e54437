/*
 * Shows a full-screen licence gate on a TV and leaves it as soon as the install is allowed to run.
 * onResume starts poll, which calls Zenranor.refresh on a worker thread and hands the answer back
 * to the main thread. There, poll either calls proceed to launch the real app or calls render and
 * schedules the next poll on the ui handler. render rebuilds the views only when its key (state,
 * store presence, help URL, TV name) changes. The key is kept in shownKey, and the alive flag
 * and resume count stop late results from drawing or polling after onPause.
 */
package com.zenranor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nayuki.qrcodegen.QrCode;

/**
 * The first screen is chosen in onCreate. After that, only poll's results change it, until proceed
 * finishes the activity.
 */
public class LicenceActivity extends Activity {

    /**
     * Handler on the main looper that carries the delayed polls. onPause clears it, so no repeat
     * poll fires while the screen is hidden.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    /**
     * Signature of the screen currently drawn. render compares against it so that a repeat poll
     * with the same outcome leaves the views and focus untouched.
     */
    private String shownKey = "";
    /**
     * True only between onResume and onPause. A refresh still running when the activity pauses is
     * dropped by the check in poll's callback, as is one from before the last onResume.
     */
    private boolean alive;
    private int resumes;
    private boolean updateMode;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        root = new LinearLayout(this);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(12, 12, 14));
        root.setPadding(dp(40), dp(24), dp(40), dp(24));
        setContentView(root);
        // The "update" screen is shown at once when the launcher passed this flag. Otherwise the
        // "checking" screen shows until the first poll answers.
        updateMode = getIntent().getBooleanExtra("bf_update_required", false);
        render(updateMode ? "update" : "checking");
    }

    /**
     * Every resume starts a fresh poll chain. Each answer then schedules the next poll itself.
     */
    @Override protected void onResume() { super.onResume(); alive = true; resumes++; poll(); }
    @Override protected void onPause() { super.onPause(); alive = false; ui.removeCallbacksAndMessages(null); }

    /**
     * Checks both the normal and the leanback launch intent, so a store installed with only a TV
     * launcher entry still counts as present.
     */
    private boolean storeInstalled() {
        return getPackageManager().getLaunchIntentForPackage("com.zenranor.store") != null
            || getPackageManager().getLeanbackLaunchIntentForPackage("com.zenranor.store") != null;
    }

    /**
     * Falls back to a generic name if the label cannot be loaded, so the update and locked texts
     * always have a subject.
     */
    private String appName() {
        try { return getApplicationInfo().loadLabel(getPackageManager()).toString(); }
        catch (Exception e) { return "This app"; }
    }

    private void render(String state) {
        boolean store = storeInstalled();
        // For example, "locked|true|<help url>|<tv name>". If the store is installed between
        // polls, the middle part flips to false or true and the screen is rebuilt even though the
        // state is unchanged.
        String key = state + "|" + store + "|" + Zenranor.helpUrl(this) + "|" + Zenranor.tvName(this);
        if (key.equals(shownKey)) return;      // already showing exactly this, don't re-flicker
        shownKey = key;
        // Also removes the QR card, which addQrCard places directly in root beside the column.
        root.removeAllViews();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // The text column has a fixed width of 500dp. The QR card, when present, sits to its
        // right.
        root.addView(col, new LinearLayout.LayoutParams(dp(500), LinearLayout.LayoutParams.WRAP_CONTENT));

        int price = Zenranor.price(this);
        // Empty when no TV name is known. The TextView is still added, just with no text.
        String idLine = Zenranor.tvName(this).isEmpty() ? "" : "This TV: " + Zenranor.tvName(this);

        if (state.equals("checking")) {
            col.addView(text("zenranor", 44, Color.WHITE, true));
            col.addView(text("Checking this TV…", 22, Color.rgb(210, 210, 215), false), lp(20));
            return;
        }
        if (state.equals("update")) {
            col.addView(text("Update required", 40, Color.WHITE, true));
            col.addView(text(appName() + " needs its latest version to keep working. It takes about a minute: zenranor downloads it and your TV asks you to confirm.", 22, Color.rgb(210, 210, 215), false), lp(18));
            // With the store present this hint is an empty line, because the button below goes
            // straight to the store's update screen.
            col.addView(text(store ? "" : "Open the zenranor app on this TV and press Update all.", 18, Color.rgb(150, 150, 158), false), lp(12));
            Button ub = new Button(this);
            ub.setText(store ? "Update now" : "Open zenranor");
            ub.setTextSize(21); ub.setTextColor(Color.WHITE); ub.setAllCaps(false);
            GradientDrawable ugb = new GradientDrawable();
            ugb.setColor(Color.rgb(230, 20, 20));
            ugb.setCornerRadius(dp(10));
            ub.setBackground(ugb);
            // Asks the store package to update this app by package name. If nothing handles that
            // action, startActivity throws and the generic store opener is used instead.
            ub.setOnClickListener(v -> {
                Intent i = new Intent("com.zenranor.store.UPDATE").setPackage("com.zenranor.store")
                    .putExtra("package", getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { startActivity(i); } catch (Exception e) { Zenranor.openStore(this, null); }
            });
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT);
            up.topMargin = dp(22);
            ub.setMinHeight(dp(56)); ub.setMinimumHeight(dp(56));
            col.addView(ub, up);
            // Focus goes to the button so a remote's OK key presses it without navigating first.
            ub.requestFocus();
            return;
        }
        if (state.equals("revoked")) {
            col.addView(text("Licence revoked", 40, Color.rgb(255, 120, 120), true));
            col.addView(text("This TV's zenranor licence was revoked.\nScan the QR code with your phone to get in touch.", 22, Color.rgb(210, 210, 215), false), lp(18));
            col.addView(text(idLine, 18, Color.rgb(150, 150, 158), false), lp(18));
            // Only shown when a help URL exists. Otherwise the revoked screen has no card.
            addQrCard("Scan to contact us");
            return;
        }
        if (state.equals("offline")) {
            col.addView(text("No connection", 40, Color.WHITE, true));
            col.addView(text("Couldn't reach zenranor. Check this TV's internet, it retries by itself.", 22, Color.rgb(210, 210, 215), false), lp(18));
            col.addView(text(idLine, 18, Color.rgb(150, 150, 158), false), lp(18));
            return;
        }

        // locked: tell the viewer what this is, what it costs, and exactly how to unlock.
        String app = appName();
        col.addView(text(app + " comes with zenranor", 32, Color.WHITE, true), lpw(0));
        // With price 5 the text reads "One £5 licence…". A price of 0 or below drops the amount
        // altogether.
        String what = "zenranor is an app store for your TV." + (price > 0
            ? " One £" + price + " licence unlocks every app in it on this TV, for good."
            : " One licence unlocks every app in it on this TV.");
        col.addView(text(what, 18, Color.rgb(210, 210, 215), false), lpw(14));

        // Without the store, the steps start with installing it; with the store, they start with
        // entering a code in it.
        String steps = store
            ? "1.  Open zenranor on this TV and enter your unlock code.\n2.  No code yet? Scan the QR code with your phone to get one.\n3.  This app then opens by itself."
            : "1.  On this TV open Downloader and go to  appstore.example/apk  to get zenranor.\n2.  Scan the QR code with your phone to buy or ask for your code.\n3.  Enter the code in zenranor. This app then opens by itself.";
        TextView s = text(steps, 18, Color.WHITE, false);
        s.setGravity(Gravity.START);
        col.addView(s, lpw(20));

        col.addView(text(idLine, 16, Color.rgb(150, 150, 158), false), lp(18));

        // The button only appears when the store can be opened. Otherwise the screen relies on the
        // written steps and the QR card.
        if (store) {
            Button b = new Button(this);
            b.setText("Open zenranor");
            b.setTextSize(21);
            b.setTextColor(Color.WHITE);
            b.setAllCaps(false);
            GradientDrawable gb = new GradientDrawable();
            gb.setColor(Color.rgb(230, 20, 20));
            gb.setCornerRadius(dp(10));
            b.setBackground(gb);
            b.setOnClickListener(v -> Zenranor.openStore(this, null));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(300), LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.topMargin = dp(22);
            b.setMinHeight(dp(56)); b.setMinimumHeight(dp(56));
            col.addView(b, bp);
            b.requestFocus();
        }
        addQrCard("Scan to buy or get help");
    }

    /**
     * Draws the help QR with a caption in a dark rounded card to the right of the text column. It
     * does nothing without a help URL, since the QR encodes that URL.
     */
    private void addQrCard(String caption) {
        String url = Zenranor.helpUrl(this);
        if (url == null) return;   // no help link, nothing to show
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable cb = new GradientDrawable();
        cb.setColor(Color.rgb(24, 24, 27));
        cb.setCornerRadius(dp(16));
        card.setBackground(cb);
        card.setPadding(dp(18), dp(18), dp(18), dp(16));

        ImageView iv = new ImageView(this);
        // The ImageView is sized to the bitmap's exact pixel size below, so FIT_XY never rescales
        // it and module edges stay sharp.
        Bitmap qr = qr(url, dp(170));
        iv.setImageBitmap(qr);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        card.addView(iv, new LinearLayout.LayoutParams(qr.getWidth(), qr.getHeight()));

        TextView c = text(caption, 17, Color.WHITE, true);
        card.addView(c, lp(12));

        // The card is 36dp wider than the bitmap, which covers its 18dp padding on each side.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(qr.getWidth() + dp(36), LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.leftMargin = dp(36);
        root.addView(card, cp);
    }

    // Real QR symbol (quiet zone included), drawn 1-bit-per-module and scaled crisp, not blurred.
    private static Bitmap qr(String text, int targetPx) {
        // Medium error correction. The symbol's module count (qr.size) depends on the URL's
        // length.
        QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
        // Adds a four-module light margin on every side, so a 21-module symbol becomes a 29-pixel
        // bitmap.
        int quiet = 4, n = qr.size + quiet * 2;
        Bitmap one = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        // Fills the whole bitmap white first, so only dark modules need to be drawn.
        one.eraseColor(Color.WHITE);
        for (int y = 0; y < qr.size; y++)
            for (int x = 0; x < qr.size; x++)
                if (qr.getModule(x, y)) one.setPixel(x + quiet, y + quiet, Color.BLACK);
        // Uses a whole-number scale so every module is the same size. With a 340px target and n =
        // 29, scale is 11 and the result is 319px; a target smaller than n still gives scale 1.
        int scale = Math.max(1, targetPx / n);
        // false selects nearest-neighbour scaling, which keeps each module a solid square.
        return Bitmap.createScaledBitmap(one, n * scale, n * scale, false);
    }

    /**
     * Runs refresh off the main thread and acts on its string on the main thread. "active"
     * proceeds unless an update is required. Otherwise the screen is redrawn and the next poll is
     * scheduled.
     */
    private void poll() {
        int r = resumes;
        new Thread(() -> {
            String s = Zenranor.refresh(this);
            runOnUiThread(() -> {
                if (!alive || r != resumes) return;
                // Active and current: leave for the app. proceed ends the chain, since nothing
                // more is posted.
                if ("active".equals(s) && !Zenranor.updateRequired(this)) { proceed(); return; }
                // Active but outdated: the slower 15-second recheck waits for the update to land.
                if ("active".equals(s)) { render("update"); ui.postDelayed(this::poll, 15000); return; }
                // Anything other than "active", "revoked" or "offline" (including null) is shown
                // as locked. The 4-second recheck lets an unlock entered in the store take effect
                // quickly.
                render("revoked".equals(s) ? "revoked" : ("offline".equals(s) ? "offline" : "locked"));
                ui.postDelayed(this::poll, 4000);
            });
        }).start();
    }

    /**
     * Launches the intent that was forwarded in EXTRA_INTENT, or else this package's launcher
     * intent. It then finishes, so the gate does not stay on the back stack.
     */
    private void proceed() {
        Intent go = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        if (go == null) go = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Copies the intent and replaces its flags. CLEAR_TASK with NEW_TASK starts the target in
        // a fresh task.
        if (go != null) startActivity(new Intent(go).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * Converts dp to pixels with rounding. At density 1.5, dp(40) gives 60.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Layout params that fill the column's width, so multi-line text wraps inside the 500dp
     * column.
     */
    private LinearLayout.LayoutParams lpw(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(top); return p;
    }
    /**
     * Layout params that wrap their content and are centred by the column's gravity.
     */
    private LinearLayout.LayoutParams lp(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(top); return p;
    }
    /**
     * Creates a centred TextView. The size is in sp, the default unit of setTextSize.
     */
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }
}
