/*
 * Robolectric run that starts a PlatformServer and marks the host as using its test environment.
 * It grants the needed permissions, brings HostMainActivity through creation to a resumed, visible
 * state, and prints each text view on its screen.
 */
package com.torvenix;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torvenix.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the host app as Android starts it, in the test environment and against the platform
 * server's stand-in, and prints the screen it shows. Run: mvn -B test -Dtest=HostStart
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        PlatformServer server = new PlatformServer(2).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Written before the activity is built, so the flag is already in place when the
            // activity starts.
            app.getSharedPreferences("hostmain", Context.MODE_PRIVATE).edit().putBoolean("neturl", true).commit();
            TestSupport.grantPermissions();
            HostMainActivity activity = Robolectric.buildActivity(HostMainActivity.class).setup().get();
            System.out.println("== " + activity.getClass().getName() + " ==");
            print(activity.findViewById(android.R.id.content));
        } finally {
            // Stopping in finally frees the server even when startup throws.
            server.stop();
        }
    }

    /**
     * Walks the view tree depth-first in child order and prints only text views, as resource-name:
     * text. An empty EditText shows its hint in square brackets instead.
     */
    static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = view instanceof EditText && text.length() == 0 ? "[" + text.getHint() + "]" : text.getText().toString();
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + shown);
        }
    }
}
