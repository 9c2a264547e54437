/*
 * Decides whether the licence lets the player open on this TV, and otherwise shows one of three
 * screens: code entry, locked after too many wrong codes, or revoked. onCreate either re-checks a
 * stored unlock on a worker thread, or builds the entry screen and registers the install. Once
 * registered, one delayed status poll on the main-thread handler repeats while the activity is
 * visible. Replies from register, poll and activate all pass through apply, which stores ticket
 * and name and then either launches the player or re-renders only when the screen must change.
 * Network calls run on plain threads and come back through runOnUiThread, where alive is checked
 * so that nothing runs after destroy or hand-over.
 */
package com.zenranor.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenranor.sdk.Zenranor;

import org.json.JSONObject;

/**
 * zenranor gate: shows the locked screen until the licence is activated or
 * proven still active, then hands over to StoreActivity (the player). When a
 * help URL is available, every screen carries a scannable QR for it.
 */
public class GateActivity extends Activity {

    /**
     * Screen states stored in mode; apply compares a server status against mode so that it does
     * not rebuild a screen that is already shown.
     */
    private static final int ENTRY = 0;    // code entry shown
    private static final int LOCKED = 1;   // max attempts, awaiting support
    private static final int REVOKED = 2;  // device was released / moved

    /**
     * Poll delay in milliseconds, counted from the end of the previous poll, so the real gap is
     * ten seconds plus the request time.
     */
    private static final long POLL_MS = 10000L;

    /**
     * Main-thread handler that holds every delayed task, both polls and register retries; clearing
     * it with a null token drops all of them at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * alive is false before setup and after destroy or hand-over, and every async callback checks
     * it first. registered gates polling. registerBusy, polling and busy each keep at most one
     * register, status or activate request in flight.
     */
    private boolean alive;
    private boolean registered;
    private boolean registerBusy;
    private boolean polling;
    private boolean busy;
    /**
     * -1 until the first render, so before then submit ignores input and apply treats any status
     * as a change of screen.
     */
    private int mode = -1;
    /**
     * Delay before the next register retry; retryRegister doubles it up to 60 s, and a successful
     * register resets it to 5 s.
     */
    private long retryMs = 5000L;

    private FrameLayout root;
    private EditText input;     // rebuilt each render; typed text is carried over
    private Button unlock;
    private TextView status;
    /**
     * URL encoded in the QR card now on screen, or null when no card is shown; apply rebuilds the
     * entry screen when the help URL differs from it.
     */
    private String shownUrl;
    private int cardW;          // width of the last built QR card, for layout

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // On a non-TV device the explanatory screen opens instead and this activity finishes at
        // once, leaving alive false.
        if (!Zenranor.isTv(this)) {
            startActivity(new Intent(this, TvOnlyActivity.class));
            finish();
            return;
        }
        // Gate is initialised before any other Gate call below.
        Gate.init(this);
        // A stored unlock is verified with the server before the player is shown.
        if (Gate.isUnlocked(this)) {
            verifyUnlocked();
            return;
        }
        // alive must be true before render and register, or their callbacks would be discarded.
        alive = true;
        buildRoot();
        // The entry screen appears straight away with a placeholder status, which apply replaces
        // once register gets an answer.
        render(ENTRY, "Contacting server…");
        register();
    }

    // -------------------------------------------------------------------------
    // Lifecycle: poll only while visible; keep only one pending poll alive.
    // -------------------------------------------------------------------------

    /** Resumed from a recent unlock: re-check off-thread before revealing. */
    private void verifyUnlocked() {
        // The root is built before the check, so the dark backdrop shows while the verdict is
        // fetched.
        alive = true;
        buildRoot();
        new Thread(() -> {
            // Gate.verdict returns its result synchronously, so it runs here on a worker thread.
            final int verdict = Gate.verdict(this, 3000);
            runOnUiThread(() -> {
                if (!alive) return;
                // Verdict 0 keeps the stored unlock; alive is cleared first so that no pending
                // callback renders over the hand-over.
                if (verdict == 0) {
                    alive = false;
                    launchPlayer();
                    return;
                }
                // Any other verdict drops the stored unlock, so the next start goes through
                // registration instead of this check.
                Gate.clearUnlocked(this);
                // Verdict 2 falls back to code entry: registered is set so that schedulePoll's
                // guard passes while register refreshes the screen through apply. Every other
                // verdict shows the revoked screen and keeps polling, so an active status reported
                // later still unlocks.
                if (verdict == 2) {
                    registered = true;
                    render(ENTRY, "Checking your licence…");
                    register();
                    schedulePoll();
                    return;
                }
                registered = true;
                render(REVOKED, "");
                schedulePoll();
            });
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is restarted before setup or after hand-over.
        if (!alive) return;
        // onPause drops any pending register retry, so a failed registration is started again
        // here.
        if (!registered) register();
        // Restarts the poll chain that onPause cancelled.
        schedulePoll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacksAndMessages(null);   // no background polling off-screen
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so threads still finishing a request skip their UI work.
        alive = false;
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // Layout
    // -------------------------------------------------------------------------

    private int dp(int value) {
        // Converts dp to pixels for this screen, rounding: 10 dp at density 1.5 gives 15 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void buildRoot() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(12, 12, 14));
        // First child is the static backdrop; render() swaps children 1..n.
        root.addView(new View(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /** (Re)build the foreground for a state. Keeps whatever was typed. */
    private void render(int state, String message) {
        // mode is set before building, so later apply calls compare against the screen that is
        // actually shown.
        mode = state;
        // Text typed into the old field is saved before the views are dropped; only the entry
        // screen puts it back.
        String typed = input != null ? input.getText().toString() : "";
        // Reset, so a screen without a QR card does not report a stale URL to apply.
        shownUrl = null;

        // Child 0, the backdrop, stays; every earlier foreground view is removed.
        if (root.getChildCount() > 1) {
            root.removeViews(1, root.getChildCount() - 1);
        }

        // Text column on the left, QR card (if any) on the right.
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(hero, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.addView(left, new LinearLayout.LayoutParams(
                dp(state == ENTRY ? 540 : 460),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        left.addView(text("zenranor", 44, Color.WHITE, true));

        String idLine = Gate.idLine(this);
        // Cleared so that submit and the focus request below find no field or button on the locked
        // and revoked screens; buildEntry sets them again for entry.
        input = null;
        unlock = null;

        if (state == ENTRY) {
            left.addView(text("Scan the QR code to buy. This screen unlocks by "
                    + "itself once you've paid.",
                    20, Color.rgb(210, 210, 215), false), margin(8, 0));
            left.addView(text(idLine, 16, Color.rgb(150, 150, 158), false),
                    margin(6, 0));
            status = text(message, 18, Color.rgb(235, 235, 240), false);
            left.addView(status, margin(16, 0));
            buildEntry(left);
            input.setText(typed);
            // Puts the cursor after the restored text.
            input.setSelection(typed.length());
        } else if (state == LOCKED) {
            left.addView(text("Too many wrong codes", 26,
                    Color.rgb(255, 120, 120), true), margin(14, 0));
            left.addView(text("Scan the QR code with your phone and send us your "
                    + "details. We'll unlock your TV once we've confirmed.",
                    19, Color.rgb(210, 210, 215), false), margin(12, 0));
            left.addView(text(idLine, 16, Color.rgb(150, 150, 158), false),
                    margin(14, 0));
            status = text(message, 17, Color.rgb(235, 235, 240), false);
            left.addView(status, margin(16, 0));
        } else { // REVOKED
            left.addView(text("This TV is no longer licensed.", 24,
                    Color.rgb(255, 120, 120), true), margin(14, 0));
            left.addView(text("It may have been moved to a new TV. If that's a "
                    + "surprise, scan the QR code with your phone to get in touch.",
                    19, Color.rgb(210, 210, 215), false), margin(10, 0));
            left.addView(text(idLine, 16, Color.rgb(150, 150, 158), false),
                    margin(14, 0));
            // The revoked screen ignores message; status is an empty placeholder so that setStatus
            // still has a target.
            status = text("", 16, Color.WHITE, false);
            left.addView(status);
        }

        // One QR on every screen, when a help URL is known.
        String url = Gate.helpUrl(this);
        if (url != null) {
            // Java evaluates arguments left to right, so qrCard runs first and cardParams reads
            // this card's width; the locked and revoked screens get the large card.
            hero.addView(qrCard(url, state != ENTRY), cardParams());
            shownUrl = url;
        }
        // Gives the remote a starting focus on Unlock, which exists only on the entry screen.
        if (unlock != null) unlock.requestFocus();
    }

    /** The remote-control/keyboard code entry. */
    private void buildEntry(LinearLayout c) {
        input = new EditText(this);
        input.setHint("000000");
        input.setHintTextColor(Color.rgb(110, 110, 118));
        input.setTextColor(Color.WHITE);
        input.setTextSize(34);
        input.setLetterSpacing(0.30f);
        input.setGravity(Gravity.CENTER);
        input.setSingleLine(true);
        // Number keyboard and at most six characters, matching the length check in submit.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener((v, actionId, event) -> {
            // An IME action arrives with a null event, while a hardware Enter sends a down and an
            // up event; only the down event submits, and returning true consumes both, so each
            // press submits once.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                submit();
            }
            return true;
        });
        c.addView(input, margin(20, 0));

        unlock = new Button(this);
        unlock.setText("Unlock");
        unlock.setTextSize(22);
        unlock.setTextColor(Color.WHITE);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(Color.rgb(230, 20, 20));
        fill.setCornerRadius(dp(10));
        unlock.setBackground(fill);
        unlock.setOnClickListener(v -> submit());
        // Dimmed unless focused, so the remote's focus on the button can be seen.
        unlock.setOnFocusChangeListener((v, has) -> v.setAlpha(has ? 1f : 0.75f));
        unlock.setAlpha(0.75f);
        c.addView(unlock, margin(18, 0));
    }

    /** A card holding the QR; big and prominent on the locked screens, compact on entry. */
    private View qrCard(String url, boolean prominent) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(Color.rgb(24, 24, 27));
        plate.setCornerRadius(dp(16));
        card.setBackground(plate);
        card.setPadding(dp(18), dp(18), dp(18), dp(16));

        // QrView may return a bitmap smaller than this size, so the image view is sized from the
        // bitmap itself.
        int size = dp(prominent ? 250 : 170);
        ImageView qr = new ImageView(this);
        Bitmap bmp = QrView.render(url, size);
        qr.setImageBitmap(bmp);
        qr.setScaleType(ImageView.ScaleType.FIT_XY);
        card.addView(qr, new LinearLayout.LayoutParams(
                bmp.getWidth(), bmp.getHeight()));

        // Card width is the bitmap plus 18 dp of padding on each side, stored for cardParams.
        cardW = bmp.getWidth() + dp(36);
        card.addView(text(prominent ? "Scan to contact us" : "No code yet?",
                prominent ? 20 : 17, Color.WHITE, true), margin(12, 0));
        if (!prominent) {
            card.addView(text("Scan to buy or request one", 15,
                    Color.rgb(190, 190, 198), false), margin(2, 0));
        }
        return card;
    }

    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 40 dp gap between the text column and the card.
        lp.leftMargin = dp(40);
        return lp;
    }

    private TextView text(String s, int sp, int colour, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(colour);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Full-width child with vertical margins given in dp: margin(16, 0) at density 2 gives 32 px
     * above and none below.
     */
    private LinearLayout.LayoutParams margin(int topDp, int bottomDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topDp);
        lp.bottomMargin = dp(bottomDp);
        return lp;
    }

    private void setStatus(final String message) {
        // Callable from worker threads: the update is posted to the UI thread and skipped while no
        // status view exists.
        runOnUiThread(() -> {
            if (status != null) status.setText(message);
        });
    }

    // -------------------------------------------------------------------------
    // Server status -> screen
    // -------------------------------------------------------------------------

    /** Persist ticket/name, then move to the matching screen. Called off the UI thread. */
    private void apply(final JSONObject body, final String goodMessage) {
        String st = body.optString("status");
        // Ticket and name are stored for every status, before the branch and on the calling
        // thread; a missing key passes null.
        Gate.setTicket(this, body.optString("ticket", null));
        Gate.setName(this, body.optString("name", null));
        // active skips the UI hop here because onUnlocked posts its own.
        if ("active".equals(st)) {
            onUnlocked();
            return;
        }
        runOnUiThread(() -> {
            // Work that arrives after destroy or hand-over is dropped.
            if (!alive) return;
            if ("locked".equals(st)) {
                // The screen is rebuilt only on entering the state, so repeated polls do not reset
                // it.
                if (mode != LOCKED) {
                    render(LOCKED, "Waiting for confirmation… this screen updates by itself.");
                }
            } else if ("revoked".equals(st)) {
                if (mode != REVOKED) {
                    render(REVOKED, "");
                }
            } else {
                // Code entry: rebuild only if another screen is shown or the QR URL changed.
                String url = Gate.helpUrl(this);
                // A URL that becomes null does not count as a change, so the old card stays.
                boolean urlChanged = url != null && !url.equals(shownUrl);
                if (mode != ENTRY || urlChanged) {
                    // With no new message, the current status text is carried into the rebuilt
                    // screen: a poll that passes an empty message keeps whatever register or
                    // submit last wrote.
                    String keep = goodMessage.isEmpty() && status != null
                            ? status.getText().toString() : goodMessage;
                    render(ENTRY, keep);
                } else if (!goodMessage.isEmpty()) {
                    // Same screen and same URL: only the text changes, so focus and the typed code
                    // stay as they are.
                    status.setText(goodMessage);
                }
            }
        });
    }

    // -------------------------------------------------------------------------
    // Register (idempotent)
    // -------------------------------------------------------------------------

    private void register() {
        // At most one register request runs at a time; a call that arrives meanwhile returns
        // without being queued.
        if (registerBusy) return;
        registerBusy = true;
        new Thread(() -> {
            boolean ok = false;
            try {
                // Sends the install id and package name. r.http holds the HTTP status, and the
                // branches below treat -1 as no connection.
                Gate.Result r = Gate.post("/register",
                        new JSONObject()
                                .put("installId", Gate.installId(this))
                                .put("app", getPackageName()));
                if (r.http == 200) {
                    // registered is set before apply, so the poll scheduled next passes its guard.
                    registered = true;
                    retryMs = 5000L;
                    apply(r.body, "Have a code already? Enter it below.");
                    // Every call to schedulePoll in this class runs on the UI thread, including
                    // this one.
                    runOnUiThread(this::schedulePoll);
                    ok = true;
                } else if (r.http == -1) {
                    setStatus("Connecting… we'll keep trying. If this stays, "
                            + "check your TV's internet.");
                } else {
                    setStatus("Can't reach the licence server yet. We'll keep trying.");
                }
            } catch (Exception e) {
                setStatus("Something went wrong. We'll try again in a moment.");
            } finally {
                // Cleared in finally, so an exception cannot leave register blocked before the
                // retry is scheduled.
                registerBusy = false;
                if (!ok) retryRegister();
            }
        }).start();
    }

    private void retryRegister() {
        final long delay = retryMs;
        // The current delay is used and then doubled for next time, capped at 60 s: successive
        // failures wait 5, 10, 20, 40, 60, 60… seconds.
        retryMs = Math.min(retryMs * 2, 60_000L);
        ui.postDelayed(() -> {
            // Skipped if the activity has gone or another path has already registered.
            if (alive && !registered) register();
        }, delay);
    }

    // -------------------------------------------------------------------------
    // Poll: one chain, cancelled on pause.
    // -------------------------------------------------------------------------

    private void schedulePoll() {
        // Nothing is polled before registration or after hand-over.
        if (!alive || !registered) return;
        // Clearing the whole queue keeps a single pending poll even when several paths schedule
        // one. It also drops a pending register retry, which would not run anyway because
        // registered is true here.
        ui.removeCallbacksAndMessages(null);
        ui.postDelayed(() -> {
            // A request still in flight pushes this tick back by another POLL_MS instead of
            // starting a second request; when alive is false, schedulePoll returns without
            // posting, which ends the chain.
            if (polling || !alive) { schedulePoll(); return; }
            polling = true;
            new Thread(() -> {
                try {
                    Gate.Result r = Gate.post("/status",
                            new JSONObject().put("installId", Gate.installId(this)));
                    if (r.http == 200) {
                        // Detects a lifted lock: the locked screen is shown, but the server now
                        // reports a status that is neither locked nor revoked, so apply rebuilds
                        // the entry screen with the lifted message.
                        boolean preserveWasLocked = mode == LOCKED
                                && !"locked".equals(r.body.optString("status"))
                                && !"revoked".equals(r.body.optString("status"));
                        apply(r.body, preserveWasLocked
                                ? "Your lock was lifted. Enter your new code."
                                : "");
                    }
                } catch (Exception ignored) {
                   // Offline, not lost: keep polling.
                } finally {
                    // polling is cleared before the next tick is posted, so that tick can start a
                    // request.
                    polling = false;
                    runOnUiThread(this::schedulePoll);
                }
            }).start();
        }, POLL_MS);
    }

    // -------------------------------------------------------------------------
    // Submit
    // -------------------------------------------------------------------------

    private void submit() {
        // Ignored while a check is in flight, on the locked and revoked screens, or before the
        // field exists.
        if (busy || mode != ENTRY || input == null) return;

        String code = input.getText().toString().trim();
        if (code.length() != 6) {
            setStatus("Enter the 6-digit code.");
            // Only an empty field also brings up the on-screen keypad; a partly typed code just
            // gets the message.
            if (code.isEmpty()) {
                input.requestFocus();
                // Help a remote-only customer: bring up the keypad.
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, 0);
                }
            }
            return;
        }
        // A code cannot be checked without registration: register is started (it returns at once
        // if one is already running) and the user is asked to retry.
        if (!registered) {
            register();
            setStatus("Registering, please try again in a few seconds.");
            return;
        }

        // busy and the disabled button block a second submit until the finally block re-enables
        // them on the UI thread.
        busy = true;
        unlock.setEnabled(false);
        setStatus("Checking…");

        new Thread(() -> {
            try {
                Gate.Result r = Gate.post("/activate", new JSONObject()
                        .put("installId", Gate.installId(this))
                        .put("code", code));
                // Success needs both HTTP 200 and ok true in the body; the return still runs
                // finally, which resets busy.
                if (r.http == 200 && r.body.optBoolean("ok")) {
                    onUnlocked();
                    return;
                }
                // Order matters here: a 403 whose error is revoked has to be tested before the
                // general 403 wrong-code case.
                if (r.http == -1) {
                    setStatus("No connection to the licence server.");
                } else if (r.http == 423) {
                    // 423 becomes a locked status passed through apply, so the screen change and
                    // the stored ticket follow the same path as a polled lock; a missing ticket
                    // becomes an empty string.
                    apply(new JSONObject()
                            .put("status", "locked")
                            .put("ticket", r.body.optString("ticket", "")), "");
                } else if (r.http == 403 && "revoked".equals(r.body.optString("error"))) {
                    apply(new JSONObject().put("status", "revoked"), "");
                } else if (r.http == 429) {
                    setStatus("Too many attempts. Please try again later.");
                } else if (r.http == 403) {
                    // left defaults to 0 when absent, so the message then reads Attempts left: 0.
                    int left = r.body.optInt("left", 0);
                    setStatus("Wrong code. Attempts left: " + left);
                } else {
                    setStatus("Could not check the code. Try again.");
                }
            } catch (Exception e) {
                setStatus("Something went wrong. Please try again.");
            } finally {
                runOnUiThread(() -> {
                    busy = false;
                    if (unlock != null) unlock.setEnabled(true);
                });
            }
        }).start();
    }

    // -------------------------------------------------------------------------
    // Active: mark unlocked (persisted) and present the player.
    // -------------------------------------------------------------------------

    private void onUnlocked() {
        // Stored before leaving, so the next start goes through verifyUnlocked instead of
        // registration; this can run on a worker thread.
        Gate.setUnlocked(this);
        runOnUiThread(() -> {
            // alive is cleared and the queue emptied, so no poll or retry fires after hand-over.
            alive = false;
            ui.removeCallbacksAndMessages(null);
            launchPlayer();
        });
    }

    /**
     * Launch StoreActivity, carrying any deep link the entry activity received.
     * If the activity can't be started, the gate simply stays up.
     */
    private void launchPlayer() {
        Intent out = new Intent();
        out.setClassName(getPackageName(), Gate.MAIN_ACTIVITY);
        // The data URI and extras of the intent that started this activity are passed on to the
        // player.
        if (getIntent() != null) {
            out.setData(getIntent().getData());
            if (getIntent().getExtras() != null) {
                out.putExtras(getIntent().getExtras());
            }
        }
        try {
            startActivity(out);
        } catch (Exception e) {
            return;   // stay on the gate rather than a black screen
        }
        // Reached only when the start succeeded.
        finish();
    }
}
