package com.zenranor.store;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GateActivityTest {

    /** Starts the activity that an intent names, as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent i) throws Exception {
        Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static <T extends View> T find(View v, Class<T> type) {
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
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static String texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    @Test
    public void phoneGetsTvOnlyScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenranor.store");
        Activity gate = start(launch);
        assertTrue(gate.isFinishing());
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(TvOnlyActivity.class.getName(), next.getComponent().getClassName());

        Activity tvOnly = start(next);
        assertEquals("Store", tvOnly.getResources().getResourceEntryName(tvOnly.getApplicationInfo().theme));
        View content = tvOnly.findViewById(android.R.id.content);
        assertNotNull(find(content, ImageView.class).getDrawable());
        find(content, Button.class).performClick();
        assertTrue(tvOnly.isFinishing());
    }
}
