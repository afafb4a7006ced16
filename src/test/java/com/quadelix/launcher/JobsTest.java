/*
 * Drives each of the screen's service actions under Robolectric, from a button press to its
 * result. Each test first writes a release with version "7" and launcher code 2 into a temporary
 * folder, serves it over HTTP through Host.release, opens the screen with a new Host and types the
 * server address. A test presses buttons, calls host.finish() to wait until the service job has
 * ended, then checks the status field, LauncherLog's text and the files on disk. The edit helper
 * rewrites the served latest.json between jobs, so one release can act as a broken or changed
 * server.
 */
package com.quadelix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.quadelix.client.InstallIO;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import release.ReleaseServer;

/** The screen's five service actions, each from its button to its outcome, against a served release. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The folder root holds both the served files and latest.json.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private String base;

    @Before public void open() throws Exception {
        // Launcher code 2 is published as version name "2.0", which updatesTheLauncher looks for
        // on its button.
        base = Host.release(folder.getRoot(), "7", 2);
        host = new Host();
        host.type(base);
    }

    /**
     * The game folders live at fixed paths outside the temporary folder, so each test removes them
     * for the next one.
     */
    @After public void clean() { Host.clean(); }

    private byte[] bytes(File file) throws Exception { return Files.readAllBytes(file.toPath()); }

    /**
     * String.replace changes nothing if the text is absent, so a typo in from quietly leaves the
     * manifest as it was.
     */
    private void edit(String from, String to) throws Exception {
        File manifest = new File(folder.getRoot(), "latest.json");
        Files.writeString(manifest.toPath(), Files.readString(manifest.toPath()).replace(from, to));
    }

    /**
     * The same lower-case hex SHA-256 form that the manifest and the .sha256 sidecar files hold.
     */
    private String sha(String name) throws Exception { return InstallIO.sha256(new File(folder.getRoot(), name)); }

    @Test public void installsResumesAndAddsFullContent() throws Exception {
        // A download that stopped short earlier resumes from its length with a Range request.
        File partial = new File(host.activity.getFilesDir(), "dl/apex.apk");
        partial.getParentFile().mkdirs();
        // The first 1000 bytes of apex.apk, with a sidecar naming the release digest, so the
        // partial file counts as a prefix of the same download.
        Files.write(partial.toPath(), java.util.Arrays.copyOf(bytes(new File(folder.getRoot(), "apex.apk")), 1000));
        Files.writeString(new File(partial.getPath() + ".sha256").toPath(), sha("apex.apk") + "\n");

        host.press("INSTALL GAME");
        host.finish();
        assertEquals("Install complete", host.field("status"));
        assertEquals("100%", host.field("percentLabel"));
        // 1000 bytes appear as 0 whole MB in the resume log line.
        assertTrue(LauncherLog.all().contains("client APK: resuming at 0 MB"));
        assertArrayEquals(bytes(new File(folder.getRoot(), "main.obb")),
                bytes(new File(Installer.OBB_DIR, "main.64003140." + Installer.PKG + ".obb")));
        assertArrayEquals(bytes(new File(folder.getRoot(), "patch.obb")),
                bytes(new File(Installer.OBB_DIR, "patch.64003140." + Installer.PKG + ".obb")));
        // Without full content chosen, the install-mode file says "skip".
        assertEquals("skip\n", Files.readString(new File(Installer.MEDIA_DIR, "content.install-mode").toPath()));
        assertEquals("7", host.activity.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getString("installed_version", ""));
        // view throws when no such button exists, so this checks that a finished install offers
        // Repair.
        host.view("REPAIR / REINSTALL");

        // A repair with full content keeps the verified game and adds content.zip, reusing the
        // declared prefix of an earlier archive's download.
        File content = new File(Installer.MEDIA_DIR, "content.zip");
        byte[] earlier = bytes(new File(folder.getRoot(), "content.zip"));
        // Byte 1500 of an earlier archive is flipped and the file is cut at 2000 bytes. Its
        // sidecar and the manifest's reuseFromSha256 both name main.obb's digest, and
        // reusePrefixBytes is 1000. Only the first 1000 bytes may be kept, and the flipped byte
        // lies beyond them. The checks below expect a resume that still ends with the release's
        // exact bytes.
        earlier[1500] ^= 1;
        Files.write(content.toPath(), java.util.Arrays.copyOf(earlier, 2000));
        Files.writeString(new File(content.getPath() + ".sha256").toPath(), sha("main.obb") + "\n");
        edit("\"content.zip\": {", "\"content.zip\": {\"reusePrefixBytes\": 1000, \"reuseFromSha256\": \"" + sha("main.obb") + "\", ");
        host.press("Full content");
        host.press("REPAIR / REINSTALL");
        host.finish();
        assertEquals("Download complete. Launch the game to finish content setup.", host.field("status"));
        assertTrue(LauncherLog.all().contains("verified installed client APK matches the release"));
        assertTrue(LauncherLog.all().contains("content: resuming at 0 MB"));
        assertTrue(LauncherLog.all().contains("content: checksum ok\n"));
        assertArrayEquals(bytes(new File(folder.getRoot(), "content.zip")), bytes(content));
        // With full content chosen, the install-mode file says "install".
        assertEquals("install\n", Files.readString(new File(Installer.MEDIA_DIR, "content.install-mode").toPath()));

        // Legend skins instead of full content.
        host.press("Full content");
        host.press("Check for updates");
        host.until(() -> host.shows("Expanded legend skins · 1 MB"));
        host.press("Expanded legend skins");
        host.press("REPAIR / REINSTALL");
        host.finish();
        assertArrayEquals(bytes(new File(folder.getRoot(), "legend-skins.obb")), bytes(new File(Installer.MEDIA_DIR, "legend-skins.obb")));
    }

    @Test public void contentMarkerWithoutTheObbFolderIsNotPrepared() throws Exception {
        // The OBB folder is missing (a plain file stands at its path, so the OBBs are staged) while
        // content.ready still holds this release's content.zip digest.
        new File(Installer.OBB_DIR).getParentFile().mkdirs();
        // An empty plain file at the OBB folder's path means the folder cannot be there; a
        // content.ready marker holding the matching digest must still not count as prepared
        // content, so content.zip is downloaded anyway.
        Files.writeString(new File(Installer.OBB_DIR).toPath(), "");
        new File(Installer.MEDIA_DIR).mkdirs();
        Files.writeString(new File(Installer.MEDIA_DIR, "content.ready").toPath(), sha("content.zip") + "\n");
        host.press("Full content");
        host.press("INSTALL GAME");
        host.finish();
        assertEquals("Download complete. Launch the game to finish content setup.", host.field("status"));
        assertArrayEquals(bytes(new File(folder.getRoot(), "content.zip")), bytes(new File(Installer.MEDIA_DIR, "content.zip")));
    }

    @Test public void installFailuresStopWithTheirReason() throws Exception {
        File apk = new File(host.activity.getFilesDir(), "dl/apex.apk");
        // Skins chosen while the server lists the pack's size without its checksum.
        edit(", \"sha256\": \"" + sha("legend-skins.obb") + "\"", "");
        host.press("Check for updates");
        host.until(() -> host.shows("Expanded legend skins · 1 MB"));
        host.press("Expanded legend skins");
        host.press("INSTALL GAME");
        host.finish();
        assertEquals("The selected download is unavailable on this server.", host.field("status"));
        assertFalse(apk.exists());
        // Pressed again so the later cases run without skins.
        host.press("Expanded legend skins");

        // A file that fails its checksum is fetched once more from zero, then removed.
        edit(sha("apex.apk"), sha("main.obb"));
        host.press("INSTALL GAME");
        host.finish();
        assertTrue(host.field("status").startsWith("client APK: checksum still wrong after re-download."));
        assertTrue(LauncherLog.all().contains("client APK: checksum mismatch"));
        assertFalse(apk.exists());

        // A folder without room stops at once.
        ReleaseServer.publish(folder.getRoot(), "7", 2, "2.0");
        // A declared size of 2^50 bytes exceeds any folder's usable space, so the status starts
        // with the message that InstallIO.requireSpace builds.
        edit("\"apex.apk\": {\"size\": " + new File(folder.getRoot(), "apex.apk").length(), "\"apex.apk\": {\"size\": 1125899906842624");
        host.press("INSTALL GAME");
        host.finish();
        assertTrue(host.field("status").startsWith("Not enough free space"));

        // Android reports the install as failed.
        ReleaseServer.publish(folder.getRoot(), "7", 2, "2.0");
        // Host plays this failure after the confirmation step; the status shows Android's text
        // unchanged, and no installer session is left open.
        host.installFailure = "INSTALL_FAILED_INVALID_APK";
        host.press("INSTALL GAME");
        host.finish();
        assertEquals("INSTALL_FAILED_INVALID_APK", host.field("status"));
        assertTrue(host.app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test public void updatesTheLauncher() throws Exception {
        host.press("Check for updates");
        host.until(() -> host.shows("UPDATE LAUNCHER TO v2.0"));
        host.press("UPDATE LAUNCHER TO v2.0");
        host.finish();
        // Host's KeptSession registers the committed bytes as the launcher's own package, so its
        // sourceDir must equal the served launcher.apk.
        assertArrayEquals(bytes(new File(folder.getRoot(), "launcher.apk")), bytes(new File(host.app.getPackageManager()
                .getApplicationInfo(host.app.getPackageName(), 0).sourceDir)));
    }

    @Test public void checksSavedContent() throws Exception {
        host.press("Check saved full content");
        host.finish();
        // With no saved archive, the check reports that and starts no download.
        assertEquals("No saved content.zip to check. No download was started.", host.field("status"));
        File saved = new File(Installer.MEDIA_DIR, "content.zip");
        saved.getParentFile().mkdirs();
        Files.copy(new File(folder.getRoot(), "content.zip").toPath(), saved.toPath());
        host.press("Check saved full content");
        host.finish();
        assertEquals("saved content verified", host.field("status"));
        // Same length, different bytes, so only the content comparison can tell the file from the
        // release.
        Files.write(saved.toPath(), new byte[(int) saved.length()]);
        host.press("Check saved full content");
        host.finish();
        assertEquals("Saved content does not match. Copy the activity log; no files were changed.", host.field("status"));
    }

    @Test public void backsUpGameFiles() throws Exception {
        new File(Installer.DATA_DIR).mkdirs();
        new File(Installer.OBB_DIR).mkdirs();
        Files.writeString(new File(Installer.DATA_DIR, "save.dat").toPath(), "save");
        Files.writeString(new File(Installer.OBB_DIR, "main.obb").toPath(), "obb");
        host.press("Back up game files");
        host.finish();
        assertEquals("backup complete", host.field("status"));
        // The backup makes one folder under /sdcard/ApexBackup, with the data files under files/
        // and the OBBs under obb/.
        File[] backups = new File("/sdcard/ApexBackup").listFiles();
        assertEquals(1, backups.length);
        assertEquals("save", Files.readString(new File(backups[0], "files/save.dat").toPath()));
        assertEquals("obb", Files.readString(new File(backups[0], "obb/main.obb").toPath()));
    }

    @Test public void removesGameAndData() throws Exception {
        new File(Installer.DATA_DIR).mkdirs();
        new File(Installer.OBB_DIR).mkdirs();
        // Host.press also clicks the positive button of the confirmation dialog.
        host.press("Remove game & local data");
        host.finish();
        // Removal deletes the parent of the data folder as well as the OBB folder.
        assertFalse(new File(Installer.DATA_DIR).getParentFile().exists());
        assertFalse(new File(Installer.OBB_DIR).exists());
        // Uninstalling is left to Android: the newest activity started is an ACTION_DELETE for the
        // game's package.
        Intent uninstall = host.last();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + Installer.PKG, uninstall.getDataString());
    }
}
