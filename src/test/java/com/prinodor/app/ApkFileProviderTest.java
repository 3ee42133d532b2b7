/*
 * Checks through the content resolver that the update provider opens only the staged update.apk
 * under files/updates, only for reading, and reports a fixed display name and the file's real
 * size.
 */
package com.prinodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkFileProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri apk = Uri.parse("content://app.koma.stream.updates/update.apk");

    @Test
    public void servesOnlyTheStagedApkForReading() throws Exception {
        // Before anything is staged, even the right URI must fail, so a missing staged file is
        // refused rather than opened.
        refused(apk, "r");
        File updates = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates");
        updates.mkdirs();
        Files.write(new File(updates, "update.apk").toPath(), new byte[] {1, 2, 3});
        // other.apk sits beside the staged file to show that another name in the same folder is
        // still refused.
        Files.write(new File(updates, "other.apk").toPath(), new byte[] {4});
        assertNotNull(resolver.openFileDescriptor(apk, "r"));
        refused(apk, "rw");
        refused(apk, "w");
        refused(Uri.parse("content://app.koma.stream.updates/other.apk"), "r");
        // The query gives a display name other than update.apk, and a size of 3, the byte count
        // written above.
        try (Cursor cursor = resolver.query(apk, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Koma-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /**
     * Passes only when opening throws FileNotFoundException; any other exception escapes and fails
     * the test.
     */
    private void refused(Uri uri, String mode) {
        try {
            resolver.openFileDescriptor(uri, mode);
            fail(uri + " opened in mode " + mode);
        } catch (FileNotFoundException expected) {
        }
    }
}
