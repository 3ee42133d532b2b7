/*
 * A release as the GitHub "releases/latest" endpoint describes it: the canonical version from
 * tag_name, the notes from body, and the attached assets.
 */
package com.prinodor.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class GitHubRelease {
    final String version;
    final String notes;
    final List<UpdateAsset> assets;

    private GitHubRelease(String version, String notes, List<UpdateAsset> assets) {
        this.version = version;
        this.notes = notes;
        this.assets = assets;
    }

    /** Throws when the text is not a release object with a tag_name. */
    static GitHubRelease fromJson(String json) throws Exception {
        JSONObject release = new JSONObject(json);
        List<UpdateAsset> assets = new ArrayList<>();
        JSONArray list = release.optJSONArray("assets");
        for (int index = 0; list != null && index < list.length(); index += 1) {
            JSONObject asset = list.getJSONObject(index);
            assets.add(new UpdateAsset(asset.optString("name"), asset.optString("browser_download_url"),
                    asset.optLong("size"), asset.optString("digest")));
        }
        return new GitHubRelease(UpdateVersion.canonical(release.getString("tag_name")),
                release.optString("body"), assets);
    }
}
