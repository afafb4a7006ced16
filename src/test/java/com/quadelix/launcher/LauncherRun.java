/*
 * Drives one Host session from a single test method: it types the server address, then works
 * through the press list, which always starts with Check for updates. After each press it waits
 * until LauncherLog reports no running job, steps the host ten more times, and only then reads the
 * screen fields. Started intents are printed and drained from host.started, except those whose
 * action is Host.CONFIRM, which stay in the list. Toasts and permission requests are printed only
 * when they differ from the last one printed, and the whole activity log comes once at the end.
 */
package com.quadelix.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: opens the launcher in its host, Robolectric, against -Dserver and presses the buttons
 * named in -Dpress (labels, comma-separated, in order), printing what the screen shows after each
 * and what Android was asked for since the press before. Left out of the plain test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    @Test public void run() {
        Host host = new Host();
        // Without -Dserver the run points at port 8080 on this machine.
        host.type(System.getProperty("server", "http://127.0.0.1:8080"));
        Toast toast = null;
        ShadowActivity.PermissionsRequest asked = null;
        // With -Dpress unset the string is "Check for updates," and split drops the trailing empty
        // piece, so exactly one press runs.
        for (String label : ("Check for updates," + System.getProperty("press", "")).split(",")) {
            // Skips empty entries such as the middle one in "a,,b" or a trailing comma.
            if (label.isBlank()) continue;
            host.press(label.trim());
            host.until(() -> !LauncherLog.running());
            for (int i = 0; i < 10; i++) host.step();
            // The button is read by reflection because its visibility matters here, not only its
            // text, and a hidden one prints as "(hidden)".
            View launcher = ReflectionHelpers.getField(host.activity, "launcherBtn");
            System.out.println("== " + label.trim()
                    + "\nconnection: " + host.field("connectionLabel")
                    + "\nstatus:     " + host.field("status") + "  " + host.field("percentLabel")
                    + "\ninstall:    " + host.field("installBtn")
                    + "\nlauncher:   " + (launcher.isShown() ? host.field("launcherBtn") : "(hidden)")
                    + "\ndark mode:  " + (((Switch) host.view("Dark mode")).isChecked() ? "on" : "off"));
            // Iterates over a copy because the loop removes from host.started as it goes.
            for (Intent intent : new ArrayList<>(host.started)) {
                // Confirm intents are neither printed nor removed, so they stay in host.started
                // across later presses.
                if (Host.CONFIRM.equals(intent.getAction())) continue;
                host.started.remove(intent);
                // Takes the package of an explicit component, else the intent's own package; when
                // both are null the " in ..." part is left off.
                String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
                System.out.println("opened:     " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
                        + (target != null ? " in " + target : ""));
            }
            // Compared by identity, so a toast shown once is not printed again after later presses
            // that show none.
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("toast:      " + ShadowToast.getTextOfLatestToast());
            }
            ShadowActivity.PermissionsRequest ask = shadowOf(host.activity).getLastRequestedPermission();
            // Same identity check as for toasts, so each request is printed only once.
            if (ask != null && ask != asked) {
                asked = ask;
                System.out.println("permission: " + String.join(", ", ask.requestedPermissions));
            }
        }
        System.out.println("== activity log\n" + LauncherLog.all());
    }
}
