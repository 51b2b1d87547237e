package com.mivorio.dev663676.app797303;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Saves the body of an HTTP GET to a file. The body goes to a ".part" file beside the target, which
 * is renamed only once the whole body is in, so an error or a cancel leaves no partial file.
 */
final class HttpDownloader {

    interface ProgressCallback {
        int getProgressStep();

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        /** Asked between reads, so a cancel also stops a download between progress steps. */
        boolean isCancelled();

        void onContentLength(long total);
    }

    static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        File part = new File(to.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + from);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException("Refused content type " + mimeType + " for " + from);
                    }
                }
            }
            long length = connection.getContentLength();
            if (length > 0) {
                callback.onContentLength(length);
            }
            long step = callback.getProgressStep();
            long nextReport = step;
            long bytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!callback.isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        nextReport += step;
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (callback.isCancelled()) {
                return;
            }
            if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
        } finally {
            part.delete();
            connection.disconnect();
        }
    }
}
