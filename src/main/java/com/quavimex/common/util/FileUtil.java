package com.quavimex.common.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the file, or the directory with everything under it.
     */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) deleteDir(child);
        }
        dir.delete();
    }
}
