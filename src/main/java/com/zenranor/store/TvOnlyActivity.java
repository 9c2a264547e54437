/*
 * Builds a centred column on a dark background with the app icon, a title, two lines of
 * explanation and a Close button that only finishes this activity. GateActivity opens it in place
 * of itself when the device is not a TV, so nothing here touches the licence or the store.
 */
package com.zenranor.store;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown when this app is opened on a device that is not an Android TV or TV
 * box: a plain message instead of the store. Built entirely in code.
 */
public class TvOnlyActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Density converts the dp sizes below to pixels; the int casts truncate, so 28 dp is 42 px
        // at density 1.5 and 37 px at 1.33.
        float d = getResources().getDisplayMetrics().density;

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackgroundColor(Color.rgb(12, 12, 14));
        int pad = (int) (28 * d);
        c.setPadding(pad, pad, pad, pad);

        // App icon, looked up by name.
        ImageView icon = new ImageView(this);
        // getIdentifier looks the drawable up by name at run time and returns 0 when no resource
        // matches.
        int iconId = getResources().getIdentifier("icon", "drawable", getPackageName());
        icon.setImageResource(iconId);
        // The icon is fixed at 96 dp square.
        c.addView(icon, new LinearLayout.LayoutParams(
                (int) (96 * d), (int) (96 * d)));

        TextView title = text("zenranor", 30, Color.WHITE, true);
        LinearLayout.LayoutParams title_p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title_p.topMargin = (int) (14 * d);
        c.addView(title, title_p);

        TextView err = text("Made for Android TV", 22, Color.rgb(255, 120, 120), true);
        LinearLayout.LayoutParams err_p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        err_p.topMargin = (int) (18 * d);
        c.addView(err, err_p);

        TextView desc = text("zenranor is an app store for Android TVs and TV "
                        + "boxes, so it can't run on a phone or tablet. There is nothing to set up here.",
                17, Color.rgb(210, 210, 216), false);
        desc.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams desc_p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        desc_p.topMargin = (int) (14 * d);
        c.addView(desc, desc_p);

        TextView hint = text("To use it, install it on your Android TV: "
                        + "open tvstore.example on the TV.",
                17, Color.rgb(210, 210, 216), false);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hint_p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hint_p.topMargin = (int) (14 * d);
        c.addView(hint, hint_p);

        Button close = new Button(this);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setTextSize(17);
        close.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(230, 20, 20));
        bg.setCornerRadius(10 * d);
        close.setBackground(bg);
        close.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams close_p = new LinearLayout.LayoutParams(
                (int) (220 * d), (int) (52 * d));
        // The button reuses the outer padding as its top margin, which puts it 28 dp below the
        // hint.
        close_p.topMargin = pad;
        c.addView(close, close_p);

        setContentView(c);
    }

    /**
     * Centred text sized in sp, with an optional bold face.
     */
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }
}
