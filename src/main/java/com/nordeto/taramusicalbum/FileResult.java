package com.nordeto.taramusicalbum;

/**
 * What a FileRequest got: the path of the track's file, or null when it has none.
 */
public class FileResult {
    public final String file;

    public FileResult(String file) {
        this.file = file;
    }
}
