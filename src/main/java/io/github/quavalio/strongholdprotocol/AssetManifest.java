package io.github.quavalio.strongholdprotocol;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's published asset manifests, /data/assets.json and /data/local-assets.json.
 *
 * <p>Their layout belongs to the game; this shell reads only the asset paths in them: every
 * string in either document, key or value at any depth, that names a file under /assets/
 * ("/assets/..." or "assets/..."), in document order, without repeats.
 */
final class AssetManifest {
    private static final int TIMEOUT_MS = 10_000;
    static final String[] MANIFESTS = {"/data/assets.json", "/data/local-assets.json"};

    private AssetManifest() {}

    static String get(String url, boolean allowSelfSigned) {
        return get(url, allowSelfSigned, TIMEOUT_MS);
    }

    /** The body of an HTTP 200 answer as UTF-8 text, else null. */
    static String get(String url, boolean allowSelfSigned, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "StrongholdProtocolShell/0.1.13");
            TlsPolicy.trust(conn, allowSelfSigned);
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                return new String(WebBundle.readAll(in), "UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The /assets/ paths both manifests name; empty when either can't be had. */
    static List<String> fetchAll(String origin, boolean allowSelfSigned) {
        List<String> paths = new ArrayList<>();
        for (String manifest : MANIFESTS) {
            String body = get(origin + manifest, allowSelfSigned);
            try {
                collect(new JSONObject(body), paths);
            } catch (Exception unreadable) {
                return new ArrayList<>();
            }
        }
        return paths;
    }

    private static void collect(Object node, List<String> paths) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                collect(key, paths);
                collect(object.opt(key), paths);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) collect(array.opt(i), paths);
        } else if (node instanceof String) {
            String text = (String) node;
            String path = text.startsWith("assets/") ? "/" + text : text;
            if (AssetCache.relative(path) != null && path.startsWith("/assets/")
                    && !path.endsWith("/") && !paths.contains(path)) {
                paths.add(path);
            }
        }
    }
}
