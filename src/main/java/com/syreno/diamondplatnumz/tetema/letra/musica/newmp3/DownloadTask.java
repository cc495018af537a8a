package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page {@code /7.html} on the host and port of a stream URL and
 * turns it into IcecastMetadata. The callbacks run in onPostExecute; a cancelled task calls none.
 */
public class DownloadTask extends LoaderTask<String, Void, IcecastMetadata> {

    /** Host unreachable, malformed URL or other I/O error. */
    static final int ERROR_IO = -1;
    /** The server answered with a non-2xx HTTP status. */
    private static final int ERROR_HTTP = -2;
    /** The reply is not a 7.html status line. */
    static final int ERROR_PARSE = -3;

    private static final int TIMEOUT_MS = 5000;
    /** The page is one short line; this cap stops a server that sends the audio stream instead. */
    private static final int MAX_BYTES = 8192;

    /** Result callbacks of a DownloadTask. */
    public interface TrackCallback {
        void onMetadata(IcecastMetadata metadata);

        /** A failed query; -1 and -3 mean the URL is not worth asking again. */
        void onError(String url, int error);
    }

    private final TrackCallback callback;
    private String url;
    private int error;

    public DownloadTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected IcecastMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 answers with the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Anything outside 200 to 299 is reported as ERROR_HTTP without reading the body.
            if (code < 200 || code >= 300) {
                error = ERROR_HTTP;
                return null;
            }
            IcecastMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null) {
                error = ERROR_PARSE;
            }
            return metadata;
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(IcecastMetadata metadata) {
        // A null result always comes with error set in doInBackground. A cancelled task never gets
        // here.
        if (metadata == null) {
            callback.onError(url, error);
            // The activity closes its progress dialog only through the metadata callback.
            metadata = IcecastMetadata.empty();
        }
        callback.onMetadata(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The cap is checked before each read, so up to MAX_BYTES + 1023 bytes (9215) may be
            // kept.
            while (out.size() < MAX_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
     * inside the body element; the title may itself hold commas. Returns null when it does not fit.
     */
    static IcecastMetadata parse(String page) {
        // Lowercased only to find the tags. The title is cut from the original page, so its case
        // is kept.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // Limit 7 keeps commas inside the title: "5,1,9,100,7,128,Artist, Song" gives the title
        // "Artist, Song".
        String[] parts = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            IcecastMetadata metadata = new IcecastMetadata(parts[6].trim());
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.status = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
