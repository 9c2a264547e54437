/*
 * The store screen that GateActivity hands over to once the licence is active. It updates apps:
 * one named by the forwarded package extra (an SDK app's Update button) at once, or, with Update
 * all, every app this store installed whose /status reply says update. An update downloads the
 * APK from the server and commits it in a PackageInstaller session whose result goes to
 * InstallReceiver; the failures that InstallReceiver broadcasts show in the status line.
 * Network and install work runs on plain threads and comes back through runOnUiThread.
 */
package com.zenranor.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** zenranor store: keeps the apps it installed up to date. */
public class StoreActivity extends Activity {

    private TextView status;

    /** Shows InstallReceiver's failure message while this screen is visible. */
    private final BroadcastReceiver failed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            status.setText("Update failed: " + intent.getStringExtra("message"));
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        float d = getResources().getDisplayMetrics().density;
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackgroundColor(Color.rgb(12, 12, 14));

        c.addView(text("zenranor", 44, Color.WHITE, true));
        c.addView(text(Gate.idLine(this), 16, Color.rgb(150, 150, 158), false));
        status = text("", 20, Color.rgb(235, 235, 240), false);
        c.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button all = new Button(this);
        all.setText("Update all");
        all.setTextSize(22);
        all.setTextColor(Color.WHITE);
        all.setAllCaps(false);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(Color.rgb(230, 20, 20));
        fill.setCornerRadius(10 * d);
        all.setBackground(fill);
        all.setOnClickListener(v -> new Thread(this::updateAll).start());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (300 * d), (int) (56 * d));
        lp.topMargin = (int) (22 * d);
        c.addView(all, lp);
        setContentView(c);
        all.requestFocus();

        // An SDK app's Update button names the app to update; the gate forwards it here.
        String pkg = getIntent().getStringExtra("package");
        if (pkg != null) new Thread(() -> update(pkg)).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(failed, new IntentFilter(InstallReceiver.ACTION_FAILED), RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(failed);
    }

    /** Asks /status for each app this store installed and updates those it says are outdated. */
    private void updateAll() {
        setStatus("Checking for updates…");
        int found = 0;
        for (PackageInfo pi : getPackageManager().getInstalledPackages(0)) {
            if (!getPackageName().equals(getPackageManager().getInstallerPackageName(pi.packageName))) continue;
            try {
                Gate.Result r = Gate.post("/status", new JSONObject()
                        .put("installId", Gate.installId(this))
                        .put("app", pi.packageName)
                        .put("vc", pi.versionCode));
                if (r.http == 200 && r.body.optBoolean("update")) {
                    found++;
                    update(pi.packageName);
                }
            } catch (Exception ignored) {
                // A JSON error on one app does not stop the others.
            }
        }
        if (found == 0) setStatus("Everything is up to date.");
    }

    /** Downloads pkg's APK and commits it in an install session. Runs on a worker thread. */
    private void update(String pkg) {
        setStatus("Downloading " + pkg + "…");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(Gate.API_BASE + "/apk/" + pkg).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            int code = c.getResponseCode();
            if (code != 200) {
                setStatus("Couldn't download " + pkg + ": the store answered " + code + ".");
                return;
            }
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(pkg);
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = c.getInputStream();
                     OutputStream out = session.openWrite(pkg + ".apk", 0, -1)) {
                    in.transferTo(out);
                }
                // Mutable, so the installer can add its status extras for InstallReceiver.
                PendingIntent result = PendingIntent.getBroadcast(this, id,
                        new Intent(this, InstallReceiver.class), PendingIntent.FLAG_MUTABLE);
                session.commit(result.getIntentSender());
            }
            setStatus("Installing " + pkg + "…");
        } catch (Exception e) {
            setStatus("Couldn't download " + pkg + ": no connection to the store.");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void setStatus(String message) {
        runOnUiThread(() -> status.setText(message));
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
}
