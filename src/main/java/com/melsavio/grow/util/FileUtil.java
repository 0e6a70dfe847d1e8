package com.melsavio.grow.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes a file. True when it is gone afterwards, also when it never existed.
     */
    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || (file.isFile() && file.delete()));
    }
}
