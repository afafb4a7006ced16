/*
 * Robolectric tests that build the launcher screen through Host, press its controls by label and
 * check both the screen and what Android was asked for: themes, started intents, service extras,
 * clipboard, permission requests and progress. Preferences are committed before a Host is built,
 * because the screen reads them when it starts. Update checks run against release files in a
 * temporary folder, and background results are awaited with host.until rather than read at once.
 * Host.clean runs after every test.
 */
package com.quadelix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Switch;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that run on the screen itself. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Holds the release files and the file used for the installed game; JUnit deletes it after
     * each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, including a failed one.
     */
    @After public void clean() { Host.clean(); }

    /**
     * Writes to the same "launcher" preferences file the tests read back; a Boolean is stored as a
     * boolean and anything else is cast to String.
     */
    private static void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("launcher", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the value is stored before the next Host is built.
        editor.commit();
    }

    /**
     * Returns the first view whose text, or content description when that flag is given, contains
     * the given text; no match throws IndexOutOfBoundsException and fails the test.
     */
    private static View found(Host host, String text, int flags) {
        ArrayList<View> views = new ArrayList<>();
        host.activity.getWindow().getDecorView().findViewsWithText(views, text, flags);
        return views.get(0);
    }

    @Test public void opensInTheSavedThemeAndSwitchesIt() {
        // Each round saves the theme first and then builds a fresh Host, so the starting theme
        // comes from preferences.
        for (boolean dark : new boolean[]{true, false}) {
            prefs("dark_mode", dark);
            Host host = new Host();
            assertEquals(dark ? R.style.AspireDarkTheme : R.style.AspireLightTheme, (int) shadowOf(host.activity).callGetThemeResId());
            assertTrue(host.shows("A NEW HORIZON."));
            assertTrue(found(host, "LAUNCHER 1.0", View.FIND_VIEWS_WITH_TEXT).isShown());
            // The banner has no text, so it is found by part of its content description.
            ImageView banner = (ImageView) found(host, "Horizon in the", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(R.drawable.aspire_banner, shadowOf(banner.getDrawable()).getCreatedFromResId());
            host.press("Dark mode");
            assertEquals(!dark, ((Switch) host.view("Dark mode")).isChecked());
            // The default passed is the old value, so a missing key reads as unchanged and fails
            // the check.
            assertEquals(!dark, host.app.getSharedPreferences("launcher", Context.MODE_PRIVATE).getBoolean("dark_mode", dark));
            // The same activity now carries the other theme, with no new Host built.
            assertEquals(dark ? R.style.AspireLightTheme : R.style.AspireDarkTheme, (int) shadowOf(host.activity).callGetThemeResId());
        }
    }

    @Test public void checksForUpdates() throws Exception {
        // Publishes bundle 7 with launcher code 1 in the folder and returns the base address,
        // while the installed version is set to the older 6.
        String base = Host.release(folder.getRoot(), "7", 1);
        prefs("installed_version", "6");
        Host host = new Host();
        // Spaces and a trailing slash are typed on purpose; the box must read exactly the base
        // after Check.
        host.type("  " + base + "/ ");
        host.press("Check for updates");
        assertEquals(base, host.field("serverBox"));
        host.until(() -> host.field("connectionLabel").equals("Release available · Bundle 7"));
        host.until(() -> host.shows("Expanded legend skins · 1 MB"));
        assertTrue(host.shows("UPDATE GAME"));
        assertFalse(host.shows("UPDATE LAUNCHER"));
        // Republishing with launcher code 2 and name 2.0 turns the update button into a launcher
        // update on the next check.
        release.ReleaseServer.publish(folder.getRoot(), "7", 2, "2.0");
        host.press("Check for updates");
        host.until(() -> host.shows("UPDATE LAUNCHER TO v2.0"));
        // With latest.json gone the next check must report the release list as unavailable.
        new File(folder.getRoot(), "latest.json").delete();
        host.press("Check for updates");
        host.until(() -> host.field("connectionLabel").equals("Release list unavailable · tap INSTALL to retry"));
    }

    @Test public void playsTheInstalledGame() throws Exception {
        Host host = new Host();
        host.press("PLAY");
        // With nothing installed, PLAY logs the IllegalStateException rather than starting
        // anything.
        assertTrue(LauncherLog.all().contains("launch failed: java.lang.IllegalStateException: Install the game first"));
        // Registers the game package as installed, backed by an empty temporary file.
        Host.installed(Installer.PKG, folder.newFile());
        host.press("PLAY");
        Intent launch = host.last();
        assertEquals(Installer.PKG, launch.getComponent().getPackageName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void opensAccountAndLinks() {
        Host host = new Host();
        // Pairs of button label and the exact address each press must open.
        String[][] links = {{"CREATE ACCOUNT", "https://launcher-server.example/register?from=launcher"},
                {"FAQ", "https://launcher-server.example/faq"}, {"DISCORD", "https://discord.gg/EXAMPLE"},
                {"WEBSITE", "https://launcher-server.example/"}};
        for (String[] link : links) {
            host.press(link[0]);
            // Each press is checked against the newest started intent.
            Intent opened = host.last();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
    }

    @Test public void sendsTheOptionalDownloads() throws Exception {
        String base = Host.release(folder.getRoot(), "7", 1);
        // Set before the Host is built, so the checkbox starts checked.
        prefs("with_skins", true);
        Host host = new Host();
        CheckBox skins = (CheckBox) host.view("Expanded legend skins");
        assertTrue(skins.isChecked());
        host.type(base);
        host.press("Check for updates");
        host.until(() -> host.shows("Expanded legend skins · 1 MB"));
        // The release list is removed before the install, and the service is still started with
        // the chosen extras.
        new File(folder.getRoot(), "latest.json").delete();
        host.press("INSTALL GAME");
        host.finish();
        // Each default is the opposite of the expected value, so a missing extra fails.
        assertTrue(host.service.getBooleanExtra("withSkins", false));
        assertFalse(host.service.getBooleanExtra("withContent", true));

        // Full content takes over from the skins choice: the checkbox is disabled, its text
        // changes, and withSkins goes out false.
        host.press("Full content");
        assertFalse(skins.isEnabled());
        assertEquals("Expanded legend skins included", skins.getText().toString());
        host.press("INSTALL GAME");
        host.finish();
        assertFalse(host.service.getBooleanExtra("withSkins", true));
        assertTrue(host.service.getBooleanExtra("withContent", false));
        // This recovery button starts the service with withContent false even though Full content
        // is checked.
        host.press("Check saved full content");
        host.finish();
        assertFalse(host.service.getBooleanExtra("withContent", true));
    }

    @Test public void panelsAndChoicesSurviveARebuild() {
        Host host = new Host();
        // Opening a panel turns its trailing "+" into "−", which is how the later checks see it is
        // open.
        host.press("SETUP & RECOVERY  +");
        host.press("ACTIVITY LOG  +");
        assertTrue(host.shows("Check saved full content"));
        host.press("Copy log for support");
        // The copied clip must equal the whole activity log.
        assertEquals(LauncherLog.all(), ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        host.press("Full content");
        host.type("http://127.0.0.1:9");
        // After recreate the open panels, the checkbox and the typed address must all come back.
        host.recreate();
        assertTrue(host.shows("SETUP & RECOVERY  −"));
        assertTrue(host.shows("ACTIVITY LOG  −"));
        assertTrue(((CheckBox) host.view("Full content")).isChecked());
        assertEquals("http://127.0.0.1:9", host.field("serverBox"));
        // Closing the panel again hides its buttons.
        host.press("SETUP & RECOVERY  −");
        assertFalse(host.shows("Check saved full content"));
    }

    @Test public void asksForFileAccessAndNotifications() {
        Host host = new Host();
        // The notification permission is requested as soon as the screen starts.
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denies all-files access for this app so that the install path has to stop and ask.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.press("INSTALL GAME");
        // No install service may start while file access is missing.
        assertNull(host.service);
        assertEquals("Allow file access, then tap Install again", host.field("status"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, host.last().getAction());
        // The dedicated button opens the same settings screen.
        host.press("Allow file access");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, host.last().getAction());
    }

    @Test public void progressFollowsTheRunningJob() {
        Host host = new Host();
        ProgressBar bar = ReflectionHelpers.getField(host.activity, "bar");
        // Drives the screen only through LauncherLog; host.step is needed before the fields
        // reflect each change.
        LauncherLog.running(true);
        LauncherLog.progress("downloading main.obb  8 MB", 42);
        host.step();
        assertEquals("downloading main.obb  8 MB", host.field("status"));
        assertEquals("42%", host.field("percentLabel"));
        assertEquals(42, bar.getProgress());
        assertEquals("WORKING…", host.field("installBtn"));
        assertFalse(host.view("WORKING…").isEnabled());
        // A percent of -1 switches the bar to indeterminate.
        LauncherLog.progress("copying", -1);
        host.step();
        assertTrue(bar.isIndeterminate());
        // Once the job stops, the "failed: " prefix is dropped from the status, the bar leaves
        // indeterminate mode and the install button is enabled again.
        LauncherLog.running(false);
        LauncherLog.progress("failed: timeout", -1);
        host.step();
        assertEquals("timeout", host.field("status"));
        assertFalse(bar.isIndeterminate());
        assertTrue(host.view("INSTALL GAME").isEnabled());
    }
}
