package com.nordeto.taramusicalbum;

/**
 * One track of a playlist: location is the URL of its file.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String location;
    public final String type;

    public AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }
}
