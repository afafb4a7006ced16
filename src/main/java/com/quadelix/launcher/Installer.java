/*
 * Downloads a release described by a remote latest.json manifest, then installs the game APK,
 * places its OBB files and optionally fetches extra content; it also checks saved content, backs
 * up, removes, and updates the launcher itself. install drives the main flow: readManifest
 * validates sizes and SHA-256 digests, fetchVerified and fetch download with HTTP Range resume,
 * and a digest sidecar ties each partial file to one release. placeObb and copyInto move OBBs into
 * the shared OBB directory, or into a staging directory when that fails. installApk commits a
 * PackageInstaller session and blocks until confirmInstall, showInstallConfirmation and
 * finishInstall, which share the volatile activeInstall under its lock, report a confirmation
 * dialog or a terminal result.
 */
package com.quadelix.launcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.quadelix.client.ContentSetup;
import com.quadelix.client.InstallIO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class Installer {

    /**
     * Receives a phase text and a percent; values from pct are 0 to 99, or -1 when the total is
     * unknown, and 100 is passed only by explicit completion updates.
     */
    public interface Progress { void update(String phase, int percent); }

    public static final String PKG = "com.ea.gp.apexlegendsmobilefps";
    /**
     * DATA_DIR, OBB_DIR and MEDIA_DIR are the three shared-storage trees under PKG that this class
     * writes, backs up or deletes.
     */
    public static final String DATA_DIR = "/sdcard/Android/data/" + PKG + "/files";
    public static final String OBB_DIR = "/sdcard/Android/obb/" + PKG;

    /** If the shell cannot write /sdcard/Android/obb, OBBs are staged here for the game to place itself. */
    public static final String MEDIA_DIR = "/sdcard/Android/media/" + PKG;
    /**
     * placeObb copies an OBB here only after the copy into OBB_DIR throws, and writeStageMarker
     * puts its .pending marker in this directory.
     */
    public static final String OBB_STAGE = MEDIA_DIR + "/obb";

    public static final String UE4_DIR = DATA_DIR + "/UE4Game/AClient/AClient";
    public static final String PROJECT_DIR = DATA_DIR + "/UE4Game/AClient";

    /**
     * Bounds fetch's retry loop for one file; the sleep between attempts doubles from BACKOFF_MIN
     * and is capped at BACKOFF_MAX, giving 3, 6, 12, 24, 30, 30 ... seconds.
     */
    private static final int MAX_ATTEMPTS = 30;
    private static final long BACKOFF_MIN = 3000;
    private static final long BACKOFF_MAX = 30000;

    private Installer() {}

    /**
     * Parsed manifest: sizes and hashes are keyed by file name such as "main.obb"; the two reuse
     * fields come from the content.zip entry and default to 0 and "", which migrateContentPrefix
     * treats as no reuse.
     */
    private static final class BundleInfo {
        String version;
        final Map<String,Long> sizes = new HashMap<>();
        final Map<String,String> hashes = new HashMap<>();
        long contentReusePrefix;
        String contentReuseHash = "";
    }

    /**
     * One PackageInstaller session: finished counts down exactly once in finishInstall,
     * confirmation holds a system dialog intent until it is shown, and a non-null error marks
     * failure; these fields change only while holding the attempt's lock.
     */
    private static final class InstallAttempt {
        final int id;
        final Progress progress;
        final CountDownLatch finished = new CountDownLatch(1);
        Intent confirmation;
        String error;
        InstallAttempt(int id, Progress progress) {
            this.id = id;
            this.progress = progress;
        }
    }

    /**
     * Extra key carrying the session id in the broadcast intent sent to InstallReceiver.
     */
    static final String INSTALL_SESSION = "com.quadelix.launcher.session";

    /**
     * Volatile so callbacks on other threads see the attempt installApk publishes before it
     * commits; installApk clears it in its finally block.
     */
    private static volatile InstallAttempt activeInstall;

    /**
     * A null intent ends the attempt with an error at once instead of leaving installApk to wait
     * for its timeout; intents for a session id other than the current one are ignored.
     */
    static void confirmInstall(int sessionId, Intent intent) {
        if (intent == null) {
            finishInstall(sessionId, "Android did not provide an install confirmation dialog");
            return;
        }
        InstallAttempt attempt = activeInstall;
        if (attempt == null || attempt.id != sessionId) return;
        synchronized (attempt) {
            // Rechecked under the lock because installApk's finally may have cleared
            // activeInstall, or finishInstall may already have counted down, after the
            // unsynchronized read above.
            if (activeInstall != attempt || attempt.finished.getCount() == 0) return;
            attempt.confirmation = intent;
            // The dialog is not opened here; it waits in confirmation until
            // showInstallConfirmation runs from an Activity with window focus.
            attempt.progress.update("Open Aspire: Vibez to confirm the Android install", -1);
        }
    }

    /** Resume a pending confirmation from the launcher Activity while it has window focus. */
    static void showInstallConfirmation(Activity activity) {
        InstallAttempt attempt = activeInstall;
        // Without window focus the stored intent stays put, so a later call can still open it.
        if (attempt == null || !activity.hasWindowFocus()) return;
        synchronized (attempt) {
            if (activeInstall != attempt || attempt.confirmation == null) return;
            Intent intent = attempt.confirmation;
            // Cleared before startActivity so one stored confirmation opens the dialog at most
            // once; a later confirmInstall can store another.
            attempt.confirmation = null;
            try {
                activity.startActivity(intent);
                attempt.progress.update("Waiting for Android install confirmation", -1);
            } catch (RuntimeException systemRefused) {
                LauncherLog.log("Cannot open Android install confirmation: " + systemRefused);
                // Fails the attempt now rather than letting installApk wait out its timeout;
                // finishInstall takes the same lock again, which Java's reentrant monitors allow.
                finishInstall(attempt.id, "Could not open Android's install confirmation. Try again.");
            }
        }
    }

    /**
     * A null error means success; only the first terminal call for the current attempt counts,
     * because later calls find the latch already at zero and return.
     */
    static void finishInstall(int sessionId, String error) {
        InstallAttempt attempt = activeInstall;
        if (attempt == null || attempt.id != sessionId) return;
        synchronized (attempt) {
            if (activeInstall != attempt || attempt.finished.getCount() == 0) return;
            // Terminal callback is authoritative. Do not leave a reopenable popup behind.
            attempt.confirmation = null;
            attempt.error = error;
            // error is written before the countdown, and the latch's happens-before ordering lets
            // installApk read it right after await returns.
            attempt.finished.countDown();
        }
    }

    /**
     * Blocks on network I/O and on installApk's latch, so callers run it off the UI thread; when
     * both flags are true, only content.zip is chosen as the optional file.
     */
    public static void install(Context ctx, String bundle, boolean withContent, boolean withLegendSkins,
                               Progress p) throws IOException {
        // Strips one trailing slash so that bundle + "/latest.json" and bundle + "/" + name join
        // with a single slash.
        if (bundle.endsWith("/")) bundle = bundle.substring(0, bundle.length() - 1);
        File dl = new File(ctx.getFilesDir(), "dl");
        mkdirs(dl);

        BundleInfo info = readManifest(bundle);
        SharedPreferences prefs = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // True when the manifest version equals the last version this method recorded; it turns
        // off the marker-based reuse shortcuts below for content.zip and for the legend-skins
        // marker.
        boolean alreadyPublished = info.version.equals(prefs.getString("installed_version", ""));
        // For example withContent=false, withLegendSkins=true yields "legend-skins.obb"; both
        // false yields null and a base install of three files.
        String optionalName = withContent ? "content.zip" : withLegendSkins ? "legend-skins.obb" : null;
        Long optionalBytes = info.sizes.get(optionalName);
        String optionalDigest = info.hashes.get(optionalName);
        // readManifest already requires content.zip, so this check mainly rejects a manifest
        // lacking a valid legend-skins.obb entry, and it does so before any download starts.
        if (optionalName != null && (optionalBytes == null || optionalBytes <= 0
                || optionalDigest == null || !optionalDigest.matches("[a-fA-F0-9]{64}"))) {
            throw new IOException("The selected download is unavailable on this server.");
        }
        // Positions are fixed: 0 APK, 1 main OBB, 2 patch OBB, 3 optional file; the code below
        // reads sizes[0] to sizes[3] by these indices.
        String[] files = optionalName != null
                ? new String[]{"apex.apk", "main.obb", "patch.obb", optionalName}
                : new String[]{"apex.apk", "main.obb", "patch.obb"};
        long[] sizes = new long[files.length];
        long total = 0;
        // Unboxing cannot hit null here because every name was validated above. Example: 100, 2000
        // and 300 MB give total 2400 MB, and after the APK and main OBB pct reports 2100*100/2400
        // = 87.
        for (int i = 0; i < files.length; i++) {
            sizes[i] = info.sizes.get(files[i]);
            total += sizes[i] > 0 ? sizes[i] : 0;
        }
        // A shift by 20 converts bytes to whole MiB, truncating.
        LauncherLog.log("payload " + (total >> 20) + " MB across " + files.length + " files"
                + (withContent ? " (with full content)" : " (base install - content skipped)"));
        if (!withContent) LauncherLog.log("note: full content is optional; the client rebuilds what it needs from the OBBs");

        long done = 0;
        Map<String,String> hashes = info.hashes;
        String apexSha = hashes.get("apex.apk");
        // Set when the game still has content to unpack on its first launch.
        boolean setupPending = withContent || withLegendSkins;

        // Skip the package installer when the genuine APK is already installed.
        if (installedMatches(ctx, sizes[0], apexSha)) {
            LauncherLog.log("verified installed client APK matches the release - skipping the system install");
        } else {
            // The APK goes to the private dl directory; after the system install, installedMatches
            // re-reads the installed file, so a different or declined install fails below instead
            // of passing.
            File apk = new File(dl, "apex.apk");
            p.update("Downloading game APK", pct(done, total));
            fetchVerified(bundle, "apex.apk", apk, sizes[0], p,
                    "client APK", done, total, hashes);
            p.update("Waiting for the Android installer", pct(done + sizes[0], total));
            // Blocks until finishInstall reports a result or the 180-second wait in installApk
            // expires.
            installApk(ctx, PKG, apk, p);
            if (!installedMatches(ctx, sizes[0], apexSha)) {
                throw new IOException("Android finished installing, but the installed game APK could not "
                        + "be verified. Try again.");
            }
            LauncherLog.log("Verified the installed game APK matches bundle " + info.version);
        }
        // Advanced even when the install was skipped, so later percentages stay proportional to
        // total.
        done += sizes[0];

        File mediaDir = new File(MEDIA_DIR);
        mkdirs(mediaDir);
        File contentMode = new File(mediaDir, "content.install-mode");
        // Passes "install" or "skip" for the content.install-mode file in MEDIA_DIR, according to
        // withContent.
        ContentSetup.ready(contentMode, withContent ? "install" : "skip");
        LauncherLog.log("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "; Android "
                + Build.VERSION.RELEASE + "; launcher free=" + (dl.getUsableSpace() >> 20)
                + " MB; shared free=" + (mediaDir.getUsableSpace() >> 20) + " MB");

        File main = new File(dl, "main.obb");
        p.update("main.obb", pct(done, total));
        fetchVerified(bundle, "main.obb", main, sizes[1], p, "main.obb", done, total, hashes);
        done += sizes[1];
        // placeObb returns true only when the file went to OBB_STAGE; the |= below makes either
        // OBB's staging trigger the marker.
        boolean needsStage = placeObb(main, "main.64003140." + PKG + ".obb", "main.obb");

        File patch = new File(dl, "patch.obb");
        p.update("patch.obb", pct(done, total));
        fetchVerified(bundle, "patch.obb", patch, sizes[2], p, "patch.obb", done, total, hashes);
        done += sizes[2];
        needsStage |= placeObb(patch, "patch.64003140." + PKG + ".obb", "patch.obb");

        // If the shell cannot write /sdcard/Android/obb, the staged files have to be placed by the
        // game the first time it runs; the marker tells it to do so.
        if (needsStage) {
            // Written only after both OBBs are handled, so the marker never announces a
            // half-staged pair.
            writeStageMarker();
            p.update("OBB data staged - the game places it on first launch", 99);
        }

        if (withContent) {
            // Prepared content is reused only when this release was not already recorded and the
            // content.ready marker holds the current content.zip digest.
            boolean preparedContentMatches = !alreadyPublished
                    && hasPreparedContent(hashes.get("content.zip"));
            if (preparedContentMatches) {
                LauncherLog.log("Reusing prepared Full Content for the same archive checksum");
                setupPending = false;
            } else {
            // Both files live in MEDIA_DIR here, while older runs kept the partial in the private
            // dl directory.
            File content = new File(mediaDir, "content.zip");
            File oldContentLocation = new File(dl, "content.zip");
            // A missing target has length 0, so the old partial is moved whenever it holds more
            // bytes; its digest sidecar comes too, so fetchVerified keeps resuming it instead of
            // deleting it.
            if (oldContentLocation.isFile() && oldContentLocation.length() > content.length()) {
                p.update("keeping your existing content download", 99);
                copyInto(oldContentLocation, content);
                File oldDigest = new File(oldContentLocation.getPath() + ".sha256");
                if (oldDigest.isFile()) copyInto(oldDigest, new File(content.getPath() + ".sha256"));
                oldContentLocation.delete();
            }
            // Content rebuilds use a known archive prefix. Reuse only the bytes-on-disk prefix, then
            // let HTTP resume append the changed tail.  The SHA-256 sidecar verifies the result.
            migrateContentPrefix(content, info.contentReusePrefix,
                    info.contentReuseHash, hashes.get("content.zip"));
            // The reuse prefix has been prepared, and fetch continues from whatever length the
            // file now has.
            p.update("content (resumes from saved progress)", pct(done, total));
            // sizes[3] is the content.zip size in this branch because optionalName is content.zip.
            fetchVerified(bundle, "content.zip", content, sizes[3], p, "content",
                    done, total, hashes);
            p.update("content ready - the game finishes setup on first launch", 99);
            LauncherLog.log("Full content downloaded to " + content + "; the game unpacks it on first launch.");
            }
        } else if (withLegendSkins) {
            // Prepared full content counts as having the skins, and the legend-skins.ready marker
            // counts only when this release was not already recorded.
            boolean skinsAlreadyInstalled = hasPreparedContent(hashes.get("content.zip"))
                    || (!alreadyPublished && markerMatches("legend-skins.ready", optionalDigest));
            if (skinsAlreadyInstalled) {
                LauncherLog.log("Reusing the installed legend skin assets");
                setupPending = false;
            } else {
            // The skins file is downloaded into MEDIA_DIR under its manifest name; no OBB
            // placement happens for it here.
            File skins = new File(mediaDir, optionalName);
            p.update("Downloading legend skins", pct(done, total));
            fetchVerified(bundle, optionalName, skins, sizes[3], p, "legend skins",
                    done, total, hashes);
            }
        }

        // Recorded only after every step succeeded; any exception above leaves the previous value,
        // so a failed run never makes alreadyPublished true.
        prefs.edit().putString("installed_version", info.version).apply();
        p.update(setupPending
                ? "Download complete. Launch the game to finish content setup."
                : "Install complete", 100);
        LauncherLog.log("INSTALL COMPLETE");
    }

    /** A finished OBB is not enough proof that the Full Content archive is ready.
     *  Trust only the checksum marker plus a content OBB in the OBB directory. */
    private static boolean hasPreparedContent(String expectedContentZipSha256) {
        // The content.ready marker must hold the expected archive digest before the OBB directory
        // is even listed.
        if (!markerMatches("content.ready", expectedContentZipSha256)) return false;
        try {
            File[] files = new File(OBB_DIR).listFiles();
            if (files == null) return false;
            for (File file : files) {
                // Matches names such as content0.x.obb through content4.x.obb; content5.x.obb does
                // not match.
                if (file.isFile() && file.getName().matches("content[0-4]\\..+\\.obb")) return true;
            }
        } catch (SecurityException unavailable) {
            // An unreadable OBB directory counts as not prepared.
        }
        return false;
    }

    /**
     * Only the marker's first line is compared, ignoring case; a missing file throws
     * FileNotFoundException and an empty file yields a null line, and both return false.
     */
    private static boolean markerMatches(String name, String expected) {
        File marker = new File(MEDIA_DIR, name);
        try (BufferedReader reader = new BufferedReader(new FileReader(marker))) {
            String savedDigest = reader.readLine();
            return expected.equalsIgnoreCase(savedDigest);
        } catch (IOException | SecurityException invalidOrUnavailableMarker) {
            return false;
        }
    }

    private static int pct(long done, long total) {
        // Integer percent capped at 99, e.g. done 2100 of total 2400 gives 87 and done equal to
        // total gives 99; a non-positive total gives -1.
        return total <= 0 ? -1 : (int) Math.min(99, done * 100 / total);
    }

    /** Verify one retained content.zip download without contacting the remote bundle body. */
    public static void checkContent(Context ctx, String bundle, Progress p) throws IOException {
        if (bundle.endsWith("/")) bundle = bundle.substring(0, bundle.length() - 1);
        BundleInfo info = readManifest(bundle);
        // Only the MEDIA_DIR copy, where install downloads content.zip, is checked.
        File content = new File(MEDIA_DIR, "content.zip");
        LauncherLog.log("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "; Android "
                + Build.VERSION.RELEASE);
        LauncherLog.log("Private free=" + (ctx.getFilesDir().getUsableSpace() >> 20)
                + " MB; shared free=" + (new File(MEDIA_DIR).getUsableSpace() >> 20) + " MB");
        if (!content.isFile()) {
            throw new IOException("No saved content.zip to check. No download was started.");
        }
        LauncherLog.log("content.zip bytes=" + content.length()
                + " expected=" + info.sizes.get("content.zip"));
        p.update("checking saved content (no download)", -1);
        // Hashes the whole local file; only latest.json is fetched over the network.
        String actual = InstallIO.sha256(content);
        String expected = info.hashes.get("content.zip");
        LauncherLog.log("content.zip expected=" + expected + " actual=" + actual);
        // Both the byte length and the case-insensitive digest must match; on failure nothing is
        // deleted or rewritten.
        if (content.length() != info.sizes.get("content.zip") || !expected.equalsIgnoreCase(actual)) {
            throw new IOException("Saved content does not match. Copy the activity log; no files were changed.");
        }
        LauncherLog.log("Saved content passed size and checksum checks. No files changed.");
        p.update("saved content verified", 100);
    }

    /** A rebuild can reuse only its declared prefix.  The SHA-256 sidecar lets HTTP resume
     *  that local prefix, while the full-file digest still verifies the final complete archive. */
    private static void migrateContentPrefix(File content, long prefixBytes, String reuseHash,
                                             String expectedHash) throws IOException {
        // Returns without touching anything when there is no partial file, no declared prefix or a
        // malformed reuse digest.
        if (!content.isFile() || prefixBytes <= 0 || reuseHash == null
                || !reuseHash.matches("[a-fA-F0-9]{64}")) return;
        File digest = new File(content.getPath() + ".sha256");
        String saved = null;
        if (digest.isFile()) {
            try (BufferedReader in = new BufferedReader(new FileReader(digest))) {
                saved = in.readLine();
            }
        }
        // A sidecar already naming the target archive means the partial belongs to this release,
        // so it is left for plain resume.
        if (expectedHash.equals(saved)) return;
        // An existing digest must name the reuse source; otherwise the partial file belongs to
        // another archive and resuming would continue in the wrong layout.
        if (saved != null && !reuseHash.equals(saved)) return;
        try (RandomAccessFile staged = new RandomAccessFile(content, "rw")) {
            // Trims the partial to the reusable prefix: a 5 GiB partial with a 3 GiB prefix
            // becomes 3 GiB, and a shorter file stays as it is.
            if (staged.length() > prefixBytes) staged.setLength(prefixBytes);
        }
        try (FileWriter out = new FileWriter(digest)) {
            // Tagging the trimmed file with the target digest makes fetchVerified keep it, and
            // fetch then sends a Range request starting at its length.
            out.write(expectedHash + "\n");
        }
        LauncherLog.log("Retained " + (content.length() >> 20) + " MB of the previous content download");
    }

    public static void backup(Progress p) throws IOException {
        // The millisecond timestamp gives each backup its own folder, so repeated backups do not
        // overwrite one another.
        File dst = new File("/sdcard/ApexBackup/" + System.currentTimeMillis());
        p.update("backing up data", 10);
        // Progress values 10, 60 and 100 are fixed steps, not measured sizes.
        copyTree(new File(DATA_DIR), new File(dst, "files"));
        p.update("backing up obb", 60);
        copyTree(new File(OBB_DIR), new File(dst, "obb"));
        p.update("backup complete", 100);
        LauncherLog.log("backup complete -> " + dst);
    }

    public static void remove(Context ctx) {
        LauncherLog.log("removing content ...");
        // Cutting at "/files" deletes the whole package data directory, not just its files
        // subfolder.
        deleteTree(new File(DATA_DIR.substring(0, DATA_DIR.indexOf("/files"))));
        deleteTree(new File(OBB_DIR));
        LauncherLog.log("requesting uninstall ...");
        // ACTION_DELETE with a package URI opens the system uninstall dialog;
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
        Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + PKG));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    // ---- network ----

    private static BundleInfo readManifest(String bundle) throws IOException {
        BundleInfo info = new BundleInfo();
        Map<String,String> hashes = info.hashes;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(bundle + "/latest.json").openConnection();
            // latest.json changes on every release, so bypass HTTP caches.
            c.setUseCaches(false);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update list unavailable");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = c.getInputStream();
            // Reads until read returns -1 at end of stream; the whole manifest is held in memory
            // before parsing.
            int r; while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            in.close();
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            // getString throws when version is missing, which the catch below turns into the
            // generic IOException.
            info.version = root.getString("version");
            JSONObject files = root.optJSONObject("files");
            if (files != null) {
                JSONObject content = files.optJSONObject("content.zip");
                if (content != null) {
                    // Reuse data is optional; its absence leaves the defaults that disable prefix
                    // migration.
                    info.contentReusePrefix = content.optLong("reusePrefixBytes", 0);
                    info.contentReuseHash = content.optString("reuseFromSha256", "");
                }
                Iterator<String> names = files.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    JSONObject file = files.optJSONObject(name);
                    // Entries without sha256 are skipped, but an entry with sha256 and no size
                    // makes getLong throw and rejects the whole manifest.
                    if (file != null && file.has("sha256")) {
                        hashes.put(name, file.optString("sha256"));
                        info.sizes.put(name, file.getLong("size"));
                    }
                }
            }
        } catch (Exception bad) {
            // Network errors, non-200 status and malformed JSON all surface as this one message,
            // with the original cause attached.
            throw new IOException("Cannot read update list; please try again", bad);
        } finally {
            if (c != null) c.disconnect();
        }
        // All five names are required on every call, so even a base install or a launcher update
        // fails when, say, content.zip is missing from the manifest.
        for (String required : new String[]{"apex.apk", "main.obb", "patch.obb", "launcher.apk", "content.zip"}) {
            if (!hashes.containsKey(required) || !hashes.get(required).matches("[a-fA-F0-9]{64}")) {
                throw new IOException("Update list has no valid checksum for " + required);
            }
            if (!info.sizes.containsKey(required) || info.sizes.get(required) <= 0) {
                throw new IOException("Update list has no valid size for " + required);
            }
        }
        return info;
    }

    private static String sha256(File f) throws IOException { return InstallIO.sha256(f); }

    /** Download and verify a named file, preserving partial progress on transient failures. A checksum
     *  mismatch gets one fresh, complete retry; a second mismatch means the release itself or the
     *  served file is bad, and the damaged partial file is removed. */
    private static void fetchVerified(String bundle, String name, File out, long expectedSize,
                                      Progress p, String label,
                                      long completedBytes, long totalBytes,
                                      Map<String,String> hashes) throws IOException {
        // The digest comes from the already validated manifest map.
        String expected = hashes.get(name);
        if (expected == null) throw new IOException("Missing checksum for " + name);
        // A partial body is only reusable for the release that created it. Remove a stale body so
        // HTTP resume cannot append data from one archive to bytes from another.
        File digest = new File(out.getPath() + ".sha256");
        // The sidecar next to the download records which release digest its partial bytes belong
        // to.
        if (digest.isFile()) {
            String saved;
            try (BufferedReader in = new BufferedReader(new FileReader(digest))) {
                saved = in.readLine();
            }
            // The sidecar is compared case-sensitively; on a mismatch the old partial is deleted,
            // and a failed delete stops the download rather than mixing releases.
            if (!expected.equals(saved) && out.exists() && !out.delete()) {
                throw new IOException("Cannot replace older " + name);
            }
        }
        mkdirs(out.getParentFile());
        // Written before fetching so an interrupted download is already tagged with the release it
        // belongs to.
        try (FileWriter w = new FileWriter(digest)) { w.write(expected + "\n"); }
        fetch(bundle + "/" + name, out, expectedSize, p, label, completedBytes, totalBytes);
        String actual = sha256(out);
        if (expected.equalsIgnoreCase(actual)) {
            LauncherLog.log(label + ": checksum ok");
            return;
        }
        LauncherLog.log(label + ": checksum mismatch; expected=" + expected + " actual=" + actual + " - re-downloading once");
        // Removing the file first matters: fetch would otherwise see it at full size and return at
        // once, re-hashing the same bad bytes.
        InstallIO.removeDownload(out);
        fetch(bundle + "/" + name, out, expectedSize, p, label, completedBytes, totalBytes);
        actual = sha256(out);
        if (!expected.equalsIgnoreCase(actual)) {
            LauncherLog.log(label + ": failed again; expected=" + expected + " actual=" + actual);
            // A second mismatch removes the file so the next run starts clean rather than resuming
            // damaged bytes.
            InstallIO.removeDownload(out);
            throw new IOException(label + ": checksum still wrong after re-download. "
                    + "The damaged file was removed; copy the activity log for help.");
        }
        LauncherLog.log(label + ": checksum ok after re-download");
    }

    private static void fetch(String url, File out, long expectedSize, Progress p,
                              String label, long completedBytes, long totalBytes) throws IOException {
        // Reset per call, so each file starts with the short delay.
        long backoff = BACKOFF_MIN;
        // The loop ends only by return or by throwing.
        for (int attempt = 0; ; attempt++) {
            // Recomputed every attempt from the bytes on disk, so each retry resumes where the
            // previous one stopped.
            long have = out.exists() ? out.length() : 0;
            // An expectedSize of zero or less disables this shortcut and the space estimate below.
            if (expectedSize > 0 && have >= expectedSize) {
                LauncherLog.log(label + ": already complete (" + (have >> 20) + " MB)");
                return;
            }
            // Every attempt rechecks free space for the bytes still missing.
            InstallIO.requireSpace(out.getParentFile(),
                    expectedSize > 0 ? expectedSize - have : 0);
            HttpURLConnection c = null;
            try {
                mkdirs(out.getParentFile());
                c = (HttpURLConnection) new URL(url).openConnection();
                // The longer read timeout applies between body reads, not to the whole transfer.
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // Identity encoding keeps byte offsets accurate for Range resume.
                c.setRequestProperty("Accept-Encoding", "identity");
                c.setUseCaches(false);
                // Sends an open-ended range, e.g. "bytes=1048576-" for a 1 MiB partial.
                if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
                c.connect();
                int rc = c.getResponseCode();
                boolean append;
                if (rc == HttpURLConnection.HTTP_PARTIAL) {
                    String cr = c.getHeaderField("Content-Range");
                    // A 206 must echo the requested start offset; a different offset is thrown and
                    // retried.
                    if (cr == null || !cr.startsWith("bytes " + have + "-"))
                        throw new IOException("Server returned a different download offset");
                    if (attempt == 0 && have > 0) LauncherLog.log(label + ": resuming at " + (have >> 20) + " MB");
                    append = true;
                } else if (rc != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 or 206 becomes an IOException and is retried by
                    // the catch below.
                    throw new IOException("HTTP " + rc);
                } else {
                    // A full body may only be appended to an empty file.
                    append = have == 0;
                    if (have > 0) LauncherLog.log(label + ": server ignored Range, restarting from 0");
                }
                // Resetting have makes the byte count and total restart from zero for a full-body
                // response.
                if (!append) have = 0;
                long len = c.getHeaderField("Content-Length") != null
                        ? Long.parseLong(c.getHeaderField("Content-Length")) : -1;
                // With Content-Length the total is prior bytes plus the body, e.g. resume at 400
                // MB with 600 MB left gives 1000 MB; otherwise expectedSize, else -1.
                long total = len > 0 ? have + len : (expectedSize > 0 ? expectedSize : -1);

                // DownloadOutput appends or starts over according to the resume decision above.
                try (InputStream in = new BufferedInputStream(c.getInputStream(), 65536);
                     OutputStream os = new InstallIO.DownloadOutput(out, append)) {
                    byte[] buf = new byte[65536]; int r; long lastLog = 0;
                    while ((r = in.read(buf)) > 0) {
                        os.write(buf, 0, r);
                        have += r;
                        // 8 << 20 is 8 MiB, so progress and log lines appear after each 8 MiB or
                        // more.
                        if (p != null && have - lastLog > (8 << 20)) {
                            lastLog = have;
                            long done = completedBytes + have;
                            String sizeLabel = (have >> 20) + " MB"
                                    + (total > 0 ? " / " + (total >> 20) : "");
                            p.update("downloading " + label + "  " + sizeLabel, pct(done, totalBytes));
                            LauncherLog.log(label + ": " + sizeLabel);
                        }
                    }
                }
                long finalSize = out.length();
                // A short body throws into the retry path, and the partial stays on disk for the
                // next Range request.
                if (total > 0 && finalSize < total) throw new IOException("short read " + finalSize + "/" + total);
                LauncherLog.log(label + ": complete " + (finalSize >> 20) + " MB");
                return;
            } catch (InstallIO.StorageException noSpace) {
                // Space cannot improve on its own.
                throw noSpace;
            } catch (FileNotFoundException noSource) {
                // Propagated without retry, like the StorageException above; only other
                // IOExceptions use up attempts.
                throw noSource;
            } catch (IOException drop) {
                // attempt + 1 is the number of attempts made, so the thirtieth failure gives up.
                if (attempt + 1 >= MAX_ATTEMPTS)
                    throw new IOException(label + ": gave up after " + (attempt + 1) + " attempts: " + drop);
                LauncherLog.log(label + ": " + drop.getMessage() + " - retry " + (attempt + 1) + "/" + MAX_ATTEMPTS
                        + " in " + backoff/1000 + "s (keeping " + (out.length() >> 20) + " MB)");
                if (p != null) p.update("connection lost - retrying " + (attempt + 1) + "/" + MAX_ATTEMPTS,
                        pct(completedBytes + out.length(), totalBytes));
                try { Thread.sleep(backoff); } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the partial file is kept for a later
                    // resume.
                    Thread.currentThread().interrupt();
                    throw new IOException("Download interrupted; saved progress retained", ie);
                }
                // Doubling capped at BACKOFF_MAX: 3000 becomes 6000, then 12000, 24000, and then
                // stays at 30000.
                backoff = Math.min(BACKOFF_MAX, backoff * 2);
            } finally {
                // Runs after every attempt, including successful returns.
                if (c != null) c.disconnect();
            }
        }
    }

    /** Downloads the launcher APK named in the manifest, verifies it against its checksum and hands
     *  it to Android's standard install dialog. */
    public static void updateLauncher(Context ctx, String bundle, Progress progress) throws IOException {
        if (bundle.endsWith("/")) bundle = bundle.substring(0, bundle.length() - 1);
        File dl = new File(ctx.getFilesDir(), "dl");
        mkdirs(dl);
        File apk = new File(dl, "launcher.apk");
        BundleInfo info = readManifest(bundle);
        // Cannot be null because readManifest requires a positive launcher.apk size.
        long size = info.sizes.get("launcher.apk");
        // Any earlier launcher download is removed first, so an update always fetches a complete
        // new file.
        InstallIO.removeDownload(apk);
        progress.update("downloading launcher update", -1);
        // Passing 0 and size as the progress range makes the percent cover this single file.
        fetchVerified(bundle, "launcher.apk", apk, size, progress, "launcher", 0, size, info.hashes);
        progress.update("installing launcher update (confirm the dialog)", 99);
        // Installs under the launcher's own package name and blocks like the game install.
        installApk(ctx, ctx.getPackageName(), apk, progress);
    }

    /** Prefer the public OBB directory; fall back to the game's own media directory when it
     *  cannot be written. Returns true when the file was staged. */
    private static boolean placeObb(File source, String wantedName, String label)
            throws IOException {
        try {
            File dst = new File(OBB_DIR, wantedName);
            copyInto(source, dst);
            LauncherLog.log(label + " placed -> " + OBB_DIR + "/" + wantedName);
            return false;
        } catch (IOException cannotWrite) {
            // Any IOException from the first copy, including failed verification or rename, leads
            // to staging; a failure while staging propagates.
            LauncherLog.log(label + ": cannot write " + OBB_DIR + " (" + cannotWrite.getMessage()
                    + ") - staging it for the game to place");
            File dst = new File(OBB_STAGE, wantedName);
            copyInto(source, dst);
            LauncherLog.log(label + " staged (" + (dst.length() >> 20) + " MB) in " + OBB_STAGE);
            return true;
        }
    }

    private static void writeStageMarker() throws IOException {
        File dir = new File(OBB_STAGE);
        mkdirs(dir);
        File done = new File(dir, ".done");
        // A leftover .done from an earlier run is removed so only .pending describes this staging.
        if (done.exists()) done.delete();
        File marker = new File(dir, ".pending");
        try (OutputStream m = new FileOutputStream(marker)) {
            m.write("staged, copy me into /sdcard/Android/obb/\n".getBytes("UTF-8"));
        }
        LauncherLog.log("marker written: " + marker + " - LAUNCH the game once, it places the OBBs itself");
    }

    private static void copyInto(File src, File dst) throws IOException {
        // An identical target, equal in length and digest, is left alone, which makes repeated
        // runs skip finished copies.
        mkdirs(dst.getParentFile());
        if (src.isFile() && dst.isFile() && src.length() == dst.length()
                && sha256(src).equals(sha256(dst))) return;
        // Data is written to a side file and renamed only after verification, so dst never appears
        // half written.
        File part = new File(dst.getPath() + ".revival-part");
        // Requests room for the source length minus any existing part file, never less than zero.
        InstallIO.requireSpace(dst.getParentFile(), Math.max(0, src.length() - part.length()));
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(part)) {
            byte[] b = new byte[1 << 20];
            int r;
            while ((r = in.read(b)) != -1) out.write(b, 0, r);
            // Flushes to the device before the bytes are re-read for verification.
            out.getFD().sync();
        }
        // Both files are hashed again to confirm the copy; a mismatch leaves dst untouched.
        if (part.length() != src.length() || !sha256(src).equals(sha256(part))) {
            throw new IOException("Staged file did not pass verification");
        }
        // A failed rename leaves the verified part file in place and throws.
        if (!part.renameTo(dst)) throw new IOException("Cannot place staged file");
    }

    private static boolean installedMatches(Context ctx, long expectedSize, String expectedSha256) {
        // Compares the installed APK at its sourceDir with the release; the length check comes
        // first and avoids hashing a file of the wrong size.
        try {
            File installed = new File(
                    ctx.getPackageManager().getApplicationInfo(PKG, 0).sourceDir);
            return installed.isFile() && installed.length() == expectedSize
                    && expectedSha256.equalsIgnoreCase(sha256(installed));
        } catch (PackageManager.NameNotFoundException notInstalled) {
            // Any failure, including an absent package or an unreadable file, returns false, which
            // makes install download and reinstall.
            return false;
        } catch (IOException | SecurityException unreadable) {
            return false;
        }
    }

    // ---- install (PackageInstaller session) ----

    private static void installApk(Context ctx, String pkg, File apk, Progress cb) throws IOException {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to the given package name, the game or the launcher itself.
        sp.setAppPackageName(pkg);
        sp.setSize(apk.length());
        int sid = pi.createSession(sp);
        InstallAttempt attempt = new InstallAttempt(sid, cb);
        // Published before writing and committing so that callbacks arriving for this session can
        // find it.
        activeInstall = attempt;
        try {
            try (PackageInstaller.Session s = pi.openSession(sid)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                    byte[] b = new byte[65536];
                    int r;
                    while ((r = in.read(b)) > 0) out.write(b, 0, r);
                    // Flushes the session data before commit.
                    s.fsync(out);
                }
                Intent i = new Intent(ctx, InstallReceiver.class);
                i.putExtra(INSTALL_SESSION, sid);
                // Using the session id as request code keeps each session's PendingIntent
                // distinct, and FLAG_MUTABLE lets the system add its status extras to the
                // broadcast.
                PendingIntent pending = PendingIntent.getBroadcast(ctx, sid, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                s.commit(pending.getIntentSender());
            }
            // Confirmation and the final result both arrive through callbacks; this thread only
            // waits, up to 180 seconds.
            if (!attempt.finished.await(180, TimeUnit.SECONDS))
                throw new IOException("Android install timed out. Keep the launcher open and try again.");
            if (attempt.error != null) throw new IOException(attempt.error);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Android install interrupted", e);
        } finally {
            // Cleared under the lock so that callbacks, which recheck activeInstall under the same
            // lock, stop acting on this attempt.
            synchronized (attempt) { activeInstall = null; }
            // A timed-out, interrupted or failed session is abandoned; a RuntimeException here,
            // such as for a session already closed, is ignored.
            if (attempt.finished.getCount() != 0 || attempt.error != null) {
                try { pi.abandonSession(sid); } catch (RuntimeException alreadyFinished) { }
            }
        }
    }

    // ---- files ----

    public static void mkdirs(File f) { if (f != null && !f.exists()) f.mkdirs(); }

    /**
     * Depth-first: children are deleted before their directory, and listFiles returns null for
     * plain files, ending the recursion; failed deletes are ignored.
     */
    public static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /**
     * A missing source does nothing, and existing target files are overwritten.
     */
    private static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            mkdirs(dst);
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) copyTree(k, new File(dst, k.getName()));
        } else if (src.isFile()) {
            mkdirs(dst.getParentFile());
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] b = new byte[65536];
                int r; while ((r = in.read(b)) > 0) out.write(b, 0, r);
            }
        }
    }
}
