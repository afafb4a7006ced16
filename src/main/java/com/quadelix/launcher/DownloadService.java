/*
 * Runs one launcher job per start request as a foreground service. It reads the action and the
 * flags from the intent, shows a low-importance download notification, and runs the matching
 * Installer call on its own thread, with LauncherLog::progress as the progress callback.
 * LauncherLog counts the job as running from just before the thread starts until its finally
 * block, so the screen sees the job at once and sees it end even when it fails. An exception
 * becomes a log line plus a progress status with percent -1.
 */
package com.quadelix.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** Runs one of the screen's actions in the foreground, off the main thread, reporting through LauncherLog. */
public class DownloadService extends Service {
    private static final String CHANNEL = "downloads";

    /**
     * Started only, never bound, so binding is refused.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        String base = intent.getStringExtra("base");
        boolean withContent = intent.getBooleanExtra("withContent", false);
        boolean withSkins = intent.getBooleanExtra("withSkins", false);
        Notification.Builder notice;
        // Notification channels exist from Android O on; creating the same channel again on each
        // start leaves the one channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
            notice = new Notification.Builder(this, CHANNEL);
        } else notice = new Notification.Builder(this);
        // Every job uses notification id 1, so a second job replaces the first one's notice.
        startForeground(1, notice.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Launcher: " + action).build());
        LauncherLog.running(true);
        new Thread(() -> {
            try {
                // An action outside these cases runs nothing and goes straight to the finally
                // block; a missing action makes the switch throw, which the catch reports as a
                // failure.
                switch (action) {
                    case "install": Installer.install(this, base, withContent, withSkins, LauncherLog::progress); break;
                    case "selfupdate": Installer.updateLauncher(this, base, LauncherLog::progress); break;
                    case "checkcontent": Installer.checkContent(this, base, LauncherLog::progress); break;
                    case "backup": Installer.backup(LauncherLog::progress); break;
                    case "remove": Installer.remove(this); break;
                }
            } catch (Exception e) {
                LauncherLog.log(action + " failed: " + e.getMessage());
                // A percent of -1 is the same value LauncherLog starts with, meaning no percentage
                // is shown.
                LauncherLog.progress("failed: " + e.getMessage(), -1);
            } finally {
                // Paired with running(true) above, so the job count returns to its earlier value
                // on every path.
                LauncherLog.running(false);
                stopForeground(true);
                // stopSelf with this startId stops the service only if no later start request has
                // arrived, so a job that ends early does not stop a newer one.
                stopSelf(startId);
            }
        }, "apex-" + action).start();
        // Android does not restart the service if it kills it mid-job; the user starts the job
        // again from the screen.
        return START_NOT_STICKY;
    }
}
