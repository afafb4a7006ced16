package com.quadelix.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import release.ReleaseServer;

/**
 * Android's and the user's part around the launcher under Robolectric, shared by the tests and the
 * runner: external storage and window focus, the screen, its buttons, the service that the screen
 * asks for, and the package installer (confirmation, then the result).
 */
public final class Host {
    static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";
    /** Sessions committed through the launcher, with their bytes; Android's real installer keeps them. */
    static final List<KeptSession> committed = Collections.synchronizedList(new ArrayList<>());

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    MainActivity activity;
    /** Every activity intent started since the screen opened, in order. */
    final List<Intent> started = new ArrayList<>();
    Intent last() { return started.get(started.size() - 1); }

    /** The install result that the host plays: null for success, else Android's failure message. */
    String installFailure;
    /** The last service intent that the screen asked for. */
    Intent service;

    Host() {
        clean();
        committed.clear();
        LauncherLog.progress("Idle", -1);
        ShadowEnvironment.addExternalDir("sdcard");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        until(() -> !field("connectionLabel").startsWith("Checking"));
    }

    /** A release of small random files served on 127.0.0.1; returns its address. */
    static String release(File folder, String version, int launcherCode) throws Exception {
        Random random = new Random(version.hashCode());
        for (String name : new String[]{"apex.apk", "main.obb", "patch.obb", "launcher.apk", "content.zip", "legend-skins.obb"}) {
            byte[] bytes = new byte[3000 + random.nextInt(3000)];
            random.nextBytes(bytes);
            Files.write(new File(folder, name).toPath(), bytes);
        }
        ReleaseServer.publish(folder, version, launcherCode, launcherCode + ".0");
        return "http://127.0.0.1:" + ReleaseServer.serve(folder, 0).getAddress().getPort();
    }

    static void clean() {
        Installer.deleteTree(new File(Installer.DATA_DIR).getParentFile());
        Installer.deleteTree(new File(Installer.OBB_DIR));
        Installer.deleteTree(new File(Installer.MEDIA_DIR));
        Installer.deleteTree(new File("/sdcard/ApexBackup"));
    }

    /** The text of one of the screen's TextView fields, such as "status" or "connectionLabel". */
    String field(String name) {
        return ((TextView) ReflectionHelpers.getField(activity, name)).getText().toString();
    }

    /** The first view on the screen whose text starts with the label. */
    TextView view(String label) {
        TextView found = find(activity.getWindow().getDecorView(), label);
        if (found == null) throw new AssertionError("no view labelled " + label);
        return found;
    }

    /** Whether a view whose text starts with the label is on the screen and shown. */
    boolean shows(String label) {
        TextView found = find(activity.getWindow().getDecorView(), label);
        return found != null && found.isShown();
    }

    private static TextView find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(label)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the labelled view, and the Remove of the dialog that it opens, if any; then goes on with the screen on show. */
    void press(String label) {
        view(label).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step();
        onShow();
    }

    /** Goes on with the screen on show, with window focus, once it has been rebuilt (Dark mode calls recreate()). */
    private void onShow() {
        if (controller.get() == activity) return;
        activity = controller.get();
        controller.windowFocusChanged(true);
    }

    void type(String server) {
        ((TextView) ReflectionHelpers.getField(activity, "serverBox")).setText(server);
    }

    /** Runs the host until the condition holds (30 s at most), then lets the screen's tick catch up. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) step();
        for (int i = 0; i < 3; i++) step();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out; log:\n" + LauncherLog.all());
    }

    /** Runs the host until the job that the screen started has ended. */
    void finish() { until(() -> service != null && !LauncherLog.running()); }

    /** Recreates the screen, as Android does after a configuration change. */
    void recreate() {
        controller.recreate();
        onShow();
    }

    /** One turn of Android: the main looper, the requested service, the package installer. */
    void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) {
            service = next;
            Robolectric.buildService(DownloadService.class, next).create().startCommand(0, 1);
        }
        // Robolectric hands the newest started activity first.
        int oldest = started.size();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) started.add(oldest, intent);
        for (KeptSession session : new ArrayList<>(committed)) {
            if (!session.asked) {
                session.asked = true;
                session.send(PackageInstaller.STATUS_PENDING_USER_ACTION,
                        new Intent().putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM)));
            } else if (started.removeIf(intent -> CONFIRM.equals(intent.getAction()))) {
                committed.remove(session);
                if (installFailure != null) {
                    session.send(PackageInstaller.STATUS_FAILURE,
                            new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, installFailure));
                } else {
                    session.install();
                    session.send(PackageInstaller.STATUS_SUCCESS, new Intent());
                }
            }
        }
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Registers a package as installed from the given APK, with a launcher activity so it can be opened. */
    static void installed(String pkg, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** PackageInstaller.Session as Android's installer plays it: keeps the committed bytes and status receiver. */
    @Implements(PackageInstaller.Session.class)
    public static class KeptSession extends ShadowPackageInstaller.ShadowSession {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IntentSender receiver;
        boolean asked;

        @Implementation @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            OutputStream session = super.openWrite(name, offset, length);
            return new FilterOutputStream(bytes) {
                @Override public void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
                @Override public void close() throws IOException { session.close(); }
            };
        }

        @Implementation @Override
        protected void commit(IntentSender statusReceiver) {
            receiver = statusReceiver;
            committed.add(this);
        }

        String packageName() {
            int id = ReflectionHelpers.getField(this, "sessionId");
            return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller()
                    .getSessionInfo(id).getAppPackageName();
        }

        void install() {
            try {
                File apk = File.createTempFile("installed", ".apk");
                Files.write(apk.toPath(), bytes.toByteArray());
                installed(packageName(), apk);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        void send(int status, Intent fillIn) {
            try {
                receiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                        fillIn.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new AssertionError(e);
            }
        }
    }
}
