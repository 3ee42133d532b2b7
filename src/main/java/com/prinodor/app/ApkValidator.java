/*
 * Checks that a downloaded file is an APK that Android can read, for this app's package and for
 * the release version that was chosen.
 */
package com.prinodor.app;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/**
 * Each check returns on its first failure, so the message names only the first problem found: an
 * unreadable archive, then a package mismatch, then a version mismatch.
 */
final class ApkValidator {
    /**
     * valid is true only with an empty message, and every failing result carries a sentence
     * describing the failure.
     */
    static final class Result {
        final boolean valid;
        final String message;

        Result(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
    }

    private ApkValidator() {}

    static Result validate(Context context, File apk, String packageName, String version) {
        // A missing path or a directory skips the package manager and counts as unreadable, the
        // same as an archive it cannot parse.
        PackageInfo info = apk.isFile()
                ? context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0) : null;
        if (info == null) {
            return new Result(false, "The downloaded update is not a readable APK.");
        }
        if (!packageName.equals(info.packageName)) {
            return new Result(false, "The downloaded update is for another app (" + info.packageName + ").");
        }
        // Both sides go through canonical, so a requested "v1.10.0" matches an archive whose
        // versionName is " 1.10.0".
        if (!UpdateVersion.canonical(version).equals(UpdateVersion.canonical(info.versionName))) {
            return new Result(false, "The downloaded update is version " + info.versionName
                    + ", not " + version + ".");
        }
        return new Result(true, "");
    }
}
