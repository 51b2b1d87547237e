package com.mivorio.dev663676.app797303;

/**
 * The download cache's switches, fixed in this build: caching is allowed, a downloaded flag holds
 * only while its file exists, and queued items are not downloaded on their own.
 */
final class CachePrefs {
    static boolean isCachingAllowed() {
        return true;
    }

    static boolean isFileCheckEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
