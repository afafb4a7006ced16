/*
 * Builds the launcher's single screen in code, with a light or dark palette chosen from a saved
 * preference or the system night mode, and lets the user install, update, back up, remove and
 * launch the game. checkUpdates fetches the server's latest.json on a worker thread; it writes
 * skinPackBytes and remoteVersion and posts label changes back through the main-thread Handler
 * tick. Button taps call start, which hands an action plus the normalized server address to
 * DownloadService. The refresh Runnable polls LauncherLog every 400 ms and copies its log,
 * percent, status and running flag into the views. onCreate must build every view before
 * checkUpdates and refresh run, because both use the view fields without null checks.
 */
package com.quadelix.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {
    /**
     * Fallback server address when no saved instance state exists, and the base that openWebsite
     * appends its paths to.
     */
    private static final String DEFAULT_BASE = "https://launcher-server.example";
    private static final int NAVY = 0xFF082442;
    private static final int ACTION_BLUE = 0xFF1363A2;
    private static final int ACCENT = 0xFFFF5A22;

    /**
     * Per-instance palette assigned in onCreate from darkMode; the view builders read these
     * fields, so they must be set before any view is created.
     */
    private int BG;
    private int CARD;
    private int STROKE;
    private int TEXT;
    private int MUTED;
    private int BLUE;
    private int HEADING;
    private boolean darkMode;
    private Typeface regularFont;
    private Typeface displayFont;
    private TextView status, installBtn, playBtn, launcherBtn, percentLabel, connectionLabel, logView;
    private ProgressBar bar;
    private ScrollView scroll;
    private int remoteLauncherCode = -1;
    private String remoteLauncherName = "";
    private EditText serverBox;
    private CheckBox contentBox;
    private CheckBox skinBox;
    private LinearLayout logCard, setupTools;
    /**
     * Written by the update-check thread and read on the UI thread, hence volatile; 0 means the
     * manifest listed no skin pack, which hides the skin checkbox.
     */
    private volatile long skinPackBytes;
    /**
     * Stays null until a manifest supplies a non-empty version; refresh compares it with
     * installed_version to choose the install button's label.
     */
    private volatile String remoteVersion = null;
    /**
     * Returns 0 when the package lookup fails, so any positive server versionCode then counts as
     * newer.
     */
    private int myVersionCode() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    // Reads the server's release manifest in the background and updates the labels.
    private void checkUpdates() {
        // Normalizes on the UI thread and writes the result back, so the box shows the exact
        // address the worker thread will use; views must not be touched from that thread.
        String base = ServerAddress.normalize(serverBox.getText().toString());
        serverBox.setText(base);
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                // Both timeouts are 8 s, so a stalled server ends in the catch branch instead of
                // hanging the thread.
                c = (HttpURLConnection) new URL(base + "/latest.json").openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                // A non-200 reply is treated as a server that has no release yet, not as a
                // failure, and the label offers a retry.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    LauncherLog.log("update check: server has no latest.json (fine on first setup)");
                    // Posts through tick because the labels may only be changed on the main
                    // looper.
                    tick.post(() -> connectionLabel.setText("Release list unavailable · tap INSTALL to retry"));
                    return;
                }
                java.io.InputStream in = c.getInputStream();
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                in.close();
                // A malformed body throws a JSONException, which the catch below reports as a
                // failed check.
                org.json.JSONObject m = new org.json.JSONObject(bo.toString("UTF-8"));
                org.json.JSONObject files = m.optJSONObject("files");
                // The skin pack size comes from files["legend-skins.obb"].size; if either object
                // is absent the size becomes 0.
                org.json.JSONObject skin = files == null ? null : files.optJSONObject("legend-skins.obb");
                // Set before the version check, so the skin size is recorded even when the
                // manifest has no version.
                skinPackBytes = skin == null ? 0 : skin.optLong("size", 0);
                String server = m.optString("version", "");
                // An empty version ends the check here: the label keeps its current text and the
                // launcher section is skipped.
                if (server.isEmpty()) return;
                remoteVersion = server;
                tick.post(() -> connectionLabel.setText("Release available · Bundle " + server));
                org.json.JSONObject lm = m.optJSONObject("launcher");
                if (lm != null) {
                    int svCode = lm.optInt("versionCode", 0);
                    String svName = lm.optString("versionName", "");
                    int mine = myVersionCode();
                    // Strictly greater only: with a server code of 12 and this build at 11, the
                    // hidden button appears as "UPDATE LAUNCHER TO v" plus the server's name;
                    // equal codes just log.
                    if (svCode > mine) {
                        remoteLauncherCode = svCode;
                        remoteLauncherName = svName;
                        LauncherLog.log("LAUNCHER UPDATE AVAILABLE: server v" + svName
                                + " (code " + svCode + "), this build is code " + mine);
                        tick.post(() -> { if (launcherBtn != null) {
                            launcherBtn.setText("UPDATE LAUNCHER TO v" + svName);
                            launcherBtn.setVisibility(View.VISIBLE); } });
                    } else LauncherLog.log("launcher up to date (code " + mine + ")");
                }
                // This comparison only feeds the log; refresh recomputes the install button text
                // from the same preference on every tick.
                String installed = getSharedPreferences("launcher", MODE_PRIVATE)
                        .getString("installed_version", "");
                if (server.equals(installed))
                    LauncherLog.log("bundle up to date (v" + server + ")");
                else
                    LauncherLog.log("update available: installed="
                            + (installed.isEmpty() ? "none" : "v" + installed) + " server=v" + server + " - press UPDATE");
            } catch (Exception e) {
                // Any I/O, parsing or URL error lands here; if the exception has no message, the
                // log line ends in "null".
                LauncherLog.log("update check failed: " + e.getMessage());
                tick.post(() -> connectionLabel.setText("Couldn’t connect · check your internet and retry"));
            } finally { if (c != null) c.disconnect(); }
        }, "apex-update-check").start();
    }

    /**
     * Reads the dark-mode preference and calls setTheme before super.onCreate so the window picks
     * up the theme; the stored preference wins, and the system night mode is only the default.
     */
    @Override protected void onCreate(Bundle saved) {
        // UI_MODE_NIGHT_MASK isolates the night bits of uiMode, so other mode flags do not affect
        // the result.
        boolean systemDark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        darkMode = getSharedPreferences("launcher", MODE_PRIVATE).getBoolean("dark_mode", systemDark);
        setTheme(darkMode ? R.style.AspireDarkTheme : R.style.AspireLightTheme);
        super.onCreate(saved);
        BG = darkMode ? 0xFF000000 : 0xFFF2F3EF;
        CARD = darkMode ? 0xFF101214 : 0xFFFFFFFF;
        STROKE = darkMode ? 0xFF30363D : 0xFFD2D8DC;
        TEXT = darkMode ? 0xFFEEF2F7 : 0xFF101B27;
        MUTED = darkMode ? 0xFFA9B4C2 : 0xFF536071;
        BLUE = darkMode ? 0xFF8ECBFF : ACTION_BLUE;
        // Headings reuse the body text colour in dark mode and are navy in light mode.
        HEADING = darkMode ? TEXT : NAVY;
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(darkMode ? BG : NAVY);
        // Clears or sets only the light-status-bar bit and keeps the other visibility flags: dark
        // icons on the pale light background, light icons on black.
        int appearance = getWindow().getDecorView().getSystemUiVisibility();
        getWindow().getDecorView().setSystemUiVisibility(darkMode
                ? appearance & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : appearance | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Falls back to system sans-serif faces if the bundled font assets cannot be loaded.
        try {
            regularFont = Typeface.createFromAsset(getAssets(), "aspire/barlow-regular.ttf");
            displayFont = Typeface.createFromAsset(getAssets(), "aspire/barlow-condensed-bold.ttf");
        } catch (RuntimeException w) {
            regularFont = Typeface.create("sans-serif", Typeface.NORMAL);
            displayFont = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        }
        // setFillViewport stretches the page to full height when its content is shorter than the
        // screen.
        ScrollView root = new ScrollView(this); root.setBackgroundColor(BG); root.setFillViewport(true);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page);

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(22), dp(15), dp(22), dp(15));
        TextView logo = text("ASPIRE: VIBEZ", 21, HEADING);
        logo.setTypeface(displayFont);
        top.addView(logo, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch darkSwitch = new Switch(this); darkSwitch.setText("Dark mode");
        darkSwitch.setTextSize(13); darkSwitch.setTextColor(TEXT);
        darkSwitch.setTypeface(regularFont); darkSwitch.setSwitchPadding(dp(8));
        darkSwitch.setMinHeight(dp(48)); darkSwitch.setChecked(darkMode);
        darkSwitch.setThumbTintList(ColorStateList.valueOf(BLUE));
        darkSwitch.setTrackTintList(ColorStateList.valueOf(STROKE));
        // Saves the choice and recreates the activity, so onCreate runs again with the new
        // palette; the instance bundle carries the content choice, server address and open panels
        // across.
        darkSwitch.setOnCheckedChangeListener((b, enabled) -> {
            getSharedPreferences("launcher", MODE_PRIVATE).edit()
                    .putBoolean("dark_mode", enabled).apply();
            recreate();
        });
        top.addView(darkSwitch);
        page.addView(top);

        FrameLayout hero = new FrameLayout(this);
        ImageView banner = new ImageView(this);
        banner.setImageResource(R.drawable.aspire_banner);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.setContentDescription("Horizon in the Aspire campaign");
        hero.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View shade = new View(this);
        // The gradient darkens the lower part of the banner so the white caption stays readable;
        // the top byte of each colour is its alpha.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                darkMode ? new int[]{0x44000000, 0xB0082442} : new int[]{0x00082442, 0x88082442}));
        hero.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView caption = text("01 / WELCOME BACK, LEGEND", 10, 0xFFFFFFFF);
        caption.setLetterSpacing(0.12f); caption.setPadding(dp(22), 0, dp(22), dp(16));
        hero.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        page.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
        View accent = new View(this); accent.setBackgroundColor(ACCENT);
        page.addView(accent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));

        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(22), dp(23), dp(22), dp(24)); page.addView(body);
        TextView home = text("A NEW HORIZON.", 43, HEADING);
        home.setTypeface(displayFont); body.addView(home);
        TextView introText = text("Your next drop starts here. Install the build, link your account, and return to the Outlands.", 14, MUTED);
        introText.setPadding(0, dp(6), 0, dp(19)); body.addView(introText);

        // card() attaches its own LinearLayout.LayoutParams, which lets the account card's top
        // margin be changed later by casting them.
        LinearLayout state = card();
        // Replaced by checkUpdates results: release available, release list unavailable, or
        // connection failed.
        connectionLabel = text("Checking the latest release…", 12, BLUE);
        state.addView(connectionLabel);
        LinearLayout progressRow = new LinearLayout(this); progressRow.setPadding(0, dp(10), 0, 0);
        status = text("Ready for your next drop", 14, TEXT);
        progressRow.addView(status, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        percentLabel = text("", 14, BLUE); progressRow.addView(percentLabel); state.addView(progressRow);
        // Uses the horizontal style so setProgress draws a filled bar; max 100 matches the percent
        // read from LauncherLog.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgressTintList(ColorStateList.valueOf(BLUE));
        bar.setIndeterminateTintList(ColorStateList.valueOf(BLUE));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(STROKE));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
        barLp.topMargin = dp(12); state.addView(bar, barLp); body.addView(state);

        // The label set here is replaced by refresh on every tick, based on the installed and
        // remote versions.
        installBtn = button("INSTALL GAME  ↓", ACCENT, 0xFF101B27);
        installBtn.setOnClickListener(v -> start("install"));
        body.addView(installBtn, spaced(56, 0));
        playBtn = button("PLAY ASPIRE: VIBEZ  ↗", NAVY, 0xFFFFFFFF);
        playBtn.setOnClickListener(v -> launchGame());
        body.addView(playBtn, spaced(52, 9));
        launcherBtn = button("UPDATE LAUNCHER", ACTION_BLUE, 0xFFFFFFFF);
        // Stays hidden until checkUpdates finds a launcher versionCode above this build's.
        launcherBtn.setVisibility(View.GONE);
        launcherBtn.setOnClickListener(v -> start("selfupdate"));
        body.addView(launcherBtn, spaced(52, 9));

        LinearLayout account = card();
        ((LinearLayout.LayoutParams) account.getLayoutParams()).topMargin = dp(22);
        account.addView(label("YOUR ASPIRE: VIBEZ ACCOUNT"));
        TextView accountTitle = text("BECOME A LEGEND.", 28, HEADING);
        accountTitle.setTypeface(displayFont); account.addView(accountTitle);
        TextView accountDetail = text("Already have an Aspire: Vibez account? Sign in — don't create a second one; only the linked account keeps your progress. New here? Create an account (verified in Discord), tap Guest in the game, confirm the device here, then tap Guest again.", 13, MUTED);
        accountDetail.setPadding(0, dp(8), 0, dp(13)); account.addView(accountDetail);
        TextView registerBtn = button("CREATE ACCOUNT / SIGN IN  ↗", ACTION_BLUE, 0xFFFFFFFF);
        registerBtn.setOnClickListener(v -> openWebsite("/register?from=launcher"));
        account.addView(registerBtn, spaced(48, 0)); body.addView(account);

        LinearLayout downloads = card();
        downloads.addView(label("OPTIONAL DOWNLOADS"));
        contentBox = downloadOption("Full content · 6.6 GB extra");
        // Restored only from the instance bundle, so a fresh start begins unchecked, while the
        // skin choice below is kept in preferences.
        contentBox.setChecked(saved != null && saved.getBoolean("with_content", false));
        contentBox.setOnCheckedChangeListener((b, enabled) -> applyContentAvailability());
        downloads.addView(contentBox);
        skinBox = downloadOption("Expanded legend skins");
        skinBox.setChecked(getSharedPreferences("launcher", MODE_PRIVATE)
                .getBoolean("with_skins", false));
        // Each toggle is written to preferences straight away, so the choice outlives the process.
        skinBox.setOnCheckedChangeListener((b, enabled) -> getSharedPreferences("launcher", MODE_PRIVATE).edit()
                .putBoolean("with_skins", enabled).apply());
        downloads.addView(skinBox);
        TextView downloadNote = text("The standard install is enough to start. Add full content for the expanded local assets. Interrupted downloads resume when you retry.", 12, MUTED);
        downloadNote.setPadding(0, dp(6), 0, 0); downloads.addView(downloadNote); body.addView(downloads);

        // A fill of 0 gives a transparent button drawn with an outline only.
        TextView setupBtn = button("SETUP & RECOVERY  +", 0, BLUE);
        body.addView(setupBtn, spaced(48, 0));
        setupTools = card();
        // The panel's open or closed state is restored from the bundle and the toggle's sign is
        // matched to it.
        setupTools.setVisibility(saved != null && saved.getBoolean("setup_open", false)
                ? View.VISIBLE : View.GONE);
        setupBtn.setText(setupTools.getVisibility() == View.VISIBLE
                ? "SETUP & RECOVERY  −" : "SETUP & RECOVERY  +");
        setupBtn.setOnClickListener(v -> {
            boolean show = setupTools.getVisibility() != View.VISIBLE;
            setupTools.setVisibility(show ? View.VISIBLE : View.GONE);
            setupBtn.setText(show ? "SETUP & RECOVERY  −" : "SETUP & RECOVERY  +");
        });
        setupTools.addView(label("SERVER ADDRESS"));
        serverBox = new EditText(this);
        // Uses the saved address after a recreate, otherwise the default, and normalizes either
        // one.
        serverBox.setText(ServerAddress.normalize(saved == null ? DEFAULT_BASE : saved.getString("server_address", DEFAULT_BASE)));
        serverBox.setTextColor(TEXT);
        serverBox.setTextSize(13); serverBox.setTypeface(regularFont);
        serverBox.setSingleLine(true);
        serverBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        serverBox.setContentDescription("Server address");
        serverBox.setBackground(rounded(BG, dp(2), STROKE, 1));
        serverBox.setPadding(dp(12), dp(12), dp(12), dp(12));
        setupTools.addView(serverBox);
        TextView updateCheckBtn = button("Check for updates", 0, BLUE);
        updateCheckBtn.setOnClickListener(v -> checkUpdates());
        setupTools.addView(updateCheckBtn, spaced(48, 8));
        TextView permissionBtn = button("Allow file access", 0, BLUE);
        permissionBtn.setOnClickListener(v -> askFilesAccess());
        setupTools.addView(permissionBtn, spaced(48, 8));
        TextView verifyContentBtn = button("Check saved full content", 0, BLUE);
        verifyContentBtn.setOnClickListener(v -> start("checkcontent"));
        setupTools.addView(verifyContentBtn, spaced(48, 8));
        TextView backupBtn = button("Back up game files", 0, BLUE);
        backupBtn.setOnClickListener(v -> start("backup"));
        setupTools.addView(backupBtn, spaced(48, 8));
        TextView removeBtn = button("Remove game & local data", 0, darkMode ? 0xFFFF918B : 0xFFAB362E);
        // Only the dialog's Remove button starts the remove action; Cancel just closes the dialog.
        removeBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Remove the game?")
                .setMessage("This removes the game’s downloaded files and local data, then asks Android to uninstall it. Your online Aspire: Vibez account stays available.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (d, w) -> start("remove")).show());
        setupTools.addView(removeBtn, spaced(48, 8));
        body.addView(setupTools);
        TextView logBtn = button("ACTIVITY LOG  +", 0, BLUE);
        body.addView(logBtn, spaced(48, 10));
        // Same restore-and-toggle pattern as the setup panel, keyed on log_open.
        logCard = card(); logCard.setVisibility(saved != null && saved.getBoolean("log_open", false)
                ? View.VISIBLE : View.GONE); logBtn.setText(logCard.getVisibility() == View.VISIBLE
                ? "ACTIVITY LOG  −" : "ACTIVITY LOG  +");
        logBtn.setOnClickListener(v -> {
            boolean show = logCard.getVisibility() != View.VISIBLE;
            logCard.setVisibility(show ? View.VISIBLE : View.GONE);
            logBtn.setText(show ? "ACTIVITY LOG  −" : "ACTIVITY LOG  +");
        });
        // The log sits in its own 210 dp scroll area; refresh scrolls it to the bottom whenever
        // new text arrives.
        scroll = new ScrollView(this);
        logView = text("", 11, MUTED); logView.setTypeface(Typeface.MONOSPACE); logView.setTextIsSelectable(true);
        scroll.addView(logView);
        logCard.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210)));
        TextView copyBtn = button("Copy log for support", NAVY, 0xFFFFFFFF);
        // Copies the whole log text from LauncherLog, not only the part visible on screen.
        copyBtn.setOnClickListener(v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Aspire: Vibez log", LauncherLog.all()));
            Toast.makeText(this, "Activity log copied", Toast.LENGTH_SHORT).show();
        });
        logCard.addView(copyBtn, spaced(48, 12)); body.addView(logCard);

        LinearLayout links = new LinearLayout(this);
        String[] labels = {"FAQ", "DISCORD", "WEBSITE"};
        String[] urls = {"https://launcher-server.example/faq", "https://discord.gg/EXAMPLE", "https://launcher-server.example/"};
        // Each loop pass copies its URL into a local variable so every click handler keeps its own
        // destination; weight 1 gives the three links equal widths.
        for (int i = 0; i < labels.length; i++) {
            String destination = urls[i];
            TextView link = button(labels[i] + " ↗", 0, BLUE);
            link.setTextSize(12); link.setOnClickListener(v -> openUrl(destination));
            links.addView(link, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        body.addView(links, spaced(48, 18));

        // Left empty if the package lookup fails, so the footer then shows no version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        TextView footer = text("ASPIRE: VIBEZ / LAUNCHER " + version
                + "\nUnofficial community project — not affiliated with, endorsed by, "
                + "or associated with EA or Respawn Entertainment. Apex Legends and all "
                + "game content belong to their respective owners.",
                11, MUTED);
        footer.setGravity(Gravity.CENTER); footer.setPadding(0, dp(16), 0, 0); body.addView(footer);
        setContentView(root);
        // Runs once all views exist; skinPackBytes is still 0 here, so the skin option starts
        // hidden.
        applyContentAvailability();
        LauncherLog.log("ready - https://launcher-server.example");
        if (!hasFilesAccess()) LauncherLog.log("Allow file access when you begin installation.");
        // Asks for notification permission with request code 2; the answer is not handled in this
        // class.
        if (!hasNotification()) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 2);
        // Runs after serverBox is filled, because checkUpdates reads the address from it.
        checkUpdates();
        // The first poll runs after 250 ms; after that, refresh schedules itself every 400 ms.
        tick.postDelayed(refresh, 250);
    }
    /**
     * Stores the keys that onCreate reads back; the skin choice is missing because it already
     * lives in preferences.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("with_content", contentBox.isChecked());
        outState.putString("server_address", serverBox.getText().toString());
        outState.putBoolean("setup_open", setupTools.getVisibility() == View.VISIBLE);
        outState.putBoolean("log_open", logCard.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }
    /**
     * Full-width layout params with the height and top margin both given in dp.
     */
    private LinearLayout.LayoutParams spaced(int height, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height));
        lp.topMargin = dp(topDp); return lp;
    }
    private void openWebsite(String path) { openUrl(DEFAULT_BASE + path); }
    /**
     * If no app can open the link, startActivity throws ActivityNotFoundException, a
     * RuntimeException, and a toast gives the address instead.
     */
    private void openUrl(String destination) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination)));
        } catch (RuntimeException e) {
            Toast.makeText(this, "Open " + destination + " in your browser",
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Main-thread Handler shared by the refresh loop and by the update thread's label posts.
     */
    private final Handler tick = new Handler(Looper.getMainLooper());
    /**
     * The starting values cannot match any real log length or percent (percent can be -1), so the
     * first tick always redraws.
     */
    private int shownLen = -1, shownPct = -2, tickCount = 0; private String shownStatus = "";
    /**
     * Stops the polling loop so it no longer touches this activity's views after it is destroyed.
     */
    @Override protected void onDestroy() { tick.removeCallbacks(refresh); super.onDestroy(); }

    // Polls the shared log/progress state and mirrors it into the UI.
    private final Runnable refresh = new Runnable() { public void run() {
        // Gives Installer this activity on every tick, before the views are updated.
        Installer.showInstallConfirmation(MainActivity.this);
        String entries = LauncherLog.all();
        // Compares only the length, so the log text is reset only when it grows, not every 400 ms.
        if (entries.length() != shownLen) {
            logView.setText(entries); shownLen = entries.length();
            // Posted so the scroll happens after the new text has been laid out.
            scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
        }
        int percent = LauncherLog.percent();
        String currentStatus = LauncherLog.status();
        // Redraws when the percent changes, or when it stays negative but the spinner no longer
        // matches the running state; for example, percent stays -1 as a job starts, running turns
        // true, and the bar starts spinning.
        if (percent != shownPct || (percent < 0 && bar.isIndeterminate() != LauncherLog.running())) {
            shownPct = percent;
            if (percent >= 0) {
                bar.setIndeterminate(false);
                bar.setProgress(percent);
                percentLabel.setText(percent + "%");
            } else {
                bar.setIndeterminate(LauncherLog.running());
                percentLabel.setText("");
            }
        }
        if (!currentStatus.equals(shownStatus)) {
            shownStatus = currentStatus;
            // "Idle" becomes the welcome line and the "failed: " prefix is dropped, so "failed:
            // disk full" shows as "disk full".
            String friendly = "Idle".equals(currentStatus) ? "Ready for your next drop"
                : currentStatus.startsWith("failed: ") ? currentStatus.substring("failed: ".length())
                : currentStatus;
            status.setText(friendly);
        }
        // Every fifth tick, about every 2 s, re-applies the download options, picking up a skin
        // size the update thread found.
        if (++tickCount % 5 == 0) applyContentAvailability();
        // While a job runs, install and play are disabled and dimmed, and the launcher button is
        // disabled.
        installBtn.setEnabled(!LauncherLog.running());
        installBtn.setAlpha(LauncherLog.running() ? 0.5f : 1f);
        playBtn.setEnabled(!LauncherLog.running()); playBtn.setAlpha(LauncherLog.running() ? 0.5f : 1f);
        launcherBtn.setEnabled(!LauncherLog.running());
        if (!LauncherLog.running()) {
            String installed = getSharedPreferences("launcher", MODE_PRIVATE)
                .getString("installed_version", "");
            // With nothing installed the label is INSTALL; with "3" installed and "4" on the
            // server it is UPDATE; with equal versions or no remote version yet it is REPAIR /
            // REINSTALL.
            installBtn.setText(installed.isEmpty() ? "INSTALL GAME  ↓"
                : (remoteVersion != null && !remoteVersion.equals(installed))
                    ? "UPDATE GAME  ↓" : "REPAIR / REINSTALL  ↓");
        } else installBtn.setText("WORKING…");
        // Reschedules itself, keeping the loop going until onDestroy removes it.
        tick.postDelayed(this, 400);
    } };

    /**
     * Without file access it logs, shows a hint with progress -1, opens the permission screen and
     * returns; the user must tap again once access is granted.
     */
    private void start(String action) {
        if (!hasFilesAccess()) {
            LauncherLog.log("Allow file access, then press the action again.");
            LauncherLog.progress("Allow file access, then tap Install again", -1);
            askFilesAccess();
            return;
        }
        Intent intent = new Intent(this, DownloadService.class)
                .putExtra("action", action)
                .putExtra("base", ServerAddress.normalize(serverBox.getText().toString()));
        // Shows the normalized address in the box, matching the base sent to the service.
        serverBox.setText(intent.getStringExtra("base"));
        // Full content and skins are requested only for the install action; other actions always
        // send false.
        intent.putExtra("withContent", "install".equals(action) && contentBox.isChecked());
        // The skin pack is only fetched separately when full content is not selected.
        intent.putExtra("withSkins", "install".equals(action) && skinPackBytes > 0
                && skinBox.isChecked() && !contentBox.isChecked());
        // On Android 8 and later a service started from here must go through
        // startForegroundService; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
        LauncherLog.log(action + " started"
                + (contentBox.isChecked() && "install".equals(action) ? " (with full content)" : ""));
    }
    private void launchGame() {
        try {
            // Returns null when the game package is not installed; the thrown exception is caught
            // and logged as a failed launch.
            Intent intent = getPackageManager()
                .getLaunchIntentForPackage("com.ea.gp.apexlegendsmobilefps");
            if (intent == null) throw new IllegalStateException("Install the game first");
            // Starts the game in its own task, separate from the launcher's.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            LauncherLog.log("launched");
        } catch (Exception e) { LauncherLog.log("launch failed: " + e); }
    }

    /**
     * Full content stays selectable at all times; the skin option shows only once a size is known,
     * and it is disabled and marked included while full content is checked.
     */
    private void applyContentAvailability() {
        contentBox.setEnabled(true); contentBox.setAlpha(1f);
        skinBox.setVisibility(skinPackBytes > 0 ? View.VISIBLE : View.GONE);
        skinBox.setEnabled(!contentBox.isChecked());
        // Rounds the size up to whole megabytes: 250,000,001 bytes gives (250,000,001 + 999,999) /
        // 1,000,000 = 251 MB.
        skinBox.setText(contentBox.isChecked()
            ? "Expanded legend skins included"
            : "Expanded legend skins · " + (skinPackBytes + 999999) / 1_000_000 + " MB");
    }

    /**
     * Plain label helper: sets the text, size in sp, colour and the regular font.
     */
    private TextView text(String value, int sp, int color) {
        TextView view=new TextView(this); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color); view.setTypeface(regularFont); return view;
    }

    private TextView label(String value) {
        TextView view=text(value, 11, BLUE); view.setLetterSpacing(0.12f);
        view.setPadding(0, 0, 0, dp(8)); return view;
    }

    private LinearLayout card() {
        LinearLayout view=new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL);
        view.setBackground(rounded(CARD, dp(3), STROKE, 1)); view.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin=dp(12); view.setLayoutParams(layout); return view;
    }

    /**
     * A fill of 0 draws a transparent button with a STROKE outline, otherwise the outline matches
     * the fill; the white mask keeps the translucent blue ripple inside the rounded shape.
     */
    private TextView button(String value, int fill, int color) {
        TextView view=new TextView(this); view.setText(value); view.setTextColor(color);
        view.setGravity(Gravity.CENTER); view.setAllCaps(false); view.setClickable(true);
        view.setFocusable(true); view.setTextSize(14); view.setTypeface(regularFont, Typeface.BOLD);
        view.setMinHeight(dp(48)); view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x331363A2),
                rounded(fill, dp(2), fill == 0 ? STROKE : fill, 1),
                rounded(0xFFFFFFFF, dp(2), 0xFFFFFFFF, 0)));
        view.setPadding(dp(16), dp(12), dp(16), dp(12)); return view;
    }

    /**
     * Rounded rectangle with the given fill, corner radius and stroke, all sizes in pixels.
     */
    private GradientDrawable rounded(int fill, int radius, int stroke, int width) {
        GradientDrawable drawable=new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE); drawable.setColor(fill);
        drawable.setCornerRadius(radius); drawable.setStroke(width, stroke);
        return drawable;
    }
    private CheckBox downloadOption(String value) {
        CheckBox box=new CheckBox(this); box.setText(value); box.setTextColor(TEXT);
        box.setTextSize(14); box.setTypeface(regularFont);
        box.setButtonTintList(ColorStateList.valueOf(BLUE)); return box;
    }

    /**
     * Converts dp to pixels, truncating the result: 22 dp at a density of 2.625 gives 57.75, which
     * becomes 57 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * On Android 11 and later this needs all-files access; earlier versions check the runtime
     * write permission.
     */
    private boolean hasFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On Android 11 and later it tries this app's own all-files settings page and falls back to
     * the general list if that fails; earlier versions ask for the write permission with request
     * code 1.
     */
    private void askFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Before Android 13 there is no runtime notification permission, so it counts as granted.
     */
    private boolean hasNotification() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
