/*
 * Picks the APK of one flavor among a release's assets: an .apk whose name holds the flavor,
 * preferring one whose name also holds the release version.
 */
package com.prinodor.app;

import java.util.List;
import java.util.Locale;

final class UpdateAssetSelector {
    private UpdateAssetSelector() {}

    /** Returns null when the release has no APK for the flavor. */
    static UpdateAsset select(List<UpdateAsset> assets, String flavor, String version) {
        UpdateAsset found = null;
        for (UpdateAsset asset : assets) {
            String name = asset.name.toLowerCase(Locale.US);
            if (!name.endsWith(".apk") || !name.contains(flavor) || asset.url.isEmpty()) continue;
            if (name.contains(version.toLowerCase(Locale.US))) return asset;
            if (found == null) found = asset;
        }
        return found;
    }
}
