/*
 * Checks a remote release feed for a newer build, downloads the matching phone APK in the
 * background, verifies it, and reports each step as an immutable State snapshot. Each check runs
 * on one worker thread: checkRelease decides whether an update exists, and prepareAndDownload
 * either reuses a verified cached APK or downloads a fresh one into the updates directory. Every
 * state change goes through publish, which stores it in the volatile state field and posts it to
 * the listener on the main thread. The running and closed flags, guarded by the instance lock,
 * allow one check at a time and turn later calls into no-ops after shutdown, while shared
 * preferences hold the last-check time and a per-version deferral.
 */
package com.prinodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

final class UpdateManager {
    /**
     * Automatic checks are skipped when the last successful check was under six hours ago; manual
     * checks ignore this interval.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * A deferred version stays silent for 24 hours after defer stored it.
     */
    private static final long DEFER_MS = 24L * 60L * 60L * 1000L;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    static final String DEFAULT_RELEASE_API =
            "https://api.github.com/repos/example-owner/example-repo/releases/latest";

    /**
     * CHECK_FAILED covers errors while fetching or judging the release, while FAILED covers errors
     * after an update was chosen, during caching, download or validation.
     */
    enum Kind {IDLE, CHECKING, DOWNLOADING, READY, FAILED, CHECK_FAILED, UP_TO_DATE}

    /**
     * Null strings become empty here, so callers can use isEmpty and equals without null checks;
     * downloaded and total are byte counts, and total can be -1 when neither the asset nor the
     * server gives a length.
     */
    static final class State {
        final Kind kind;
        final String version;
        final String notes;
        final String error;
        final long downloaded;
        final long total;
        final File apk;

        State(Kind kind, String version, String notes, String error,
              long downloaded, long total, File apk) {
            this.kind = kind;
            this.version = version == null ? "" : version;
            this.notes = notes == null ? "" : notes;
            this.error = error == null ? "" : error;
            this.downloaded = downloaded;
            this.total = total;
            this.apk = apk;
        }

        static State idle() {
            return new State(Kind.IDLE, "", "", "", 0, 0, null);
        }

        /**
         * CHECK_FAILED and UP_TO_DATE never count, so a failed check does not mark the app as
         * outdated in statusJson.
         */
        boolean actionable() {
            return kind == Kind.DOWNLOADING
                    || kind == Kind.READY
                    || (kind == Kind.FAILED && !version.isEmpty());
        }
    }

    interface Listener {
        void onUpdateState(State state);
    }

    private final Context context;
    private final SharedPreferences preferences;
    private final File updateDir;
    private final String releaseApi;
    /**
     * One thread runs all network and cache work, so two checks of this manager never touch the
     * update files at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private Listener listener;
    /**
     * Volatile so state(), statusJson and check see the latest snapshot without the lock; it is
     * replaced only inside publish, under the lock.
     */
    private volatile State state = State.idle();
    /**
     * True from the moment check claims the slot until the worker task finishes or the executor
     * rejects it.
     */
    private boolean running;
    private boolean closed;
    /**
     * One-shot flag: the next shouldShowPrompt returns true and clears it, ignoring any deferral.
     */
    private boolean forcePrompt;
    /**
     * The connection open() registered last, kept so shutdown can disconnect it from another
     * thread and unblock a pending read.
     */
    private volatile HttpURLConnection activeConnection;

    /**
     * A null or blank releaseApi falls back to the default endpoint. If mkdirs fails, listFiles
     * later returns null, and eviction then skips.
     */
    UpdateManager(Context context, String releaseApi) {
        this.context = context.getApplicationContext();
        updateDir = new File(this.context.getFilesDir(), "updates");
        //noinspection ResultOfMethodCallIgnored
        updateDir.mkdirs();
        preferences = this.context.getSharedPreferences("koma-updates", Context.MODE_PRIVATE);
        this.releaseApi = releaseApi == null || releaseApi.trim().isEmpty()
                ? DEFAULT_RELEASE_API
                : releaseApi.trim();
    }

    void setListener(Listener listener) {
        synchronized (this) {
            // After shutdown the listener is cleared instead of set, so a closed manager never
            // holds one.
            if (closed) {
                this.listener = null;
                return;
            }
            this.listener = listener;
        }
    }

    State state() {
        return state;
    }

    String installedVersion() {
        // Release versions are compared against this canonical form, and statusJson reports it as
        // the current version.
        return UpdateVersion.canonical("1.9.0");
    }

    void check(boolean manual) {
        synchronized (this) {
            if (closed || running) return;
            long now = System.currentTimeMillis();
            // lastCheck is written only after checkRelease returns without throwing, so a failed
            // check does not start the six-hour wait.
            if (!manual && now - preferences.getLong("lastCheck", 0) < CHECK_INTERVAL_MS) {
                return;
            }
            running = true;
        }
        State current = state;
        // CHECKING keeps the previous version and notes so the listener can keep showing them
        // while the check runs.
        publish(new State(Kind.CHECKING, current.version, current.notes,
                "", 0, 0, null));
        try {
            worker.execute(() -> {
                try {
                    ReleasePlan plan = null;
                    try {
                        plan = checkRelease();
                        // The time is stored before any download starts, so a failed download does
                        // not trigger another automatic check within six hours.
                        preferences.edit()
                                .putLong("lastCheck", System.currentTimeMillis())
                                .apply();
                    } catch (Exception error) {
                        MainActivity.traceThrowable(context, "update check failed", error);
                        State latest = state;
                        publish(new State(Kind.CHECK_FAILED, latest.version, latest.notes,
                                checkMessage(error), 0, 0, null));
                    }
                    // A null plan means the app is up to date, no asset matched, or the check
                    // already published CHECK_FAILED.
                    if (plan != null) {
                        try {
                            prepareAndDownload(plan);
                        } catch (Exception error) {
                            MainActivity.traceThrowable(context, "update download failed", error);
                            publish(new State(Kind.FAILED, plan.version, plan.notes,
                                    downloadMessage(error), 0, 0, null));
                        }
                    }
                } finally {
                    // The finally block resets running even when an Error escapes the catches, so
                    // later checks are not blocked.
                    synchronized (this) {
                        running = false;
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor rejects tasks after shutdownNow; resetting running keeps the flag from
            // staying set.
            synchronized (this) {
                running = false;
            }
        }
    }

    void requestPrompt() {
        synchronized (this) {
            if (closed) return;
            forcePrompt = true;
        }
        State current = state;
        // When an update is already downloading or ready, the current state is sent again so the
        // listener can show it now instead of checking again.
        if (current.kind == Kind.READY || current.kind == Kind.DOWNLOADING) {
            publish(current);
            return;
        }
        check(true);
    }

    void defer() {
        synchronized (this) {
            if (closed) return;
        }
        State current = state;
        // Nothing is stored until a version is known, because shouldShowPrompt compares against
        // the stored version.
        if (current.version.isEmpty()) return;
        preferences.edit()
                .putString("deferredVersion", current.version)
                .putLong("deferredAt", System.currentTimeMillis())
                .apply();
    }

    void retry() {
        synchronized (this) {
            if (closed) return;
            forcePrompt = true;
            // Removing lastCheck also lets the next automatic check run right away.
            preferences.edit().remove("lastCheck").apply();
        }
        check(true);
    }

    boolean shouldShowPrompt() {
        synchronized (this) {
            if (forcePrompt) {
                forcePrompt = false;
                return true;
            }
            String version = state.version;
            String deferredVersion = preferences.getString("deferredVersion", "");
            long deferredAt = preferences.getLong("deferredAt", 0);
            // Example: after 1.10.0 is deferred at time T, this returns false until T plus 24
            // hours and true from then on, while any other version returns true at once; with no
            // deferral stored, deferredAt is 0, so the elapsed time is huge and the result is
            // true.
            return !version.equals(deferredVersion)
                    || System.currentTimeMillis() - deferredAt >= DEFER_MS;
        }
    }

    void shutdown() {
        HttpURLConnection connection;
        synchronized (this) {
            if (closed) return;
            closed = true;
            listener = null;
            // The connection is read under the lock but disconnected outside it; shutdownNow then
            // interrupts the worker, which the download loop checks.
            connection = activeConnection;
        }
        if (connection != null) connection.disconnect();
        worker.shutdownNow();
    }

    private ReleasePlan checkRelease() throws Exception {
        GitHubRelease release = GitHubRelease.fromJson(fetch(releaseApi));
        String current = installedVersion();
        // When the release is not newer, every cached APK is deleted, since none can be an update
        // any more.
        if (!UpdateVersion.isNewer(release.version, current)) {
            evictStaleCache(null);
            publish(new State(Kind.UP_TO_DATE, release.version, release.notes,
                    "", 0, 0, null));
            return null;
        }
        UpdateAsset asset = UpdateAssetSelector.select(release.assets, "phone",
                release.version);
        // A release with no asset matching the phone flavor is reported as up to date rather than
        // as an error.
        if (asset == null) {
            evictStaleCache(null);
            publish(new State(Kind.UP_TO_DATE, release.version, release.notes,
                    "", 0, 0, null));
            return null;
        }
        if (!asset.hasSha256()) {
            // Thrown before anything is downloaded, so it surfaces as CHECK_FAILED and the
            // download step never runs.
            throw new IllegalStateException("The release APK is missing a valid SHA-256 checksum.");
        }
        String deferredVersion = preferences.getString("deferredVersion", "");
        // A stored deferral for another version is dropped, so it cannot linger after a different
        // release appears.
        if (!release.version.equals(deferredVersion)) {
            preferences.edit().remove("deferredVersion").remove("deferredAt").apply();
        }
        return new ReleasePlan(release.version, release.notes, asset, "phone");
    }

    private void prepareAndDownload(ReleasePlan plan) throws Exception {
        File cached = cachedFile(plan.version, plan.flavor);
        // Remove every cached file except this release's APK.
        evictStaleCache(cached);
        // The cached file is reused only when its size and SHA-256 match the asset and
        // ApkValidator accepts it; otherwise it is deleted and downloaded again.
        if (cached.isFile() && matchesAsset(cached, plan.asset)
                && ApkValidator.validate(context, cached, context.getPackageName(),
                plan.version).valid) {
            publish(new State(Kind.READY, plan.version, plan.notes, "",
                    0, 0, cached));
            return;
        }
        if (cached.exists() && !cached.delete()) {
            throw new IllegalStateException("The old update could not be replaced.");
        }
        // The first DOWNLOADING state uses the size the asset declares, before any bytes arrive.
        publish(new State(Kind.DOWNLOADING, plan.version, plan.notes, "",
                0, plan.asset.size, null));
        download(plan.asset, plan.version, plan.notes, plan.flavor);
    }

    private File cachedFile(String version, String flavor) {
        // Example: version "1.10.0+rc 2" becomes "1.10.0_rc_2", giving the file name
        // Koma-1.10.0_rc_2-phone.apk.
        String safeVersion = version.replaceAll("[^0-9A-Za-z._-]", "_");
        return new File(updateDir, "Koma-" + safeVersion + "-" + flavor + ".apk");
    }

    private void evictStaleCache(File keep) {
        File[] files = updateDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // With keep null every regular file is deleted; subdirectories are left alone, and
            // File.equals compares paths.
            if (file.isFile() && (keep == null || !file.equals(keep))) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    private void download(UpdateAsset asset, String version, String notes, String flavor)
            throws Exception {
        File finished = cachedFile(version, flavor);
        // Bytes go to a .part file first, so the final name only ever holds a file that passed the
        // size and hash checks.
        File partial = new File(finished.getPath() + ".part");
        if (partial.exists() && !partial.delete()) {
            throw new IllegalStateException("The incomplete update could not be removed.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            connection = open(asset.url);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("The update server returned HTTP " + code + ".");
            }
            long length = connection.getContentLengthLong();
            // The size the asset declares takes priority; the response length is used only when
            // the asset gives none, and it is -1 when the server sends no length.
            long total = asset.size > 0 ? asset.size : length;
            input = new BufferedInputStream(connection.getInputStream(), 64 * 1024);
            output = new FileOutputStream(partial);
            byte[] buffer = new byte[64 * 1024];
            long downloaded = 0;
            long lastPublished = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked once per chunk, so after shutdown the loop stops at the next read; the
                // disconnect in shutdown can also make the blocked read fail.
                if (closed || Thread.currentThread().isInterrupted()) {
                    throw new IllegalStateException("The update was cancelled.");
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                downloaded += read;
                // Progress is posted after at least 512 KiB more bytes; with full 64 KiB reads
                // that is every eighth chunk.
                if (downloaded - lastPublished >= 512 * 1024) {
                    publish(new State(Kind.DOWNLOADING, version, notes, "",
                            downloaded, total, null));
                    lastPublished = downloaded;
                }
            }
            // The stream is closed before the checks and the rename so all bytes are on disk, and
            // it is set to null so the finally block does not close it again.
            output.flush();
            output.close();
            output = null;
            // The length is compared only when the asset declares a size; the hash below is always
            // compared.
            if (asset.size > 0 && downloaded != asset.size) {
                throw new IllegalStateException("The downloaded update was incomplete.");
            }
            String actual = hex(digest.digest());
            // Lower-cased because hex emits lower-case digits.
            String expected = asset.sha256.toLowerCase(Locale.US);
            if (!actual.equals(expected)) {
                throw new IllegalStateException("The downloaded update failed its SHA-256 check.");
            }
            if (!partial.renameTo(finished)) {
                throw new IllegalStateException("The downloaded update could not be saved.");
            }
            closeResource(input);
            input = null;
            closeConnection(connection);
            connection = null;
            if (partial.exists()) {
                //noinspection ResultOfMethodCallIgnored
                partial.delete();
            }
            // A file that fails validation is deleted, and its message becomes the FAILED error
            // text shown to the listener.
            ApkValidator.Result validation = ApkValidator.validate(context, finished,
                    context.getPackageName(), version);
            if (!validation.valid) {
                //noinspection ResultOfMethodCallIgnored
                finished.delete();
                throw new IllegalStateException(validation.message);
            }
            // READY reports the downloaded count as both progress and total.
            publish(new State(Kind.READY, version, notes, "",
                    downloaded, downloaded, finished));
        } catch (Exception error) {
            // On any failure the partial file is removed before the error is rethrown; the finally
            // block then closes whatever is still open.
            if (partial.exists()) {
                //noinspection ResultOfMethodCallIgnored
                partial.delete();
            }
            throw error;
        } finally {
            closeResource(input);
            closeResource(output);
            closeConnection(connection);
        }
    }

    private boolean matchesAsset(File file, UpdateAsset asset) {
        if (!file.isFile() || !asset.hasSha256()) return false;
        // The cheap size comparison runs before hashing the whole file, and any read error counts
        // as a mismatch.
        if (asset.size > 0 && file.length() != asset.size) return false;
        String expected = asset.sha256.toLowerCase(Locale.US);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            try (InputStream input = new FileInputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            return hex(digest.digest()).equals(expected);
        } catch (Exception ignored) {
            return false;
        }
    }

    private String fetch(String url) throws Exception {
        HttpURLConnection connection = open(url);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("GitHub returned HTTP " + code + ".");
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                // A non-200 status or a read error propagates, and checkMessage turns its message
                // into the CHECK_FAILED text.
                return output.toString("UTF-8");
            }
        } finally {
            closeConnection(connection);
        }
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", "Koma-Android/1.9.0");
        // Registering under the lock means shutdown either sees this connection and disconnects
        // it, or this call sees closed and gives up before any request is sent.
        synchronized (this) {
            if (closed) {
                connection.disconnect();
                throw new IllegalStateException("The updater has already stopped.");
            }
            activeConnection = connection;
        }
        return connection;
    }

    private void closeConnection(HttpURLConnection connection) {
        synchronized (this) {
            // The field is cleared only if it still points at this connection, so a newer
            // registered connection is left in place.
            if (activeConnection == connection) activeConnection = null;
        }
        if (connection != null) connection.disconnect();
    }

    private void publish(State next) {
        final Listener target;
        synchronized (this) {
            // The state is stored even when no listener is set, so state() and statusJson still
            // see it.
            if (closed) return;
            state = next;
            target = listener;
        }
        if (target == null) return;
        main.post(() -> {
            synchronized (this) {
                // On the main thread the post is dropped if the manager closed or the listener
                // changed, so a replaced listener never gets stale updates; the callback itself
                // runs outside the lock.
                if (closed || listener != target) return;
            }
            target.onUpdateState(next);
        });
    }

    org.json.JSONObject statusJson() throws Exception {
        State current = state;
        JSONObject status = new JSONObject();
        status.put("current", installedVersion());
        // Before any release is known, latest falls back to the installed version; outdated
        // follows actionable, and a kind like CHECK_FAILED is reported as "check_failed".
        status.put("latest", current.version.isEmpty() ? installedVersion() : current.version);
        status.put("outdated", current.actionable());
        status.put("state", current.kind.name().toLowerCase(Locale.US));
        status.put("checking", current.kind == Kind.CHECKING || current.kind == Kind.DOWNLOADING);
        status.put("error", current.error);
        return status;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff stops sign extension, so the byte -1 becomes "ff" rather than a
            // negative value.
            builder.append(String.format("%02x", value & 0xff));
        }
        return builder.toString();
    }


    /**
     * Carries the chosen release and asset from checkRelease to prepareAndDownload on the worker
     * thread.
     */
    private static final class ReleasePlan {
        final String version;
        final String notes;
        final UpdateAsset asset;
        final String flavor;

        ReleasePlan(String version, String notes, UpdateAsset asset, String flavor) {
            this.version = version;
            this.notes = notes;
            this.asset = asset;
            this.flavor = flavor;
        }
    }

    private static String checkMessage(Exception error) {
        String message = error.getMessage();
        // A null or blank exception message is replaced by a generic one, so the error text is
        // never empty.
        return message == null || message.trim().isEmpty() ? "The update could not be checked." : message;
    }

    private static String downloadMessage(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? "The update could not be downloaded." : message;
    }

    /**
     * Only InputStream and FileOutputStream are closed, and their close errors are swallowed, so
     * cleanup in a finally block never hides the original exception.
     */
    private static void closeResource(Object resource) {
        try {
            if (resource instanceof InputStream) ((InputStream) resource).close();
            else if (resource instanceof FileOutputStream) ((FileOutputStream) resource).close();
        } catch (Exception ignored) {
        }
    }
}
