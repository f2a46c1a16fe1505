/*
 * Keeps the in-memory cache map of downloaded audio items for the current cache file, and runs
 * downloads, loads, saves and updates of other cache files by starting other services. Their local
 * broadcasts come back to the four inner receivers, which update the map and answer with this
 * service's own AudioCache broadcasts. Maps are handed to other services by filename through the
 * static caches registry, and changes are tracked by comparing lastChangeTime with lastSaveTime. A
 * foreground notification stays up while activeDownloads is above zero, and the last finished
 * download triggers a save. onCreate must run before any send method, because it sets broadcaster
 * and registers the receivers that onDestroy removes.
 */
package com.nordeto.taramusicalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.nordeto.taramusicalbum.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service, driven by the actions in onStartCommand, and as a bound service
 * whose public methods are called directly through ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFileName picks one.
     * It travels with each download as AUDIO_CACHE_FILENAME, so the downloader's replies can be
     * matched back to this map.
     */
    private String currentFilename = "";

    /**
     * Given to the maps this service makes current. A finished delete becomes a DELETED broadcast,
     * and a failed one becomes an ERROR broadcast naming the file.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String from, String file, boolean deleted) {
            if (deleted) {
                sendDeleted(from, file);
            } else {
                sendErrorFor(from, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * The current map. selectCache and a merge load replace it, and onDestroy sets it to null,
     * which is why most methods check it first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Static registry shared by all instances and keyed by cache filename, created lazily by
     * putCache. The saver intent carries only a filename, so startSaving registers the map here
     * before starting the saver.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Ignores a null or empty filename. A null cache removes the entry for that name instead of
     * storing null.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    // Time of the last cache change and of the start of the last completed save
    private long lastChangeTime, lastSaveTime;
    /**
     * Saves the current map under currentFilename. startSaving does nothing while currentFilename
     * is empty.
     */
    private void saveIfChanged() {
        if (isCacheChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Writes the notfound_ flag that loadCache reads, so a cache file that was merged away or
     * reported missing is not loaded for merging again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Name of the save in progress, or empty when idle. Saver replies are acted on only when their
     * filename matches this value.
     */
    private String savingFilename;
    /**
     * Start time of the save in progress, copied to lastSaveTime when it succeeds. For example, a
     * change at 100, a save starting at 200 and another change at 250 leave lastSaveTime at 200
     * once the save ends, so 250 > 200 still counts as changed.
     */
    private long savingTime;

    /**
     * A second request for the same name is dropped while that save runs. A save of another name
     * starts at once and takes over savingFilename, so a later reply for the earlier name no
     * longer matches and is ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) return;
        if (!filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.nordeto.taramusicalbum.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later, and plain
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Outside observer, called by statusListener after the STATUS_CHANGE broadcast when it is set.
     */
    private StatusListener listener;

    /**
     * If a map is already registered under filename, it is reused and its callbacks are pointed
     * back at this service. Otherwise a new map is registered and loading starts. With merge
     * set, the entries of the old current map are merged into the found or new map before it
     * becomes current.
     */
    private void selectCache(String filename, boolean merge) {
        // A map may already be registered under this name, either by setCurrentFileName before a
        // switch or by a finished load.
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {
            final AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(deleteListener);
            if (merge && oldCache != null) cache.mergeFrom(oldCache);
            // Without this listener, status changes on the new map would not update lastChangeTime
            // and so would never trigger a save.
            cache.statusListener = statusListener;
            putCache(filename, cache);
            // The new map is registered first, so getCache(filename) finds it while the load is
            // running.
            startLoading(filename);
        } else {
            // A registered map may still hold callbacks of an earlier owner, or nulls set by
            // onDestroy, so both are pointed back at this service.
            newCache.deleteCallback = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the name already
            // refers to the current map.
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        // Set last, so the startLoading call above still sees the old currentFilename while it
        // runs.
        currentFilename = filename;
    }

    private boolean isCacheChanged() {
        // A change counts as saved only once a save that started after it has completed. The
        // statusListener sets lastChangeTime, and the SAVED reply from the saver sets lastSaveTime
        // to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    // Number of downloads keeping the service in the foreground
    private int activeDownloads;

    /**
     * Local, in-process broadcasts. It is set in onCreate, and every send method here uses it.
     */
    LocalBroadcastManager broadcaster;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so the PROGRESS handler only changes the text and the bar. The
     * "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        // setOnlyAlertOnce keeps the repeated progress updates from alerting the user each time.
        return notificationBuilder;
    }

    /**
     * A cache file to load once the current save ends. Each saver reply starts it and clears it,
     * and startLoading clears it when it starts that same name itself.
     */
    private String pendingFilename = "";

    /**
     * Keys of downloads this service is tracking. Every removal sets the set back to null once it
     * is empty, so null means none.
     */
    private Set<String> pendingSet;

    /**
     * The filename can differ from currentFilename, as when SAVE_CACHE passes its own name, but
     * the saved data is always the current map.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    private void addPending(String key) {
        if (pendingSet == null) pendingSet = new ArraySet<String>();
        pendingSet.add(key);
    }

    /**
     * Name of the non-merge load in progress, or empty. startLoading drops a repeat request for
     * this name, and each loader reply for it clears the field.
     */
    private String loadingFilename;

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no message is at
     * hand.
     */
    final void sendError() {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.taramusicalbum.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts a load without MERGE_AND_DELETE. When it finishes, AudioCacheLoaderReceiver applies
     * the result only if the name is still currentFilename.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.nordeto.taramusicalbum.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Clears the queued name so a saver reply does not start the same load a second time.
        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Changes only the map entry. The notification bar is driven by the downloader's PROGRESS
     * broadcasts instead.
     */
    public final void updateProgress(String key, final int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    public final void setItemStatus(String key, final ItemStatus status) {
        if (cache != null) cache.setStatus(key, status);
    }

    final void sendDownloaded(String from, String file) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.taramusicalbum.extra.FROM_URI", from);
        intent.putExtra("com.nordeto.taramusicalbum.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }

    public final void setDownloaded(String from, boolean downloaded) {
        if (cache != null) cache.setDownloaded(from, downloaded);
    }

    /**
     * Returns true when the key is already pending, when a cached file exists and overwrite is
     * false, or when a download was started. It returns false for an empty key, when there is no
     * map, or when offline. The cache check comes before the network check, so cached items still
     * answer while offline.
     */
    public final boolean download(final String from, final boolean overwrite, final boolean autoplay, final PendingIntent instantPlayIntent) {
        // Checked first, so a repeated request neither starts a second download nor raises
        // activeDownloads twice.
        if (isPending(from)) return true;
        if (cache != null && from != null && from.length() > 0) {
            // If the map records a file that is no longer on disk, the request falls through and
            // downloads it again.
            if (!overwrite && cache.hasFile(from)) {
                final String path = cache.getPath(from);
                final File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(from, ItemStatus.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.nordeto.taramusicalbum.extra.FROM_URI", from);
                    intent.putExtra("com.nordeto.taramusicalbum.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }

            final boolean online = NetworkUtil.isOnline();
            if (online) {
                final Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                // Each download started here adds one. The DOWNLOADED, CANCELLED and ERROR
                // handlers take one off for pending or current-file keys, and at zero they save
                // and leave the foreground.
                activeDownloads++;
                // Uses the same notification id as the PROGRESS handler, so progress updates
                // replace this notification.
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(from, ItemStatus.QUEUED);
                final File dir = new File(cache.getDirectory());
                // Creates the cache directory if it is missing, so the downloader can write the
                // new path into it.
                dir.mkdirs();
                // The new path is stored in the map before the downloader starts, and the intent
                // below reads it back from the map.
                final String file = cache.createPath(from);
                cache.setPath(from, file);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.nordeto.taramusicalbum.extra.FROM_URI", from);
                downloadIntent.putExtra("com.nordeto.taramusicalbum.extra.TO_PATH", cache.getPath(from));
                downloadIntent.putExtra("com.nordeto.taramusicalbum.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.nordeto.taramusicalbum.extra.AUTOPLAY", autoplay);
                // The current filename comes back in the downloader's broadcasts and decides
                // fromCurrent in FileDownloaderReceiver.
                downloadIntent.putExtra("com.nordeto.taramusicalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.nordeto.taramusicalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (instantPlayIntent != null) {
                    downloadIntent.putExtra("com.nordeto.taramusicalbum.extra.AUTOPLAY_INTENT", instantPlayIntent);
                }
                // The overwrite argument only decides whether the cache check above is skipped.
                // The downloader is passed false.
                downloadIntent.putExtra("com.nordeto.taramusicalbum.extra.OVERWRITE", false);
                final ArrayList<String> denyMime = new ArrayList<>();
                denyMime.add("text/html");
                downloadIntent.putStringArrayListExtra("com.nordeto.taramusicalbum.extra.UNACCEPTABLE_MIME_TYPES", denyMime);
                startService(downloadIntent);

                // Added after the service is started, so the isPending check at the top stops
                // duplicate requests from then on.
                addPending(from);

                return true;
            }

        }
        return false;
    }

    final void sendDeleted(String from, String file) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.taramusicalbum.extra.FROM_URI", from);
        intent.putExtra("com.nordeto.taramusicalbum.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts a merge load of another cache file. When LOADED comes back, the loaded map takes in
     * the current entries and becomes current, and the other file is deleted. filename must not be
     * null, because its length is read unchecked. Empty names, the current file and names flagged
     * notfound start nothing.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) notfound = prefs.getBoolean("notfound_" + filename, false);
            }
            // Merge loads bypass startLoading and loadingFilename, so two requests for the same
            // name start two loads.
            if (!notfound && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.nordeto.taramusicalbum.extra.FILENAME", filename);
                intent.putExtra("com.nordeto.taramusicalbum.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Unlike sendError, this sends the message and the file it concerns.
     */
    final void sendErrorFor(String filename, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.taramusicalbum.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.nordeto.taramusicalbum.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Cases: an empty name does nothing; no map means selectCache without a merge; the same name
     * returns. The first name after an unnamed start merges the unnamed map's entries into the
     * selected one. Any other switch registers and saves the old map under its old name, then
     * selects the new one without merging.
     */
    public final void setCurrentFileName(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // Keeping the old map registered lets a later switch back reuse it in
                        // selectCache instead of loading it again.
                        putCache(currentFilename, cache);
                        saveCache(currentFilename);
                    } else {
                        selectCache(fileName, true);
                        return;
                    }
                } else return;
            }
            selectCache(fileName, false);
        }
    }

    /**
     * False for a null key and while nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingSet != null && key != null && pendingSet.contains(key);
    }

    public final boolean enqueueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The pending entry and activeDownloads
     * are updated when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            final ItemStatus status = cache.getStatus(from);
            if (status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING) {
                final Intent stopIntent = new Intent("com.nordeto.taramusicalbum.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                stopIntent.putExtra("com.nordeto.taramusicalbum.extra.FROM_URI", from);
                stopIntent.putExtra("com.nordeto.taramusicalbum.extra.TIMESTAMP", System.currentTimeMillis());
                stopIntent.putExtra("com.nordeto.taramusicalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(stopIntent);
            }
        }
    }

    /**
     * Returns true when online and the map records a file for the key, even if its path is empty.
     * It returns false when offline or when there is no such record, and then deletes nothing. An
     * existing file is deleted by a background FileDeleteTask, and the map is updated from its
     * result.
     */
    public final boolean deleteCached(final String key) {
        final boolean result;
        if (cache != null && key != null && key.length() > 0) {
            final boolean online = NetworkUtil.isOnline();
            if (online && cache.hasFile(key)) {
                final String file = cache.getPath(key);
                if (file != null && file.length() > 0) {
                    File fileObj = new File(file);
                    if (fileObj.exists()) {
                        // Captured so the result updates the map that held the file.
                        final AudioCacheMap deleteFrom = cache;
                        (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onDeleteResult(boolean result) {
                                // This runs after the delete task finishes and updates the map
                                // that held the file, even if another is current by then.
                                if (result) {
                                    deleteFrom.setDownloaded(key, false);
                                    deleteFrom.setStatus(key, ItemStatus.READY);
                                    sendDeleted(key, file);
                                } else {
                                    sendErrorFor(key, getString(R.string.unable_to_delete_file, file));
                                }
                            }
                        })).execute(file);
                    } else {
                        // The file is already gone, so the map is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, ItemStatus.READY);
                    }
                }
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Answers CacheItem.empty() once onDestroy has dropped the map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean hasCachedFile(String path) {
        if (cache != null) {
            return cache.hasFile(path);
        }
        return false;
    }

    /**
     * Empty string, not null, when there is no map.
     */
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    final void sendLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.taramusicalbum.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for loader and saver cancellations alike, so the FILENAME extra holds a cache filename
     * here.
     */
    final void sendCancelled(String from) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.taramusicalbum.extra.FILENAME", from);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles downloader broadcasts. fromCurrent is true when the reply carries the current cache
     * filename. Replies for other files still update the current map when it holds the key, and
     * they assume the map is not null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.AUDIO_CACHE_FILENAME");
            final boolean fromCurrent = filename != null && filename.equals(currentFilename);
            if ("com.nordeto.taramusicalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FROM_URI");
                if (key != null && key.length() > 0 && (fromCurrent || cache.contains(key))) {
                    final String path = intent.getStringExtra("com.nordeto.taramusicalbum.extra.TO_PATH");
                    cache.setStatus(key, ItemStatus.DOWNLOADING);
                    // Keys reported here count as pending even if they were started elsewhere, so
                    // the finish handlers below treat them as this service's downloads.
                    addPending(key);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.nordeto.taramusicalbum.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.nordeto.taramusicalbum.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.nordeto.taramusicalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrent || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.nordeto.taramusicalbum.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, ItemStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.nordeto.taramusicalbum.extra.AUTOPLAY", false);
                        // Fires the PendingIntent given with the original request. A cancelled
                        // PendingIntent is ignored.
                        if (autoplay) {
                            final PendingIntent pendIntent = intent.getParcelableExtra("com.nordeto.taramusicalbum.extra.AUTOPLAY_INTENT");
                            if (pendIntent != null) {
                                try {
                                    pendIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed below, because isPending would be false
                        // afterwards.
                        boolean afterPending = fromCurrent || isPending(key);
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) pendingSet = null;
                        }
                        sendDownloaded(key, path);
                        if (afterPending) {
                            activeDownloads--;
                            // Clamped to zero. When the last download ends, unsaved changes are
                            // saved and stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the current map also held the key and was updated above,
                    // so the other cache file records the download too. Its results come back to
                    // AudioCacheUpdaterReceiver.
                    if (!fromCurrent) {
                        // The item belongs to another cache file: let the updater mark it there
                        final String path = intent.getStringExtra("com.nordeto.taramusicalbum.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && path != null && path.length() > 0) {
                            if (key != null && key.length() > 0) {
                                final Intent updateIntent = new Intent("com.nordeto.taramusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                // Copying every downloader extra carries AUTOPLAY and
                                // AUTOPLAY_INTENT along with the update request.
                                if (intent != null) updateIntent.putExtras(intent.getExtras());
                                updateIntent.putExtra("com.nordeto.taramusicalbum.extra.AUDIO_CACHE_FILENAME", filename);
                                updateIntent.putExtra("com.nordeto.taramusicalbum.extra.KEY", key);
                                updateIntent.putExtra("com.nordeto.taramusicalbum.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }
            } else if ("com.nordeto.taramusicalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (fromCurrent || cache.contains(from))) {
                    final long progress = intent.getLongExtra("com.nordeto.taramusicalbum.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.nordeto.taramusicalbum.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.nordeto.taramusicalbum.extra.TO_PATH");
                    String fname = "";
                    if (path != null) {
                        fname = path;
                        // Keeps the text after the last slash, or else the last backslash. A path
                        // with neither is shown whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) pos = path.lastIndexOf('\\');
                        // For example, "/music/x/a.mp3" has its last slash at index 8, so the name
                        // shown is "a.mp3".
                        if (pos >= 0) fname = path.substring(pos + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fname)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.nordeto.taramusicalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (fromCurrent || cache.contains(from))) {
                    // Cancellation is recorded, and a finished count then follows the same rules
                    // as in DOWNLOADED.
                    cache.setStatus(from, ItemStatus.CANCELLED);
                    if (fromCurrent || isPending(from)) {
                        if (pendingSet != null) {
                            pendingSet.remove(from);
                            if (pendingSet.isEmpty()) pendingSet = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.nordeto.taramusicalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (fromCurrent || cache.contains(from))) {
                    // The item is marked ERROR. The broadcast carries the downloader's message
                    // when there is one, and the generic sendError otherwise.
                    cache.setStatus(from, ItemStatus.ERROR);
                    final String message = intent.getStringExtra("com.nordeto.taramusicalbum.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent exceptionIntent = new Intent();
                        exceptionIntent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.ERROR");
                        exceptionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message goes into the ERROR_MESSAGE extra, as in sendErrorFor.
                        exceptionIntent.putExtra("com.nordeto.taramusicalbum.extra.ERROR_MESSAGE", message);
                        broadcaster.sendBroadcast(exceptionIntent);
                    } else {
                        sendError();
                    }
                    if (fromCurrent || isPending(from)) {
                        if (pendingSet != null) {
                            pendingSet.remove(from);
                            if (pendingSet.isEmpty()) pendingSet = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Separates merge loads, which carry MERGE_AND_DELETE and are started by loadCache, from plain
     * loads tracked by loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.taramusicalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.nordeto.taramusicalbum.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache into the current one and delete its file
                        if (!filename.equals(currentFilename)) {
                            // Nothing happens if no map is registered under the loaded name.
                            final AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                final AudioCacheService owner = AudioCacheService.this;
                                loadedCache.deleteCallback = owner.deleteListener;
                                loadedCache.statusListener = owner.statusListener;
                                if (loadedCache != owner.cache && owner.cache != null)
                                    loadedCache.mergeFrom(owner.cache);
                                owner.cache = loadedCache;
                                // The merged map is registered under the current name, not the
                                // loaded one, because the loaded file is about to be deleted.
                                owner.putCache(currentFilename, owner.cache);
                                // The cache file lives in the app's private files directory. It is
                                // deleted in the background, and the result is not checked.
                                final File deleteFile = owner.getFileStreamPath(filename);
                                final String fileName = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean result) { }
                                    })).execute(fileName);
                                }
                                // Flagged and unregistered, so loadCache will not merge the same
                                // file again.
                                markNotFound(owner, filename);
                                if (caches != null) caches.remove(filename);
                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it out.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With loadingFilename still set, the startLoading call inside selectCache
                        // sees the same name and returns. Clearing it only afterwards prevents a
                        // second load. A reply for a name that is no longer current is dropped.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.nordeto.taramusicalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.nordeto.taramusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.nordeto.taramusicalbum.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.nordeto.taramusicalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.nordeto.taramusicalbum.extra.MERGE_AND_DELETE", false);
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads that belonged to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.taramusicalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.nordeto.taramusicalbum.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.nordeto.taramusicalbum.extra.PATH");
                    if (intent.getBooleanExtra("com.nordeto.taramusicalbum.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.taramusicalbum.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) pendingSet = null;
                        }
                        // The DOWNLOADED broadcast goes out either way. Only a pending key also
                        // takes one off activeDownloads.
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.nordeto.taramusicalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.nordeto.taramusicalbum.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) pendingSet = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.nordeto.taramusicalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.nordeto.taramusicalbum.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) pendingSet = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each outcome for the tracked save clears savingFilename and then starts any queued
     * pendingFilename load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.taramusicalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR the
                    // changes still count as unsaved, and the next saveIfChanged tries again.
                    lastSaveTime = savingTime;
                    final Intent intentNew = new Intent();
                    intentNew.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.SAVED");
                    intentNew.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNew.putExtra("com.nordeto.taramusicalbum.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intentNew);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.nordeto.taramusicalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.nordeto.taramusicalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Null while unregistered. onCreate registers a receiver only when its field is null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Put on every map made current. Each change stamps lastChangeTime, broadcasts STATUS_CHANGE
     * with the status name and key, and then tells listener.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String from, ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.nordeto.taramusicalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nordeto.taramusicalbum.extra.STATUS", status.name());
            intent.putExtra("com.nordeto.taramusicalbum.extra.FILE", from);
            broadcaster.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(from, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because everything below and every send method needs it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. Low importance, hidden on the lock screen, with
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A shared EMPTY_CACHE instance is replaced with a map of its own before listeners are set
        // on it.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            final IntentFilter filterDownloader = new IntentFilter("com.nordeto.taramusicalbum.FileDownloader.broadcast.DOWNLOADED");
            filterDownloader.addAction("com.nordeto.taramusicalbum.FileDownloader.broadcast.DOWNLOADING");
            filterDownloader.addAction("com.nordeto.taramusicalbum.FileDownloader.broadcast.PROGRESS");
            filterDownloader.addAction("com.nordeto.taramusicalbum.FileDownloader.broadcast.CANCELLED");
            filterDownloader.addAction("com.nordeto.taramusicalbum.FileDownloader.broadcast.ERROR");
            filterDownloader.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filterDownloader);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filterSaver = new IntentFilter("com.nordeto.taramusicalbum.AudioCacheSaver.broadcast.SAVED");
            filterSaver.addAction("com.nordeto.taramusicalbum.AudioCacheSaver.broadcast.CANCELLED");
            filterSaver.addAction("com.nordeto.taramusicalbum.AudioCacheSaver.broadcast.ERROR");
            filterSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filterSaver);
                // A fresh registration starts with no save tracked. onDestroy resets the same
                // fields.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filterLoader = new IntentFilter("com.nordeto.taramusicalbum.AudioCacheLoader.broadcast.LOADED");
            filterLoader.addAction("com.nordeto.taramusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filterLoader.addAction("com.nordeto.taramusicalbum.AudioCacheLoader.broadcast.CANCELLED");
            filterLoader.addAction("com.nordeto.taramusicalbum.AudioCacheLoader.broadcast.ERROR");
            filterLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filterLoader);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filterUpdater = new IntentFilter("com.nordeto.taramusicalbum.AudioCacheUpdater.broadcast.SAVED");
            filterUpdater.addAction("com.nordeto.taramusicalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filterUpdater.addAction("com.nordeto.taramusicalbum.AudioCacheUpdater.broadcast.ERROR");
            filterUpdater.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filterUpdater);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are removed before the final save, so no reply can change state during teardown.
     * The save runs before cache is nulled, because startSaving needs the map, and it registers
     * the map in caches for the saver. The map's callbacks are cleared so a registered map no
     * longer reaches this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        final String action = intent.getAction();
        if (action.equals("com.nordeto.taramusicalbum.AudioCache.action.START")) {
            // nothing to do, the service is just started
        } else if (action.equals("com.nordeto.taramusicalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
            // A missing filename falls back to currentFilename. If both are empty, startSaving
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.nordeto.taramusicalbum.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, nothing is written unless a change came after the start of
            // the last successful save.
            if (!onlyIfChanged || isCacheChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.nordeto.taramusicalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals("com.nordeto.taramusicalbum.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.nordeto.taramusicalbum.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordeto.taramusicalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nordeto.taramusicalbum.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.nordeto.taramusicalbum.extra.AUTOPLAY_INTENT");
            // The result is not reported back to the sender. Failures show up only as the absence
            // of later broadcasts.
            download(key, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.nordeto.taramusicalbum.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FROM_URI");
            deleteCached(from);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

}
