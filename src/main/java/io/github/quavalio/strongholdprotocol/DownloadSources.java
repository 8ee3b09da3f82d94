/*
 * Fetches the server's list of download source nodes from "/download/sources" and returns them as
 * strings. A non-200 status, a body over 1 MiB, any exception, or cancellation before connecting
 * all yield an empty list. TLS trust and a 5-second cancellation watch are attached before the
 * response is read.
 */
package io.github.quavalio.strongholdprotocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Server-advertised download source nodes. */
final class DownloadSources {
    /**
     * Never returns null; every failure path returns the list built so far, which is empty unless
     * parsing finished.
     */
    static List<String> nodes(String server, boolean allowSelfSigned, AtomicBoolean canceled) {
        List<String> nodes = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            if (canceled.get()) return nodes;
            connection = (HttpURLConnection) new URL(server + "/download/sources").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            TlsPolicy.trust(connection, allowSelfSigned);
            try (GithubDownloads.Watch ignored = GithubDownloads.watch(connection, canceled, 5000)) {
                if (connection.getResponseCode() != 200) return nodes;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream()) {
                    int read;
                    // Cancellation is checked after each read, so the loop stops at the next chunk
                    // boundary.
                    while ((read = in.read(buffer)) != -1 && !canceled.get()) {
                        // Oversized responses yield no nodes.
                        if (out.size() + read > 1024 * 1024) return nodes;
                        out.write(buffer, 0, read);
                    }
                }
                JSONArray items = new JSONObject(out.toString("UTF-8")).optJSONArray("nodes");
                if (items != null) {
                    for (int index = 0; index < items.length(); index++) {
                        // Each entry is added as its string form via optString, so non-string
                        // items are kept rather than skipped.
                        nodes.add(items.optString(index));
                    }
                }
                return nodes;
            }
        } catch (Exception ignored) {
            return nodes;
        } finally {
            // Runs on every return path, including the early returns inside the try.
            if (connection != null) connection.disconnect();
        }
    }
}
