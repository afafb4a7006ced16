package com.quadelix.launcher;

/**
 * The one log and progress state of the launcher: every job writes it, from any thread, and the
 * screen's 400 ms refresh reads it.
 */
public final class LauncherLog {
    private static final StringBuilder entries = new StringBuilder();
    private static String status = "Idle";
    private static int percent = -1;
    private static int jobs;

    private LauncherLog() {}

    public static synchronized void log(String line) { entries.append(line).append('\n'); }

    public static synchronized String all() { return entries.toString(); }

    /** Same shape as Installer.Progress, so a job hands LauncherLog::progress to Installer. */
    public static synchronized void progress(String status, int percent) {
        LauncherLog.status = status;
        LauncherLog.percent = percent;
    }

    public static synchronized String status() { return status; }

    public static synchronized int percent() { return percent; }

    public static synchronized boolean running() { return jobs > 0; }

    /** DownloadService marks a job as running from its start to its end. */
    static synchronized void running(boolean started) { jobs += started ? 1 : -1; }
}
