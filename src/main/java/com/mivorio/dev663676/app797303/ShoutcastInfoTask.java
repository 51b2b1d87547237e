package com.mivorio.dev663676.app797303;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the statistics page (/7.html) of a stream's server, executed with the stream's URL. The
 * page's body is "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Gets the statistics, or an error (-1: no connection or failed read; -3: not a statistics page) followed by {@link ShoutcastInfo#empty()}. */
    interface Listener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;
    private String streamUrl;
    private int error;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        streamUrl = streamUrls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // the server sends the audio stream, not the page, to a client that is not a browser
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -3;
                    return null;
                }
                page = Playlist.readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            error = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(streamUrl, error);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }

    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
