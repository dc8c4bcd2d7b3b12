/*
 * Holds one or more source URLs for one target file path, and checks whether that path already
 * exists so a download can be skipped.
 */
package com.aa.downloadmanager;

import java.io.File;

/**
 * Simple class for storing url and file name.
 */
public class FileInfo {
    public String[] urls = new String[0];
    public String filename = "";

    public FileInfo(String aUrl, String aFilename) {
        urls = new String[1];
        urls[0] = aUrl;
        filename = aFilename;
    }

    /**
     * The array is stored by reference, so later changes by the caller show through here.
     */
    public FileInfo(String[] aUrls, String aFilename) {
        urls = aUrls;
        filename = aFilename;
    }

    public boolean isFileExist() {
        File file = new File(filename);
        return file.exists();
    }
}
