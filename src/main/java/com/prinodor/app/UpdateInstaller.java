/*
 * Hands a verified update APK to Android's package installer. Without the install-unknown-apps
 * permission it opens that setting for this app instead; otherwise it stages the APK as the one
 * file ApkFileProvider serves and opens it with a read grant.
 */
package com.prinodor.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class UpdateInstaller {
    /** error is "" when the APK was handed to the installer. */
    static final class Result {
        final boolean needsInstallPermission;
        final String error;

        Result(boolean needsInstallPermission, String error) {
            this.needsInstallPermission = needsInstallPermission;
            this.error = error;
        }
    }

    private UpdateInstaller() {}

    static Result install(Activity activity, File apk, String version) {
        try {
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return new Result(true, "Allow Koma to install apps, then tap Update now again.");
            }
            File staged = new File(new File(activity.getFilesDir(), "updates"), ApkFileProvider.APK_PATH);
            Files.copy(apk.toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
            MainActivity.trace(activity, "installing update " + version);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkFileProvider.uri(activity, staged), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            return new Result(false, "");
        } catch (Exception error) {
            MainActivity.traceThrowable(activity, "could not start the update install", error);
            String message = error.getMessage();
            return new Result(false, message == null || message.isEmpty() ? "The update could not be installed." : message);
        }
    }
}
