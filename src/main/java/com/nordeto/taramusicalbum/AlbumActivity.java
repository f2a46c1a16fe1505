package com.nordeto.taramusicalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen of one album. Its playlist manager loads the album's saved playlist; when there is none, the screen
 * sets a template playlist and has it expanded from the album's string arrays and saved. The tracks are listed.
 * A tapped track's file is got from the audio cache while dialog 3 shows; the album's helpers then fill the
 * album's own fields from the file's tags, and dialog 2 shows them.
 */
abstract class AlbumActivity extends Activity implements ServiceConnection, AdapterView.OnItemClickListener {
    private static final String EXTRA = "com.nordeto.taramusicalbum.PlaylistManager.extra.";

    private final String id;
    private final int titleRes;
    private final int[] arrays;
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AudioCacheController cache;
    private String detailsTitle;
    private String details;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcast = intent.getAction().substring(managerPrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                setCurrentPlaylist(new Playlist(id, getString(titleRes)));
                startService(loadIntent(playlistFile())
                        .setAction(managerPrefix() + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                        .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if ("broadcast.PLAYLIST_LOADED".equals(broadcast) || "broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                tracks.clear();
                adapter.clear();
                for (AudioItem track : currentPlaylist().tracks) {
                    tracks.add(track);
                    adapter.add(track.title);
                }
            } else if ("broadcast.ERROR".equals(broadcast)) {
                Toast.makeText(AlbumActivity.this, getString(R.string.playlist_error, intent.getStringExtra(EXTRA + "STATUS")),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * arrays: the album's files, titles, descriptions and track types.
     */
    AlbumActivity(String id, int titleRes, int... arrays) {
        this.id = id;
        this.titleRes = titleRes;
        this.arrays = arrays;
    }

    /** The prefix of the album's playlist manager's actions and broadcasts. */
    abstract String managerPrefix();

    /** The album's playlist manager's intent that loads a playlist file. */
    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The album's own callback for a track's FileRequest. */
    abstract FileRequest.ResultCallback resultCallback(AudioItem item);

    private String playlistFile() {
        return "Audio" + id + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleRes);
        setContentView(R.layout.album);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        final IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(managerPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        cache = (AudioCacheController) ((ServiceBinder<?>) binder).getService();
        cache.setCurrentFileName("Audio" + id + ".cache");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cache = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        if (cache == null) return;
        showDialog(3);
        final AudioItem item = tracks.get(position);
        new FileRequest(this, item.location, resultCallback(item)).start(cache);
    }

    /**
     * With a file, its tags are read off the UI thread, then trackInfo gets them on the UI thread, or failed runs
     * when they can't be read. With no file, message (when there is one) is shown and noInfo runs.
     */
    final void readTrackInfo(FileResult result, String message, TrackInfoListener trackInfo, Runnable noInfo, Runnable failed) {
        if (result.file == null) {
            if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            runOnUiThread(noInfo);
            return;
        }
        new Thread(() -> {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(result.file);
                final TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                runOnUiThread(() -> trackInfo.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(failed);
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** Sets what dialog 2 shows. */
    final void setDetails(String title, String artist, String album, String genre, String comment, String location) {
        detailsTitle = title;
        details = getString(R.string.track_details, artist, album, genre, comment, location);
    }

    /** Drops dialog 2, so that it is made anew with the details set last. */
    final void resetDetails() {
        removeDialog(2);
    }

    /** Redraws the track list. */
    final void refreshTracks() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int dialog) {
        if (dialog == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track));
            return progress;
        }
        if (dialog == 2) {
            return new AlertDialog.Builder(this).setTitle(detailsTitle).setMessage(details)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(dialog);
    }
}
