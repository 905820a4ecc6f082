/*
 * Runs download requests one after another on the IntentService worker thread, streaming each
 * URL's body into a file and reporting each stage through local broadcasts. onStartCommand runs on
 * the main thread and records cancel requests in a shared concurrent set before the requests are
 * queued. download checks that set once before connecting and again after every read.
 * onHandleIntent removes the URL from the set when the queued cancel itself comes up. Every
 * broadcast is built by reply, so listeners get the request's own extras back along with any
 * result extras.
 */
package com.m.arrafifrajendra.kumpulanlagupopminang;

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
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. A response whose
 * type is listed in UNACCEPTABLE_MIME_TYPES is an error, and a failed or cancelled download leaves
 * no file.
 */
public class FileDownloader extends IntentService {
    /**
     * Every extra key is this prefix plus a name, e.g. EXTRA + "FROM_URI"; the tests build keys
     * from the same prefix.
     */
    private static final String EXTRA = "com.m.sampledev.kumpulanlagupopminang.extra.";
    /**
     * Each outgoing action is this prefix plus the outcome, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.";
    /**
     * Package-visible, so classes in this package can start the service with it; its FROM_URI
     * extra names the URL to stop.
     */
    static final String ACTION_CANCEL = "com.m.sampledev.kumpulanlagupopminang.FileDownloader.action.CANCEL";

    /** URLs to stop, added on the main thread while the worker thread downloads. */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set once in onCreate, before any intent is handled; it is used from the worker thread.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name labels the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, since the worker thread only reaches the cancel after the download it stops.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The URL is added before super queues the intent, so a download that is already
            // running sees it at its next read.
            cancelledUrls.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // super also queues the cancel intent itself, which later reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelledUrls.remove(url);
            // A cancel sends no broadcast of its own; only the download it stopped reports
            // CANCELLED.
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            boolean finished = download(intent, url, file);
            if (!finished) {
                // A download stopped mid-stream leaves a partial file that is removed here. If the
                // cancel came before connecting, this call created no file.
                file.delete();
            }
            // The reply carries the request's FROM_URI and TO_PATH, so a listener can tell which
            // download finished.
            broadcastManager.sendBroadcast(reply(BROADCAST + (finished ? "DOWNLOADED" : "CANCELLED"), intent));
        } catch (IOException e) {
            // Any IOException lands here: a non-200 status, a refused content type, or a stream
            // failure. The file is removed in each case.
            file.delete();
            // The message comes from the exception, e.g. "HTTP 404 Not Found" from the status
            // check below.
            broadcastManager.sendBroadcast(reply(BROADCAST + "ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Returns false when the download was cancelled. */
    private boolean download(Intent request, String url, File file) throws IOException {
        // The URL was cancelled while the request waited in the queue, so nothing is broadcast as
        // DOWNLOADING and no connection is opened.
        if (cancelledUrls.contains(url)) {
            return false;
        }
        broadcastManager.sendBroadcast(reply(BROADCAST + "DOWNLOADING", request));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request and waits for the status line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                // The message keeps the full header, so it names the refused type.
                throw new IOException(getString(R.string.unacceptable_content_type, type));
            }
            // getContentLength returns -1 when the length is unknown; clamping turns that into a
            // TOTAL_BYTES of 0.
            long total = Math.max(0, connection.getContentLength());
            InputStream in = connection.getInputStream();
            // The output file is opened only after the status and type checks have passed.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel is checked after a read and before the write, so it takes effect
                    // only once the next chunk arrives. Returning runs both finally blocks, which
                    // close the streams and disconnect.
                    if (cancelledUrls.contains(url)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is reported about every 64 KiB. For a 100000-byte body, the first
                    // report comes once done reaches at least 65536, and the report after the loop
                    // sends 100000. Reads may return fewer than 8192 bytes, so the exact points
                    // vary.
                    if (done - reported >= 65536) {
                        broadcastProgress(request, done, total);
                        reported = done;
                    }
                }
                // This final report is always sent, even for bodies under 64 KiB, so done equals
                // total at the end whenever the length was known.
                broadcastProgress(request, done, total);
                return true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // Runs on every exit from download, whether it returns or throws.
            connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        broadcastManager.sendBroadcast(reply(BROADCAST + "PROGRESS", request)
                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    /** The broadcast that answers a request: the given action, carrying the request's extras. */
    static Intent reply(String action, Intent request) {
        Intent reply = new Intent(action);
        // The receivers' filters must list CATEGORY_DEFAULT, because every category on an intent
        // has to appear in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        return reply.putExtras(request);
    }
}
