package com.quadelix.launcher;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: opens the launcher in its host, Robolectric, against -Dserver and presses the buttons
 * named in -Dpress (labels, comma-separated, in order), printing what the screen shows after each.
 * Left out of the plain test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    @Test public void run() {
        Host host = new Host();
        host.type(System.getProperty("server", "http://127.0.0.1:8080"));
        for (String label : ("Check for updates," + System.getProperty("press", "")).split(",")) {
            if (label.isBlank()) continue;
            host.press(label.trim());
            host.until(() -> !Lab.running());
            for (int i = 0; i < 10; i++) host.step();
            View launcher = ReflectionHelpers.getField(host.activity, "launcherBtn");
            System.out.println("== " + label.trim()
                    + "\nconnection: " + host.field("connectionLabel")
                    + "\nstatus:     " + host.field("status") + "  " + host.field("percentLabel")
                    + "\ninstall:    " + host.field("installBtn")
                    + "\nlauncher:   " + (launcher.isShown() ? host.field("launcherBtn") : "(hidden)"));
        }
        System.out.println("== activity log\n" + Lab.all());
    }
}
