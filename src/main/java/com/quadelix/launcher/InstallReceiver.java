/*
 * Turns PackageInstaller's status broadcast into Installer calls. A request for user action hands
 * Android's confirmation intent to Installer.confirmInstall; every other status ends the session
 * through Installer.finishInstall, with a null message for success.
 */
package com.quadelix.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives PackageInstaller's status broadcast for the session that Installer.installApk committed. */
public class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int session = intent.getIntExtra(Installer.INSTALL_SESSION, -1);
        // A missing status counts as a failure, so the else branch still ends the session.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Installer.confirmInstall(session, intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Installer.finishInstall(session, null);
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Android's own message wins; otherwise the numeric status at least tells which
            // failure it was.
            Installer.finishInstall(session, message != null ? message
                    : "Android could not install the package (status " + status + ")");
        }
    }
}
