/*
 * Fetches a stream's status page on AsyncTask's background thread, parses it, then hands the
 * result to the TrackInfoController callback on the main thread. doInBackground stores uri and
 * errorCode in fields that onPostExecute reads, so each instance serves one execution, which
 * AsyncTask enforces. read does the HTTP request and parse turns the body into TrackMetadata; a
 * failure in either leaves a null result with an error code.
 */
package com.music.millindgabasongs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status page: the SHOUTcast /7.html at the stream's own scheme,
 * host and port. Its body holds seven comma separated fields: current listeners, stream status,
 * peak, max, unique listeners, bitrate and the song title (which may itself hold commas).
 * A page that does not answer is error -1, one that is not a status page is error -3.
 */
public class ShoutcastFetchTask extends AsyncTask<String, Void, TrackMetadata>
        implements PendingTask {
    /**
     * errorCode is read only when the result is null, so its default of 0 is never reported.
     */
    static final int NO_ANSWER = -1;
    static final int NOT_A_STATUS_PAGE = -3;

    private final TrackInfoController.Callback callback;
    private String uri;
    private int errorCode;

    public ShoutcastFetchTask(TrackInfoController.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // The first uri must be present, and any extra uris are ignored.
        uri = uris[0];

        String html;
        try {
            html = read(uri);
        } catch (IOException e) {
            errorCode = NO_ANSWER;
            return null;
        }

        TrackMetadata metadata = parse(html);
        if (metadata == null) {
            errorCode = NOT_A_STATUS_PAGE;
        }
        return metadata;
    }

    /**
     * A failed fetch reports its error and then answers with the empty metadata, so the info
     * dialog still opens.
     */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onError(uri, errorCode);
            metadata = TrackMetadata.empty();
        }
        callback.onMetadata(metadata);
    }

    private static String read(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        // Only scheme, host and port are kept: a stream on port 8000 with path /live maps to the
        // same host and port with path /7.html. A URL without a port gives -1, which keeps the
        // scheme's default port.
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection)statusPage.openConnection();
        // Ten-second limits on connecting and on each read make a silent server end as NO_ANSWER
        // instead of hanging the task.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // SHOUTcast v1 servers answer /7.html only to browsers; others get the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        try {
            // Any final status other than 200 becomes an IOException, which doInBackground turns
            // into NO_ANSWER.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // disconnect runs whether reading succeeds or throws.
            connection.disconnect();
        }
    }

    /**
     * The metadata of a page whose body is the seven status fields, else null.
     */
    private static TrackMetadata parse(String html) {
        // The tags are found without regard to case by searching a lowercased copy, so <BODY>
        // matches too; the original is then cut at those indexes.
        String lower = html.toLowerCase();
        int bodyStart = lower.indexOf("<body>");
        int bodyEnd = lower.indexOf("</body>");
        // A page with no body, or with the closing tag before the opening one, is not a status
        // page.
        if (bodyStart < 0 || bodyEnd < bodyStart) {
            return null;
        }

        // The limit of 7 keeps everything after the sixth comma in the title:
        // "12,1,40,100,9,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = html.substring(bodyStart + "<body>".length(), bodyEnd).split(",", 7);
        // Fewer than six commas means a field is missing.
        if (fields.length < 7) {
            return null;
        }

        // A non-number in any of the first six trimmed fields rejects the whole page.
        try {
            return new TrackMetadata(
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()),
                fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
