/*
 * The tests pin down how app updates are judged. Version strings are trimmed, stripped of a
 * leading v and compared part by part as numbers. An APK asset is chosen by flavor and version. A
 * digest counts only with a sha256 prefix and full-length hex. A release JSON feed is turned into
 * version, notes and assets.
 */
package com.prinodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class UpdateRulesTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest, so cutting two makes it too short.
     */
    private static final String HEX = "ab".repeat(32);

    @Test
    public void versionsCompareByNumberAfterCanonicalForm() {
        assertEquals("1.10.0", UpdateVersion.canonical(" v1.10.0 "));
        assertEquals("", UpdateVersion.canonical(null));
        assertTrue(UpdateVersion.isNewer("v1.10.0", "1.9.0"));
        assertFalse(UpdateVersion.isNewer("1.9.0", "1.10.0"));
        assertFalse(UpdateVersion.isNewer("V1.9.0", "1.9.0"));
        // A shorter version is not newer than the same version with a trailing zero part.
        assertFalse(UpdateVersion.isNewer("1.9", "1.9.0"));
        assertTrue(UpdateVersion.isNewer("1.9.0.1", "1.9.0"));
        // A suffix such as -rc1 does not make the version newer than the plain release.
        assertFalse(UpdateVersion.isNewer("1.9.0-rc1", "1.9.0"));
    }

    @Test
    public void assetsNeedAnApkOfTheFlavorAndPreferTheVersion() {
        UpdateAsset tv = new UpdateAsset("Koma-1.10.0-tv.apk", "u", 1, null);
        UpdateAsset older = new UpdateAsset("Koma-phone.APK", "u", 1, null);
        UpdateAsset exact = new UpdateAsset("Koma-1.10.0-phone.apk", "u", 1, null);
        UpdateAsset noUrl = new UpdateAsset("Koma-1.10.0-phone.apk", null, 1, null);
        UpdateAsset notes = new UpdateAsset("Koma-1.10.0-phone.txt", "u", 1, null);
        // noUrl and notes are skipped, tv has the wrong flavor, and exact beats older because its
        // name holds the version.
        assertSame(exact, UpdateAssetSelector.select(Arrays.asList(tv, noUrl, older, notes, exact), "phone", "1.10.0"));
        // With no exact match, an APK of the flavor still qualifies, and the .APK extension is
        // matched without regard to case.
        assertSame(older, UpdateAssetSelector.select(Arrays.asList(tv, older), "phone", "1.10.0"));
        assertNull(UpdateAssetSelector.select(Arrays.asList(tv, noUrl, notes), "phone", "1.10.0"));
    }

    @Test
    public void digestNeedsSha256Prefix() {
        assertEquals(HEX, new UpdateAsset("a", "u", 1, "sha256:" + HEX).sha256);
        assertTrue(new UpdateAsset("a", "u", 1, "sha256:" + HEX.toUpperCase()).hasSha256());
        assertFalse(new UpdateAsset("a", "u", 1, "sha512:" + HEX).hasSha256());
        assertFalse(new UpdateAsset("a", "u", 1, HEX).hasSha256());
        assertFalse(new UpdateAsset("a", "u", 1, "sha256:" + HEX.substring(2)).hasSha256());
        assertFalse(new UpdateAsset("a", "u", 1, null).hasSha256());
    }

    @Test
    public void releaseFeedIsParsed() throws Exception {
        GitHubRelease release = GitHubRelease.fromJson("{\"tag_name\":\"v1.10.0\",\"body\":\"Fixes\",\"assets\":"
                + "[{\"name\":\"Koma-1.10.0-phone.apk\",\"browser_download_url\":\"http://x/a.apk\",\"size\":5,\"digest\":\"sha256:" + HEX + "\"}]}");
        assertEquals("1.10.0", release.version);
        assertEquals("Fixes", release.notes);
        assertEquals("http://x/a.apk", release.assets.get(0).url);
        assertEquals(5, release.assets.get(0).size);
        assertTrue(release.assets.get(0).hasSha256());
        // A feed with no assets key gives an empty list, not null.
        assertTrue(GitHubRelease.fromJson("{\"tag_name\":\"1.0\"}").assets.isEmpty());
    }

    /**
     * A body without tag_name, such as an error reply, makes fromJson throw.
     */
    @Test(expected = Exception.class)
    public void releaseWithoutTagIsRefused() throws Exception {
        GitHubRelease.fromJson("{\"message\":\"Not Found\"}");
    }
}
