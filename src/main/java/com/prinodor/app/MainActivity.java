/*
 * Hosts the website UI in a full-screen WebView and starts a bundled node runtime that serves it
 * on a loopback port. At startup, a local splash page loads first. When it finishes,
 * AccountWebViewClient starts the node project, and waitForSite polls the port file and health
 * endpoint off the UI thread before loading the site. Account sign-in opens in the system browser
 * while a loopback callback server listens; the app.koma.stream callback returns through onCreate,
 * onNewIntent or URL interception into handleAuthCallback, which rewrites it onto the local /auth
 * page. The KomaBridge object lets the page drive update prompts, voice search, system bars, the
 * soft keyboard and exit, and results return to the page as JavaScript events.
 */
package com.prinodor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.janeasystems.rn_nodejs_mobile.RNNodeJsMobileModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Koma on Android. The UI is the website; here we host it in a WebView and start the bundled
 * node runtime that serves it.
 */
public class MainActivity extends Activity {

    // Repeat interval for a held key, in milliseconds.
    private static final long REPEAT_MS = 70;
    /**
     * Request code that onActivityResult matches to pick out the speech recognizer's answer;
     * results with any other code are ignored there.
     */
    private static final int VOICE_SEARCH_REQUEST = 7001;
    // Wi-Fi multicast lock so room discovery datagrams are received.
    private static android.net.wifi.WifiManager.MulticastLock roomMulticastLock;

    // Shows HTML5 video full screen in the activity's own layout.
    private class VideoChromeClient extends WebChromeClient {
        /**
         * A second custom view while one is already attached is refused at once by reporting it
         * hidden, so at most one full-screen view sits in rootLayout. The WebView is hidden rather
         * than removed, so its page keeps running underneath.
         */
        @Override public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) { callback.onCustomViewHidden(); return; }
            customView = view; customViewCallback = callback;
            webView.setVisibility(View.GONE);
            rootLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        /**
         * Returns early when nothing is showing, so onBackPressed and the WebView can both call
         * it. The view is detached and the WebView restored before the callback is told; the
         * callback is then cleared so it is notified once.
         */
        @Override public void onHideCustomView() {
            if (customView == null) return;
            rootLayout.removeView(customView); customView = null;
            webView.setVisibility(View.VISIBLE);
            if (customViewCallback != null) { customViewCallback.onCustomViewHidden(); customViewCallback = null; }
        }
    }

    // Writes one timestamped line to the log in the app's file store, to the one in the external
    // app files directory when that exists, and to logcat.
    static void trace(android.content.Context context, String message) {
        // The time is formatted as month-day and time with milliseconds under Locale.US, which
        // keeps the digits ASCII whatever the device locale.
        String line = new java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message + "\n";
        // Each call opens, appends and closes the file; a failed write to either copy is swallowed
        // so tracing never throws to its caller, and logcat still gets the message.
        try {
            java.io.File file = new java.io.File(context.getFilesDir(), "koma-log.txt");
            java.io.OutputStream out = new java.io.FileOutputStream(file, true);
            out.write(line.getBytes());
            out.close();
        } catch (Exception ignored) {}
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the second copy
            // is then skipped.
            java.io.File external = context.getExternalFilesDir(null);
            if (external != null) {
                java.io.File file = new java.io.File(external, "koma-log.txt");
                java.io.OutputStream out = new java.io.FileOutputStream(file, true);
                out.write(line.getBytes());
                out.close();
            }
        } catch (Exception ignored) {}
        android.util.Log.d("KomaApp", message);
    }

    // Traces a throwable with its full stack trace.
    static void traceThrowable(android.content.Context context, String where, Throwable error) {
        // The stack trace is rendered into a string so it lands in the same timestamped log lines
        // as any other trace.
        java.io.StringWriter buffer = new java.io.StringWriter();
        error.printStackTrace(new java.io.PrintWriter(buffer));
        trace(context, where + ": " + buffer);
    }

    private WebView webView;
    private FrameLayout rootLayout;
    /**
     * The full-screen video view currently attached, or null; onBackPressed checks it to decide
     * whether Back leaves full screen.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private VideoChromeClient videoChromeClient;
    // Loopback listener for the account sign-in callback while a sign-in is in flight.
    private OAuthCallbackServer oauthCallbackServer;
    /**
     * Stays true until the first page other than the splash finishes loading, at which point
     * history is cleared once.
     */
    private boolean startupSplash = true;
    /**
     * Keeps the node runtime from being started twice if the splash page finishes loading more
     * than once.
     */
    private boolean serversStarted;
    // An account callback that arrived before the site was ready.
    private String pendingAuthCallback;
    private final Handler ui = new Handler(Looper.getMainLooper());
    Runnable holdKey = null;
    private long lastPadKey = 0L;
    /**
     * Volatile because JavaScript bridge methods run on a WebView background thread, not the UI
     * thread.
     */
    private volatile boolean textEntryRequested;
    // Token of the voice search in progress, or null.
    private String voiceSearchToken;
    private UpdateManager updateManager;
    private UpdatePrompt updatePrompt;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A sign-in callback that launched the activity is held until the site has a port;
        // waitForSite later forwards it in place of the home page.
        Uri launch = getIntent() == null ? null : getIntent().getData();
        if (launch != null && "app.koma.stream".equals(launch.getScheme())) {
            pendingAuthCallback = launch.toString();
        }
        // Trace uncaught exceptions before handing them on to the previous handler.
        final Thread.UncaughtExceptionHandler previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed process-wide; passing the error on afterwards keeps the previous crash
        // behaviour after it has been traced.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            traceThrowable(MainActivity.this, "uncaught exception on " + thread.getName(), error);
            if (previousUncaughtHandler != null) previousUncaughtHandler.uncaughtException(thread, error);
        });
        trace(this, "app opening, build 1.9.0");

        // Draw edge to edge under transparent system bars.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= 29) {
            // Stops the system from drawing a contrast scrim behind the transparent bars.
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // Lets content extend into the display cutout along the short edges.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }

        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Route the hardware volume keys to the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        webView = new WebView(this);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        // The listener is attached only after updatePrompt exists, because onUpdateState reads it;
        // state changes may arrive on any thread, so each is posted to the UI thread.
        // koma.releaseApi points the check at another feed; unset on a phone, so the default stays.
        updateManager = new UpdateManager(this, System.getProperty("koma.releaseApi"));
        updatePrompt = new UpdatePrompt(this, new UpdatePrompt.Callbacks() {
            @Override public void onUpdateNow(java.io.File apk, String version) { installUpdate(apk, version); }
            @Override public void onLater() { updateManager.defer(); }
            @Override public void onRetry() { updateManager.retry(); }
        });
        updateManager.setListener(state -> runOnUiThread(() -> onUpdateState(state)));
        // Non-forced check here and in onResume; the bridge's updateCheck passes true.
        updateManager.check(false);

        WebView.setWebContentsDebuggingEnabled(true);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the site start video and audio without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        // With overview mode and every zoom control off, the page renders at its own scale and
        // cannot be pinched.
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        videoChromeClient = new VideoChromeClient();
        webView.setWebViewClient(new AccountWebViewClient());
        webView.setWebChromeClient(videoChromeClient);
        // The page sees this object as window.KomaAndroid; its methods that touch views post their
        // work to the UI thread.
        webView.addJavascriptInterface(new KomaBridge(), "KomaAndroid");
        // The splash page is shown while the node runtime starts; its load starts the servers.
        webView.loadUrl("file:///android_asset/splash.html");
        trace(this, "webview ready");
        acquireRoomMulticastLock();
    }

    private void prepareOpenSubtitlesConfig() {
        // Remove a leftover OpenSubtitles config file from the app's file store.
        java.io.File secret = new java.io.File(getFilesDir(), "opensubtitles.json");
        try {
            // The result of delete is not checked; a failure to remove the file is not traced.
            if (secret.exists()) secret.delete();
        } catch (Exception e) {
            traceThrowable(this, "could not prepare OpenSubtitles", e);
        }
    }

    private void startServers() {
        prepareOpenSubtitlesConfig();
        splashStatus("Starting Koma…");
        // Start the node runtime; it writes the port the site bound to koma-site.port.
        try {
            trace(this, "starting node runtime");
            // Forget any port from a previous run so a stale one is never used.
            try { new java.io.File(getFilesDir(), "koma-site.port").delete(); } catch (Exception ignore) {}
            RNNodeJsMobileModule node = new RNNodeJsMobileModule(getApplicationContext());
            // Returns before the site is listening, which is why waitForSite polls afterwards.
            node.startNodeProject("main.js");
            trace(this, "node start requested, waiting for the site");
        } catch (Throwable error) {
            traceThrowable(this, "node start threw", error);
            // Checked throwables are wrapped so the failure still propagates; when run from the
            // splash post it reaches the uncaught handler, which traces it again.
            throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
        }
        // Wait off the UI thread for koma's health endpoint, then load it into the WebView.
        waitForSite();
    }

    private void acquireRoomMulticastLock() {
        try {
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            roomMulticastLock = wifi.createMulticastLock("koma-room");
            // Not reference-counted, so a single release undoes it however many times acquire ran.
            roomMulticastLock.setReferenceCounted(false);
            // Any exception, such as a missing multicast permission, is swallowed and leaves the
            // app running without the lock.
            roomMulticastLock.acquire();
        } catch (Exception ignore) {}
    }

    /** Shows a line on the loading splash when the page defines setStatus. */
    private void splashStatus(final String text) {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (webView == null) return;
            // JSONObject.quote yields a quoted, escaped JavaScript string literal, so quotes or
            // newlines in the text cannot break the script.
            String quoted = org.json.JSONObject.quote(text);
            // The typeof check makes this a no-op on pages that define no setStatus, such as the
            // site itself.
            webView.evaluateJavascript("if (typeof window.setStatus === 'function') window.setStatus(" + quoted + ");", null);
        }});
    }

    private void waitForSite() {
        new Thread(new Runnable() { @Override public void run() {
            // The loop sleeps 500 ms between attempts, but each failed ping can also take up to
            // 1.5 s to connect plus 1.5 s to read, so the real wait can run well past a minute.
            final int maxAttempts = 120; // ~60s at one attempt every 500 ms
            for (int i = 0; i < maxAttempts; i++) {
                int port = sitePort();
                // Both checks are needed: the port file can exist before the server answers on it.
                if (port > 0 && pingSite(port)) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if (webView == null) return;
                        trace(MainActivity.this, "loading the site in the webview");
                        splashStatus("Almost ready…");
                        // The pending callback is read and cleared on the UI thread, the same
                        // thread that sets it, so it is forwarded once; handleAuthCallback then
                        // loads the /auth page instead of the home page.
                        String callback = pendingAuthCallback;
                        pendingAuthCallback = null;
                        if (callback != null) handleAuthCallback(callback); else webView.loadUrl("http://127.0.0.1:" + port + "/");
                    }});
                    return;
                }
                // An interrupt restores the flag and ends polling without a trace or splash
                // message.
                try { Thread.sleep(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; }
            }
            trace(MainActivity.this, "the site never answered after a minute");
            splashStatus("Koma didn't start. Check the app's diagnostic log.");
        }}).start();
    }

    /** The port the site is listening on, read from koma-site.port; 0 when missing or invalid. */
    private int sitePort() {
        java.io.File portFile = new java.io.File(getFilesDir(), "koma-site.port");
        // A missing file means node has not written the port yet, so this returns 0.
        if (!portFile.exists()) return 0;
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(portFile)))) {
            // Only the first line is parsed. An empty file makes readLine return null, and the
            // resulting exception returns 0, as non-numeric text does; zero or negative values
            // also give 0. A file holding "8123" yields 8123.
            int port = Integer.parseInt(reader.readLine().trim());
            return port > 0 ? port : 0;
        } catch (Exception e) { return 0; }
    }

    private boolean pingSite(int port) {
        try {
            // Each attempt opens a fresh loopback connection to the health endpoint; timeouts cap
            // one attempt at about three seconds.
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/koma").openConnection();
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String body = r.readLine(); r.close();
                // Only the first line of the body is read, and it must contain the quoted word
                // koma; another server answering on the port without it, or an error status that
                // makes getInputStream throw, gives false.
                boolean ok = body != null && body.contains("\"koma\"");
                if (ok) trace(this, "site answered on " + port + ": " + body);
                return ok;
            } finally { conn.disconnect(); }
        } catch (Exception e) { return false; }
    }

    private void onUpdateState(UpdateManager.State state) {
        // Order matters: an up-to-date state closes any open prompt, a prompt already open is
        // refreshed with whatever state arrives, and a closed prompt opens only for an actionable
        // state that UpdateManager also allows.
        if (activityGone() || updatePrompt == null) return;
        if (state.kind == UpdateManager.Kind.UP_TO_DATE) { if (updatePrompt.isShowing()) updatePrompt.dismiss(); return; }
        if (updatePrompt.isShowing()) { updatePrompt.show(state); return; }
        if (!state.actionable()) return;
        if (!updateManager.shouldShowPrompt()) return;
        updatePrompt.show(state);
    }

    private boolean activityGone() {
        return isFinishing() || isDestroyed();
    }

    private void installUpdate(File apk, String version) {
        if (activityGone()) return;
        UpdateInstaller.Result result = UpdateInstaller.install(this, apk, version);
        // A missing install permission takes priority over a plain error; an empty error string
        // means the install was handed off, so the prompt closes.
        if (result.needsInstallPermission) updatePrompt.setPermissionMessage(result.error);
        else if (!result.error.isEmpty()) updatePrompt.setInstallError(result.error);
        else updatePrompt.dismissAfterInstall();
    }

    private Intent voiceSearchIntent() {
        // Free-form dictation with a single result.
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    private boolean voiceSearchAvailable() {
        // resolveActivity is null when no recognizer is installed; both canVoiceSearch and
        // launchVoiceSearch rely on this check.
        try { return voiceSearchIntent().resolveActivity(getPackageManager()) != null; } catch (Exception ignored) { return false; }
    }

    private void launchVoiceSearch(String token) {
        if (activityGone()) return;
        // Only one search runs at a time: a second request gets busy under its own token, while
        // the first keeps its token and result.
        if (voiceSearchToken != null) { dispatchVoiceSearch(token, "", "busy"); return; }
        // The token is stored before the availability check so finishVoiceSearch can report
        // unavailable or launch_failed under it and clear it.
        voiceSearchToken = token;
        if (!voiceSearchAvailable()) { finishVoiceSearch("", "unavailable"); return; }
        // The recognizer's answer comes back through onActivityResult with this request code.
        try { startActivityForResult(voiceSearchIntent(), VOICE_SEARCH_REQUEST); }
        catch (Exception ignored) { finishVoiceSearch("", "launch_failed"); }
    }

    private void dispatchVoiceSearch(String token, String text, String error) {
        // An empty or null token is dropped, since the page could not match the event to a
        // request.
        if (token == null || token.isEmpty()) return;
        try {
            // The detail object is built with JSONObject so token and text are escaped; the page
            // receives koma:tv-voice with token, text and error, where error is empty on success.
            final String script = "window.dispatchEvent(new CustomEvent('koma:tv-voice',{detail:"
                + new JSONObject().put("token", token).put("text", text).put("error", error).toString() + "}));";
            // WebView calls must run on the UI thread, so the script is posted there.
            runOnUiThread(new Runnable() { @Override public void run() {
                if (webView != null) webView.evaluateJavascript(script, null);
            }});
        } catch (Exception ignored) {}
    }

    private void finishVoiceSearch(String text, String error) {
        // Clearing the token before dispatching means each search reports once; later calls return
        // without sending anything.
        String token = voiceSearchToken;
        if (token == null) return;
        voiceSearchToken = null;
        dispatchVoiceSearch(token, text, error);
    }

    @SuppressWarnings("deprecation")
    private void applyImmersive(final boolean on) {
        final View decorView = getWindow().getDecorView();
        // API 30 and later use the insets controller; older releases use the deprecated visibility
        // flags.
        if (on) {
            // Full screen: hide the status and nav bars and let them come back on a swipe.
            if (Build.VERSION.SDK_INT >= 30) {
                android.view.WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } else {
            // Bring the bars back.
            if (Build.VERSION.SDK_INT >= 30) {
                android.view.WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) controller.show(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
            } else {
                // Turning immersive off keeps the layout flags set in onCreate, so content still
                // draws edge to edge under the bars.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    // Map a remote/keyboard key to a command the site's player understands.
    private String remoteKey(int keyCode, KeyEvent event) {
        // Keys with no mapping return null.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:     case KeyEvent.KEYCODE_BUTTON_A:
                return "center";
            case KeyEvent.KEYCODE_DPAD_LEFT:    return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:   return "right";
            case KeyEvent.KEYCODE_DPAD_UP:      return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:    return "down";
            // Both codes below map to menu.
            case KeyEvent.KEYCODE_HELP:
            case KeyEvent.KEYCODE_MENU:         return "menu";
            case KeyEvent.KEYCODE_BACK:         return "back";
            case KeyEvent.KEYCODE_MEDIA_PLAY:   return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:  return "pause";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "playpause";
            case KeyEvent.KEYCODE_MEDIA_NEXT:   return "next";
            default:                            return null;
        }
    }

    // Forwards a remote command to the site's TV key handler.
    final void sendKey(final String key) {
        // The guard on window.__komaTv makes the call a no-op on pages without a TV key handler.
        final String js = "window.__komaTv && window.__komaTv.key(" + JSONObject.quote(key) + ")";
        runOnUiThread(new Runnable() { @Override public void run() { if (webView != null) webView.evaluateJavascript(js, null); } });
    }

    // Sends mapped keys to the site; text entry, Back and unmapped keys go on as usual.
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        String key = remoteKey(keyCode, event);
        if (textEntryRequested || key == null || keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        boolean center = "center".equals(key);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A held centre key gives "hold" after the long-press timeout; its release then sends nothing.
            if (center) {
                if (event.getRepeatCount() == 0) { holdKey = new HoldKeyRunnable(this); ui.postDelayed(holdKey, android.view.ViewConfiguration.getLongPressTimeout()); }
                return true;
            }
            if (isPad(keyCode)) {
                if (event.getRepeatCount() > 0 && event.getEventTime() - lastPadKey < REPEAT_MS) return true;
                lastPadKey = event.getEventTime();
            }
            sendKey(key);
        } else if (event.getAction() == KeyEvent.ACTION_UP && center && holdKey != null) {
            ui.removeCallbacks(holdKey);
            holdKey = null;
            sendKey("center");
        }
        return true;
    }

    // Opens a provider sign-in in the system browser, with the loopback callback server on port
    // 4000 listening for the result.
    private void openAccountAuth(String url) {
        try {
            // Fail before opening the browser when the callback port cannot be bound.
            stopOAuthCallbackServer();
            // A null server means the port could not be bound; the page is told through a
            // koma:sync-error event and the browser is never opened.
            oauthCallbackServer = OAuthCallbackServer.start(4000);
            if (oauthCallbackServer == null) {
                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('koma:sync-error',{detail:'The sign-in callback could not start. Close any app using port 4000 and try again.'}))", null);
                return;
            }
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The browsable category limits the target to activities that accept links from the
            // web.
            browser.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(browser);
        } catch (Exception error) {
            // If the browser cannot be started, for example when no app handles the URL, the
            // callback server is stopped so the port is not left held.
            stopOAuthCallbackServer();
            traceThrowable(this, "could not open account sign-in", error);
        }
    }

    private void stopOAuthCallbackServer() {
        if (oauthCallbackServer != null) { oauthCallbackServer.stop(); oauthCallbackServer = null; }
    }

    // Passes an app.koma.stream://auth/<service> callback to the site's local /auth/<service>
    // page, keeping its query and fragment; held until the site has a port.
    private void handleAuthCallback(String callback) {
        if (activityGone()) return;
        // The callback has arrived by this route, so the loopback listener is no longer needed
        // either way.
        stopOAuthCallbackServer();
        final Uri uri;
        try { uri = Uri.parse(callback); } catch (Exception e) { traceThrowable(this, "bad account callback", e); return; }
        if (!"app.koma.stream".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) return;
        final String service = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!"anilist".equals(service) && !"myanimelist".equals(service)) return;
        int port = sitePort();
        // With no port yet, the callback is kept; waitForSite forwards it once the site answers.
        if (port <= 0) { pendingAuthCallback = callback; return; }
        String encodedQuery = uri.getEncodedQuery();
        StringBuilder siteUrl = new StringBuilder("http://127.0.0.1:").append(port).append("/auth/").append(service);
        if (encodedQuery != null && !encodedQuery.isEmpty()) siteUrl.append('?').append(encodedQuery);
        String encodedFragment = uri.getEncodedFragment();
        if (encodedFragment != null && !encodedFragment.isEmpty()) siteUrl.append('#').append(encodedFragment);
        webView.loadUrl(siteUrl.toString());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent so later reads see the newest intent, not the one that created the
        // activity.
        setIntent(intent);
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && "app.koma.stream".equals(uri.getScheme())) handleAuthCallback(uri.toString());
    }

    @Override public void onBackPressed() {
        // Back on a showing update prompt counts as Later.
        if (updatePrompt != null && updatePrompt.isShowing()) { updateManager.defer(); updatePrompt.dismissAsLater(); return; }
        // Back leaves full-screen video first.
        if (customView != null) { videoChromeClient.onHideCustomView(); return; }
        // Let the page handle Back; otherwise go back in the WebView history or leave.
        webView.evaluateJavascript("(function(){try{return !!(window.__komaBack && window.__komaBack());}catch(e){return false;}})()", value -> {
            if ("true".equals(value)) return;
            if (webView.canGoBack()) webView.goBack(); else MainActivity.super.onBackPressed();
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are also ignored once the token has been cleared, for example by onDestroy.
        if (requestCode != VOICE_SEARCH_REQUEST || voiceSearchToken == null) return;
        if (resultCode == RESULT_OK) {
            String text = "";
            String error = "no_result";
            try {
                java.util.ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // A missing list, an empty list or a blank first result all leave empty text with
                // no_result.
                if (results != null && !results.isEmpty() && results.get(0) != null && !results.get(0).trim().isEmpty()) {
                    text = results.get(0);
                    error = "";
                }
            } catch (Exception ignored) {}
            finishVoiceSearch(text, error);
        } else finishVoiceSearch("", resultCode == RESULT_CANCELED ? "cancelled" : "recognition_failed");
    }

    @Override protected void onPause() { super.onPause(); webView.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        webView.onResume();
        // Each return to the foreground triggers another non-forced update check.
        if (updateManager != null) updateManager.check(false);
    }
    @Override protected void onDestroy() {
        // With the token cleared, a recognizer result that still arrives is ignored by
        // onActivityResult.
        voiceSearchToken = null;
        stopOAuthCallbackServer();
        if (updatePrompt != null) { updatePrompt.dismissAsLater(); updatePrompt = null; }
        if (updateManager != null) updateManager.shutdown();
        android.net.wifi.WifiManager.MulticastLock lock = roomMulticastLock;
        // The lock lives in a static field, so it is released and cleared here only when still
        // held.
        if (lock != null && lock.isHeld()) { try { lock.release(); } catch (Exception ignored) {} roomMulticastLock = null; }
        // Loading a blank page before destroy stops the site's scripts and media; the field is
        // nulled so the bridge and posted runnables see no WebView.
        if (webView != null) { webView.loadUrl("about:blank"); webView.destroy(); webView = null; }
        super.onDestroy();
    }

    // JavaScript bridge exposed to the site as KomaAndroid.
    private class KomaBridge {
        @android.webkit.JavascriptInterface
        public String version() {
            // Returns an empty string when the package info cannot be read.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }
        @android.webkit.JavascriptInterface
        public String updateStatus() {
            try { return updateManager.statusJson().toString(); }
            catch (Exception e) { return "{\"current\":\"\",\"latest\":\"\",\"outdated\":false,\"state\":\"idle\"}"; }
        }
        @android.webkit.JavascriptInterface
        public boolean updateCheck() {
            if (updateManager == null) return false;
            // A forced check, unlike the automatic ones in onCreate and onResume.
            updateManager.check(true);
            return true;
        }
        @android.webkit.JavascriptInterface
        public boolean updateShow() {
            if (updateManager == null) return false;
            updateManager.requestPrompt();
            return true;
        }
        @android.webkit.JavascriptInterface
        public boolean updateCancel() {
            // Posted to the UI thread because bridge calls arrive off it; this returns true before
            // the deferral has run.
            runOnUiThread(() -> {
                if (activityGone()) return;
                if (updateManager != null) updateManager.defer();
                if (updatePrompt != null) updatePrompt.dismissAsLater();
            });
            return true;
        }
        // Android speech recognition for the site; the result is sent back with the given token.
        @android.webkit.JavascriptInterface
        public boolean canVoiceSearch() { return voiceSearchAvailable(); }
        @android.webkit.JavascriptInterface
        public boolean startVoiceSearch(String token) {
            // Null and empty tokens are refused, since the result could not be matched back to the
            // request.
            final String requestToken = token == null ? "" : token;
            if (requestToken.isEmpty()) return false;
            try { runOnUiThread(() -> launchVoiceSearch(requestToken)); return true; }
            catch (Exception ignored) { return false; }
        }
        // Hides or shows the system bars.
        @android.webkit.JavascriptInterface
        public void immersive(final boolean on) { runOnUiThread(new Runnable() { @Override public void run() { applyImmersive(on); } }); }
        // Closes the activity.
        @android.webkit.JavascriptInterface
        public void exit() { runOnUiThread(new Runnable() { @Override public void run() { finish(); } }); }
        // The site toggles this while an input has text focus; shows or hides the soft keyboard.
        @android.webkit.JavascriptInterface
        public void setTextEntry(final boolean enabled) {
            // The flag is set on the bridge thread; keyboard work needs the UI thread.
            textEntryRequested = enabled;
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im == null) return;
                    // Focus comes first, then restartInput, then a forced show; a refusal is only
                    // logged.
                    if (enabled) { if (!webView.hasFocus()) webView.requestFocus(); im.restartInput(webView); if (!im.showSoftInput(webView, InputMethodManager.SHOW_FORCED)) Log.w("Koma", "the television keyboard could not be shown"); }
                    else im.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                } catch (Exception error) { Log.w("Koma", "text entry: " + error); }
            }});
        }
        // Always reports a phone.
        @android.webkit.JavascriptInterface
        public boolean isTv() { return false; }
    }

    // Starts the servers once the splash page has loaded and routes account sign-in URLs.
    private class AccountWebViewClient extends WebViewClient {
        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The servers start 50 ms after the splash finishes loading, and only on the first
            // finish.
            if ("file:///android_asset/splash.html".equals(url)) {
                if (!serversStarted) {
                    serversStarted = true;
                    view.postDelayed(() -> startServers(), 50);
                }
                return;
            }
            // The first site page clears history so Back cannot return to the splash.
            if (startupSplash) {
                startupSplash = false;
                view.clearHistory();
            }
        }
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl() == null ? "" : request.getUrl().toString();
            // Callback links caught inside the WebView go straight to handleAuthCallback and are
            // never loaded.
            if (url.startsWith("app.koma.stream://auth/")) { handleAuthCallback(url); return true; }
            // The two provider sign-in pages open in the system browser; every other URL loads in
            // the WebView.
            if (url.startsWith("https://anilist.co/api/v2/oauth/authorize")
                || url.startsWith("https://myanimelist.net/v1/oauth2/authorize")) {
                openAccountAuth(url);
                return true;
            }
            return false;
        }
    }

    // True for the four D-pad direction keys.
    private boolean isPad(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }
}
