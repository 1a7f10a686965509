/*
 * Both checks read the external storage state on every call, so the answer changes as soon as
 * storage is mounted or removed; canDownload adds no condition of its own.
 */
package com.music.millindgabasongs;

import android.os.Environment;

/**
 * Decides whether the download cache may change files. The cache folder lives on external
 * storage, so downloads and deletes are allowed only while that storage is mounted writable.
 */
final class WifiOnlyPolicy {

    static boolean isAllowed() {
        return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Whether a new download can be queued now.
     */
    static boolean canDownload() {
        return(isAllowed());
    }
}
