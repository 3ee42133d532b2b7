/*
 * Test helper: starts MainActivity the way Android does, plays the WebView's page loads (which
 * Robolectric does not run), and runs the stubs/release-feed.js stand-in.
 */
package com.prinodor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

final class Koma {
    private Koma() {}

    /**
     * A null link launches as from the home screen, and any other string becomes a VIEW intent
     * carrying it, as a deep link would arrive; setup() drives the activity through create, start
     * and resume before returning.
     */
    static ActivityController<MainActivity> start(String link) {
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Relies on the WebView being the first child of the first child of the content view; a change
     * to that nesting breaks every helper here.
     */
    static WebView webView(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /** Finishes the splash load, then waits for the site to be loaded from the Node stand-in. */
    static String loadSite(MainActivity activity) {
        // The first finishLoad completes the splash page, after which the site URL on the loopback
        // address becomes the last loaded one; the second finishLoad completes that page and
        // returns its URL.
        finishLoad(activity);
        waitFor(() -> web(activity).getLastLoadedUrl().startsWith("http://127.0.0.1:"));
        return finishLoad(activity);
    }

    static String finishLoad(MainActivity activity) {
        String url = web(activity).getLastLoadedUrl();
        web(activity).getWebViewClient().onPageFinished(webView(activity), url);
        return url;
    }

    /**
     * Polls for up to 30 seconds: each round runs 50 ms of main-looper time so posted and delayed
     * tasks fire, then sleeps 50 ms of real time so other threads progress; the final assert
     * reports a timeout if the condition still fails.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Calls the first public method with the given name on the page's registered JavaScript
     * interface, so overloads are not told apart and the arguments must fit that method's
     * parameters.
     */
    static Object bridge(MainActivity activity, String method, Object... arguments) throws Exception {
        Object bridge = web(activity).getJavascriptInterface("KomaAndroid");
        for (java.lang.reflect.Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method)) { candidate.setAccessible(true); return candidate.invoke(bridge, arguments); }
        }
        throw new NoSuchMethodException(method);
    }

    static Button button(Dialog dialog, String label) {
        return find(dialog.getWindow().getDecorView(), label);
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals label; returns null when
     * none matches.
     */
    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index += 1) {
                Button found = find(((ViewGroup) view).getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the release feed stand-in and points the app at it; the caller destroys it. */
    static Process releaseFeed(String apk, String version, String mode) throws Exception {
        // The feed process must print its base URL as the first line of its output; readLine
        // blocks until it does, and that line is stored in the koma.releaseApi system property.
        // The script and APK paths are relative to the working directory.
        Process feed = new ProcessBuilder("node", "stubs/release-feed.js", "target/" + apk, version, mode).start();
        System.setProperty("koma.releaseApi", new BufferedReader(new InputStreamReader(feed.getInputStream())).readLine());
        return feed;
    }
}
