/*
 * Runs the in-app update flow end to end against a release feed process started per test. The
 * activity checks the feed at start, downloads and validates the APK, and shows a prompt; the
 * bridge's updateStatus reports the state as JSON. Tests cover the install-permission detour, the
 * handoff through the content URI, deferral by Later or back, the TV button layout, a digest
 * mismatch, a wrong package or version, and an up-to-date release. The APK files must already
 * exist under target.
 */
package com.prinodor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * The value from before the test is kept so that stopFeed can restore it after releaseFeed
     * overwrites it.
     */
    private final String releaseApi = System.getProperty("koma.releaseApi");
    private Process feed;

    @After
    public void stopFeed() {
        // Destroying the feed process means the next test never reaches a feed left from this one.
        if (feed != null) feed.destroy();
        System.setProperty("koma.releaseApi", releaseApi);
    }

    @Test
    public void newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        feed = Koma.releaseFeed("koma-1.10.0.apk", "1.10.0", "");
        MainActivity activity = Koma.start(null).get();
        Button updateNow = waitForPrompt(activity, "ready");
        assertTrue(updateNow.isEnabled());

        // Without install permission, the click opens the unknown-sources setting for this package
        // and leaves the prompt showing, so the user can return and tap again.
        updateNow.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.koma.stream", settings.getDataString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With permission granted, the click sends a VIEW intent for the provider's fixed URI with
        // the APK mime type and closes the prompt; reading that URI gives the exact bytes of the
        // released file.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        updateNow.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://app.koma.stream.updates/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        try (InputStream served = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("target/koma-1.10.0.apk")), served.readAllBytes());
        }
    }

    @Test
    public void laterDefersThatVersionForADay() throws Exception {
        feed = Koma.releaseFeed("koma-1.10.0.apk", "1.10.0", "");
        MainActivity activity = Koma.start(null).get();
        waitForPrompt(activity, "ready");
        Dialog first = ShadowDialog.getLatestDialog();
        Koma.button(first, "Later").performClick();
        assertFalse(first.isShowing());

        // A changed lastCheck proves a new check ran; the state is ready again, yet the prompt
        // stays closed because that version was deferred.
        long checked = activity.getSharedPreferences("koma-updates", 0).getLong("lastCheck", 0);
        Koma.bridge(activity, "updateCheck");
        Koma.waitFor(() -> activity.getSharedPreferences("koma-updates", 0).getLong("lastCheck", 0) != checked
                && status(activity).contains("\"state\":\"ready\""));
        assertFalse(first.isShowing());

        // Moving deferredAt 25 hours back is more than a day, so the next check shows the same
        // dialog again.
        activity.getSharedPreferences("koma-updates", 0).edit()
                .putLong("deferredAt", System.currentTimeMillis() - 25L * 60 * 60 * 1000).apply();
        Koma.bridge(activity, "updateCheck");
        Koma.waitFor(() -> first.isShowing());
        // Back on the prompt counts as Later.
        activity.onBackPressed();
        assertFalse(first.isShowing());
        // Back resets deferredAt to now, checked as under a minute old.
        assertTrue(System.currentTimeMillis() - activity.getSharedPreferences("koma-updates", 0).getLong("deferredAt", 0) < 60_000);
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionPromptLaysButtonsSideBySideAndFocusesOne() throws Exception {
        feed = Koma.releaseFeed("koma-1.10.0.apk", "1.10.0", "");
        MainActivity activity = Koma.start(null).get();
        // The button's parent is the button row, which is horizontal on a television configuration
        // and may gain focus only after the prompt appears, hence the wait.
        LinearLayout buttons = (LinearLayout) waitForPrompt(activity, "ready").getParent();
        Koma.waitFor(buttons::hasFocus);
        assertEquals(LinearLayout.HORIZONTAL, buttons.getOrientation());
    }

    @Test
    public void digestMismatchFailsWithTryAgain() throws Exception {
        // In bad-digest mode the download fails its SHA-256 check, the button reads Try again, and
        // the updates folder is left empty.
        feed = Koma.releaseFeed("koma-1.10.0.apk", "1.10.0", "bad-digest");
        MainActivity activity = Koma.start(null).get();
        Button retry = waitForPrompt(activity, "failed");
        assertEquals("Try again", retry.getText().toString());
        assertEquals("The downloaded update failed its SHA-256 check.", new JSONObject(status(activity)).getString("error"));
        assertEquals(0, activity.getFilesDir().toPath().resolve("updates").toFile().list().length);
    }

    @Test
    public void wrongPackageOrVersionFails() throws Exception {
        // An APK for another package fails on its package name, before any version check.
        feed = Koma.releaseFeed("other-1.10.0.apk", "1.10.0", "");
        MainActivity activity = Koma.start(null).get();
        waitForPrompt(activity, "failed");
        assertEquals("The downloaded update is for another app (app.other).", new JSONObject(status(activity)).getString("error"));
        feed.destroy();

        // This feed announces 1.11.0 but serves the 1.10.0 file, so the error names both versions.
        feed = Koma.releaseFeed("koma-1.10.0.apk", "1.11.0", "");
        MainActivity next = Koma.start(null).get();
        Koma.bridge(next, "updateCheck");
        // The wait needs latest to read 1.11.0 as well as the failed state, so a status from
        // before this feed answered cannot satisfy it.
        Koma.waitFor(() -> status(next).contains("\"latest\":\"1.11.0\"") && status(next).contains("\"state\":\"failed\""));
        assertEquals("The downloaded update is version 1.10.0, not 1.11.0.", new JSONObject(status(next)).getString("error"));
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // A feed version equal to the installed 1.9.0 is not newer, so the state is up_to_date,
        // outdated is false and no dialog is ever created.
        feed = Koma.releaseFeed("koma-1.10.0.apk", "1.9.0", "");
        MainActivity activity = Koma.start(null).get();
        Koma.waitFor(() -> status(activity).contains("\"state\":\"up_to_date\""));
        JSONObject status = new JSONObject(status(activity));
        assertFalse(status.getBoolean("outdated"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Waits for the given state and a showing dialog, then returns its Update now button, or Try
     * again when that label is absent; null means neither exists.
     */
    private static Button waitForPrompt(MainActivity activity, String state) {
        Koma.waitFor(() -> status(activity).contains("\"state\":\"" + state + "\"")
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = Koma.button(dialog, "Update now");
        return button != null ? button : Koma.button(dialog, "Try again");
    }

    /**
     * Wraps the bridge call so it can run inside waitFor's lambdas, which cannot throw checked
     * exceptions.
     */
    private static String status(MainActivity activity) {
        try {
            return (String) Koma.bridge(activity, "updateStatus");
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
