package com.nordeto.taramusicalbum;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An album's playlist: its id, title and details, and its tracks. A PlaylistExpander builds one from the album's
 * string arrays, and a PlaylistFile keeps one in the app's files.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String artist;
    public String album;
    public String image;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds a playlist with the given id and title, the four copied fields and the tracks added. A cancel stops
     * addTracks, and build then gives null.
     */
    public static class PlaylistExpander {
        public String description;
        public String artist;
        public String album;
        public String image;
        private final Playlist playlist;
        private volatile boolean started;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            built = true;
            if (cancelled) return null;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.image = image;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !built && !cancelled;
        }
    }

    /**
     * A playlist in a file of the app's files, as plain properties: the time it was saved, the playlist's fields
     * and each track's fields. read takes the file in and toPlaylist makes the playlist of it; write saves the
     * playlist given. A cancel (state set to CANCELLED) during a read leaves the file unread.
     */
    public static class PlaylistFile {
        public enum StoreState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private Properties properties;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file with no saved time is no playlist
         * file: the read then fails without an exception.
         */
        public void read(Context context, String filename) throws IOException {
            state = StoreState.READING;
            final Properties read = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                read.load(in);
                timestamp = Long.parseLong(read.getProperty("timestamp"));
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            } catch (NumberFormatException e) {
                state = StoreState.FAILED;
                return;
            }
            if (state == StoreState.READING) {
                properties = read;
                state = StoreState.DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            final Playlist read = new Playlist(properties.getProperty("id"), properties.getProperty("title"));
            read.description = properties.getProperty("description");
            read.artist = properties.getProperty("artist");
            read.album = properties.getProperty("album");
            read.image = properties.getProperty("image");
            final int count = Integer.parseInt(properties.getProperty("tracks", "0"));
            for (int i = 0; i < count; i++) {
                final String track = "track." + i + ".";
                read.tracks.add(new AudioItem(properties.getProperty(track + "title"),
                        properties.getProperty(track + "description"),
                        properties.getProperty(track + "location"),
                        properties.getProperty(track + "type")));
            }
            return read;
        }

        /**
         * A write runs through even when cancelled, so a save is never left half done.
         */
        public void write(Context context, String filename) throws IOException {
            state = StoreState.WRITING;
            timestamp = System.currentTimeMillis();
            final Properties written = new Properties();
            put(written, "timestamp", Long.toString(timestamp));
            put(written, "id", playlist.id);
            put(written, "title", playlist.title);
            put(written, "description", playlist.description);
            put(written, "artist", playlist.artist);
            put(written, "album", playlist.album);
            put(written, "image", playlist.image);
            put(written, "tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                final AudioItem item = playlist.tracks.get(i);
                final String track = "track." + i + ".";
                put(written, track + "title", item.title);
                put(written, track + "description", item.description);
                put(written, track + "location", item.location);
                put(written, track + "type", item.type);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                written.store(out, null);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            if (state == StoreState.WRITING) state = StoreState.DONE;
        }

        // A null field is left out, and reads back as null.
        private static void put(Properties properties, String key, String value) {
            if (value != null) properties.setProperty(key, value);
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isReading() {
            return state == StoreState.READING;
        }

        public boolean isWriting() {
            return state == StoreState.WRITING;
        }
    }
}
