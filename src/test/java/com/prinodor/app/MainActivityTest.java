/*
 * Drives the main activity under Robolectric through the Koma helpers: start-up with the splash
 * and site load, sign-in links out to the browser and their callbacks back, the JavaScript bridge,
 * voice search, back handling, full-screen video and remote-control keys. Most assertions read the
 * script last evaluated in the shadow WebView or the intent last started, because pages are not
 * run. Each test starts a fresh activity. The sign-in test also needs the callback listener on
 * port 4000 to answer once the browser link is caught.
 */
package com.prinodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsSplashThenLoadsTheSiteAndLogs() throws Exception {
        MainActivity activity = Koma.start(null).get();
        // Before any page finishes, the WebView shows the bundled splash page.
        assertEquals("file:///android_asset/splash.html", Koma.web(activity).getLastLoadedUrl());
        String site = Koma.loadSite(activity);
        // The site is served on the loopback address at a port chosen at run time, hence the digit
        // pattern rather than a fixed port.
        assertTrue(site, site.matches("http://127\\.0\\.0\\.1:\\d+/"));
        // The last evaluated script set the splash status, and clearHistory was called at some
        // point during the run.
        assertTrue(Koma.web(activity).getLastEvaluatedJavascript().contains("setStatus(\"Almost ready…\")"));
        assertTrue(Koma.web(activity).wasClearHistoryCalled());
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "koma-log.txt").toPath()));
        // The log in the files directory must hold both the opening line with build 1.9.0 and the
        // line reporting that the site answered.
        assertTrue(log, log.contains("app opening, build 1.9.0") && log.contains("site answered on"));
    }

    @Test
    public void signInOpensTheBrowserAndItsCallbackLoadsTheSiteAuthPage() throws Exception {
        ActivityController<MainActivity> controller = Koma.start(null);
        MainActivity activity = controller.get();
        String site = Koma.loadSite(activity);
        // A true return means the WebView does not load the authorize page itself; the next
        // started activity must instead be a browsable VIEW intent.
        assertTrue(Koma.web(activity).getWebViewClient().shouldOverrideUrlLoading(Koma.webView(activity),
                request("https://anilist.co/api/v2/oauth/authorize?client_id=1")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Redirects are not followed, so the 302 and its Location header can be read; the listener
        // turns the provider callback into an app deep link with the same path and query.
        HttpURLConnection redirect = (HttpURLConnection) new URL("http://127.0.0.1:4000/auth/anilist?code=abc").openConnection();
        redirect.setInstanceFollowRedirects(false);
        assertEquals(302, redirect.getResponseCode());
        String link = redirect.getHeaderField("Location");
        assertEquals("app.koma.stream://auth/anilist?code=abc", link);

        // The fragment on the deep link is carried over: the site loads its auth path with the
        // query and #state, resolved against the site root from loadSite.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "#state")));
        assertEquals(site + "auth/anilist?code=abc#state", Koma.web(activity).getLastLoadedUrl());
    }

    @Test
    public void callbackLinksBeforeTheSiteWaitAndOthersAreIgnored() throws Exception {
        // Starting from a callback link makes the site load land on that auth path, so a link that
        // arrives before the site is ready is applied once it loads.
        MainActivity activity = Koma.start("app.koma.stream://auth/myanimelist?code=x").get();
        assertTrue(Koma.loadSite(activity).endsWith("/auth/myanimelist?code=x"));
        // An unknown service or host is dropped; a caught link never loads.
        assertTrue(Koma.web(activity).getWebViewClient().shouldOverrideUrlLoading(Koma.webView(activity),
                request("app.koma.stream://auth/other?code=y")));
        assertTrue(Koma.web(activity).getLastLoadedUrl().endsWith("/auth/myanimelist?code=x"));
        // An ordinary https link is not intercepted: false lets the WebView load it itself.
        assertFalse(Koma.web(activity).getWebViewClient().shouldOverrideUrlLoading(Koma.webView(activity),
                request("https://example.org/")));
    }

    @Test
    public void bridgeReportsVersionAndPhoneAndExits() throws Exception {
        MainActivity activity = Koma.start(null).get();
        // The bridge reports build 1.9.0 and, on the default phone configuration, not a TV.
        assertEquals("1.9.0", Koma.bridge(activity, "version"));
        assertEquals(false, Koma.bridge(activity, "isTv"));
        // Immersive mode takes effect on the main thread, so the looper is idled before the insets
        // controller shows the swipe-to-reveal behaviour.
        Koma.bridge(activity, "immersive", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        // exit also acts on the main thread, so finishing shows only after idling.
        Koma.bridge(activity, "exit");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voiceSearchDeliversTextBusyAndErrors() throws Exception {
        MainActivity activity = Koma.start(null).get();
        // With no speech recognizer, an empty token is refused at once with false, while a real
        // token gets an unavailable error sent to the page as a koma:tv-voice event carrying that
        // token.
        assertEquals(false, Koma.bridge(activity, "canVoiceSearch"));
        assertEquals(false, Koma.bridge(activity, "startVoiceSearch", ""));
        Koma.bridge(activity, "startVoiceSearch", "t1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(voiceEvent(activity).contains("\"token\":\"t1\"") && voiceEvent(activity).contains("\"error\":\"unavailable\""));

        // Registering a resolver for the recognize-speech intent makes a recognizer visible to the
        // package manager.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "voice";
        recognizer.activityInfo.name = "voice.Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        assertEquals(true, Koma.bridge(activity, "canVoiceSearch"));
        // While t2 still waits for its result, t3 is rejected as busy; only t2's recognizer was
        // started, and its result reaches the page under t2's token with the first recognized
        // string.
        Koma.bridge(activity, "startVoiceSearch", "t2");
        Koma.bridge(activity, "startVoiceSearch", "t3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(voiceEvent(activity).contains("\"token\":\"t3\"") && voiceEvent(activity).contains("\"error\":\"busy\""));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("naruto"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(voiceEvent(activity), voiceEvent(activity).contains("{\"token\":\"t2\",\"text\":\"naruto\",\"error\":\"\"}"));

        // A cancelled result is reported as a cancelled error under the token of the search that
        // started it.
        Koma.bridge(activity, "startVoiceSearch", "t4");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(voiceEvent(activity).contains("\"token\":\"t4\"") && voiceEvent(activity).contains("\"error\":\"cancelled\""));
    }

    @Test
    public void backAsksThePageThenHistoryThenFinishes() throws Exception {
        MainActivity activity = Koma.start(null).get();
        // Back first asks the page through __komaBack, and the answer arrives in the evaluation
        // callback.
        activity.onBackPressed();
        assertTrue(Koma.web(activity).getLastEvaluatedJavascript().contains("__komaBack"));
        // A true answer means the page handled back, so the activity keeps running.
        Koma.web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        Koma.web(activity).setCanGoBack(true);
        activity.onBackPressed();
        // With false and history available, goBack runs once; with false and no history, the
        // activity finishes.
        Koma.web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, Koma.web(activity).getGoBackInvocations());
        Koma.web(activity).setCanGoBack(false);
        activity.onBackPressed();
        Koma.web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoShowsOneViewAndBackLeavesIt() {
        MainActivity activity = Koma.start(null).get();
        WebChromeClient chrome = Koma.web(activity).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        // A second custom view while one is showing is refused at once through its hide callback,
        // while the first stays attached and the WebView is hidden.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertEquals(View.GONE, Koma.webView(activity).getVisibility());
        assertNotNull(video.getParent());
        // Back while a custom view shows leaves full screen: the first view's callback runs, the
        // view is detached and the WebView reappears, without finishing the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, Koma.webView(activity).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keysDriveThePlayerWithRepeatThrottleAndHold() throws Exception {
        MainActivity activity = Koma.start(null).get();
        long now = SystemClock.uptimeMillis();
        // The first press of left reaches the page as the key name.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__komaTv && window.__komaTv.key(\"left\")", Koma.web(activity).getLastEvaluatedJavascript());
        // A repeat of right 10 ms after the first key is dropped, so the last script still names
        // left, while the repeat at 100 ms passes; the throttle reads event times, not the clock,
        // and its limit lies between those two gaps.
        activity.dispatchKeyEvent(new KeyEvent(now, now + 10, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Koma.web(activity).getLastEvaluatedJavascript().contains("\"left\""));
        activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Koma.web(activity).getLastEvaluatedJavascript().contains("\"right\""));

        // A short center press and release sends center.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Koma.web(activity).getLastEvaluatedJavascript().contains("\"center\""));
        // Enter held for a second without release sends hold; the later release sends nothing new,
        // so hold is still the last script.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Koma.web(activity).getLastEvaluatedJavascript().contains("\"hold\""));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Koma.web(activity).getLastEvaluatedJavascript().contains("\"hold\""));

        // With text entry on, media-next reaches no page script and hold stays last; with it off,
        // media-next sends next.
        Koma.bridge(activity, "setTextEntry", true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Koma.web(activity).getLastEvaluatedJavascript().contains("\"hold\""));
        Koma.bridge(activity, "setTextEntry", false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Koma.web(activity).getLastEvaluatedJavascript().contains("\"next\""));
    }

    /**
     * Fails unless the last script dispatches the voice event, then returns it for content checks.
     */
    private static String voiceEvent(MainActivity activity) {
        String script = Koma.web(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('koma:tv-voice'"));
        return script;
    }

    /**
     * A main-frame GET request with a gesture and no headers, built only from the URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
