/*
 * Downloads run one at a time on the worker thread, while cancels are recorded on the main thread
 * in onStartCommand, so they can reach a download that is already running. The cancelTimes map
 * links the two. onHandleIntent checks it before connecting, the copy loop checks it before each
 * read, and a last check after the copy picks CANCELLED or DOWNLOADED. Each reply copies the whole
 * request, so a receiver can match it by FROM_URI.
 */
package com.nordeto.taramusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the file at FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread. It reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * CANCEL acts at once in onStartCommand: it cancels the requests for its FROM_URI made up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.nordeto.taramusicalbum.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.nordeto.taramusicalbum.FileDownloader.broadcast.";
    private static final String EXTRA = "com.nordeto.taramusicalbum.extra.";
    /**
     * PROGRESS goes out at most once per this interval, and once more when the last byte of a
     * known length arrives.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // The time of the latest cancel for each URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel with no TIMESTAMP takes the current time, so it covers every request for
            // that URI stamped up to now. A later cancel for the same URI replaces the earlier
            // time.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a cancel stamped 1000 covers requests stamped 900 or 1000 but not 1100. A
        // request with no TIMESTAMP counts as 0, so any cancel for its URI covers it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A download request has no action; a CANCEL was handled in onStartCommand.
        if (request == null || request.getAction() != null) return;
        final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(request)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        // Without OVERWRITE, an existing file at TO_PATH is reported as an error before any
        // connection is made.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendError(request, getString(R.string.file_exists, file));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request, which is why Accept is set first. Any status
            // other than 200, such as 206 or a redirect, is reported as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                sendError(request, connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased without parameters:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg". The refused list therefore needs
            // lowercase entries.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(request, getString(R.string.refused_mime_type, type));
                return;
            }
            send(reply(request, "DOWNLOADING"));
            download(request, connection, file);
            // The copy loop stops quietly on a cancel, so this check is what tells a partial file
            // from a finished one. A partial file is deleted.
            if (isCancelled(request)) {
                file.delete();
                send(reply(request, "CANCELLED"));
            } else {
                send(reply(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Stops early when the request is cancelled.
    private void download(Intent request, HttpURLConnection connection, File file) throws IOException {
        // This is -1 when the server sends no length. Then done never equals total, progress
        // follows only the interval, and TOTAL_BYTES is -1.
        final long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[65536];
            long done = 0;
            long reported = 0;
            int count;
            while (!isCancelled(request) && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                done += count;
                final long now = System.currentTimeMillis();
                // reported starts at 0, so the first chunk is always reported.
                if (now - reported >= PROGRESS_INTERVAL_MILLIS || done == total) {
                    reported = now;
                    send(reply(request, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
    }

    private Intent reply(Intent request, String broadcast) {
        return new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void sendError(Intent request, String message) {
        send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
