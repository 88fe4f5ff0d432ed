package com.wellenor.office.docs.utils;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** Creates the folder and any missing parents; returns "true" when the folder exists afterwards. */
    public static String ensureDir(String path) {
        File dir = new File(path);
        return String.valueOf(dir.isDirectory() || dir.mkdirs());
    }
}
