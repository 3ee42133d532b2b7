/*
 * Release version strings in one canonical form, and their order. Tags such as "v1.10.0" and the
 * installed "1.9.0" compare part by part, each dot-separated part by its leading number.
 */
package com.prinodor.app;

final class UpdateVersion {
    private UpdateVersion() {}

    /** Trims the text and drops a leading "v" or "V"; null gives "". */
    static String canonical(String version) {
        String value = version == null ? "" : version.trim();
        return value.startsWith("v") || value.startsWith("V") ? value.substring(1) : value;
    }

    /** True only when candidate orders after current, so 1.10.0 is newer than 1.9.0. */
    static boolean isNewer(String candidate, String current) {
        String[] next = canonical(candidate).split("\\.");
        String[] installed = canonical(current).split("\\.");
        for (int index = 0; index < Math.max(next.length, installed.length); index += 1) {
            long a = index < next.length ? number(next[index]) : 0;
            long b = index < installed.length ? number(installed[index]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    // The leading digits of a part, so "0-rc1" counts as 0 and a part with no digits as 0.
    private static long number(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end += 1;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
