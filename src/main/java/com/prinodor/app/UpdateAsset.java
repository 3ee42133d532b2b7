/*
 * One file attached to a release: its name, download address, declared size and the SHA-256
 * that the feed's "digest" gives as "sha256:<hex>".
 */
package com.prinodor.app;

final class UpdateAsset {
    final String name;
    final String url;
    final long size;
    final String sha256;

    UpdateAsset(String name, String url, long size, String digest) {
        this.name = name == null ? "" : name;
        this.url = url == null ? "" : url;
        this.size = size;
        this.sha256 = digest != null && digest.startsWith("sha256:") ? digest.substring(7) : "";
    }

    boolean hasSha256() {
        return sha256.matches("[0-9A-Fa-f]{64}");
    }
}
