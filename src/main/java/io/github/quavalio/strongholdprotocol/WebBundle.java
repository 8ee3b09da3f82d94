package io.github.quavalio.strongholdprotocol;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The web files this APK carries under assets/web/: the connect console's page, and, when
 * web/bundle.json describes one, a bundled game client with the game assets it may carry.
 *
 * <p>bundle.json: {"version", "versionCode", "build", "runtimeId", "protocol", "files",
 * "bytes", "assets": {"tag", "files", "bytes"}}. The game assets, when declared, sit under
 * web/assets/ and web/media/, at the same paths the server publishes them.
 */
final class WebBundle {
    private static final String ROOT = "web/";
    private static final String MANIFEST = ROOT + "bundle.json";

    private final AssetManager assets;
    /** The parsed bundle.json; null when this APK carries no bundled client. */
    private final JSONObject info;
    private final JSONObject assetInfo;

    private WebBundle(AssetManager assets, JSONObject info) {
        this.assets = assets;
        this.info = info;
        JSONObject declared = info == null ? null : info.optJSONObject("assets");
        this.assetInfo = declared != null && !declared.optString("tag", "").isEmpty() ? declared : null;
    }

    static WebBundle open(Context context) {
        AssetManager assets = context.getAssets();
        JSONObject info = null;
        try (InputStream in = assets.open(MANIFEST)) {
            info = new JSONObject(new String(readAll(in), "UTF-8"));
        } catch (Exception ignored) {
            // No bundle.json, or an unreadable one: no bundled client.
        }
        return new WebBundle(assets, info);
    }

    boolean present() {
        return info != null;
    }

    String version() {
        return text("version");
    }

    String build() {
        return text("build");
    }

    String runtimeId() {
        return text("runtimeId");
    }

    int protocol() {
        return info == null ? 0 : info.optInt("protocol", 0);
    }

    int files() {
        return info == null ? 0 : info.optInt("files", 0);
    }

    long bytes() {
        return info == null ? 0 : info.optLong("bytes", 0);
    }

    boolean hasAssets() {
        return assetInfo != null;
    }

    /** The bundled assets' tag; "" when the bundle carries none. */
    String assetTag() {
        return assetInfo == null ? "" : assetInfo.optString("tag", "");
    }

    int assetFiles() {
        return assetInfo == null ? 0 : assetInfo.optInt("files", 0);
    }

    long assetBytes() {
        return assetInfo == null ? 0 : assetInfo.optLong("bytes", 0);
    }

    private String text(String key) {
        String value = info == null ? "" : info.optString(key, "");
        return value.isEmpty() ? null : value;
    }

    /** The APK asset for a page path: "/" and folders give their index.html. */
    static String assetPath(String urlPath) {
        String path = urlPath == null || urlPath.isEmpty() ? "/" : urlPath;
        if (path.endsWith("/")) path += "index.html";
        while (path.startsWith("/")) path = path.substring(1);
        return ROOT + path;
    }

    /** The bundled asset for an /assets/ or /media/ path, or null when the bundle carries none. */
    String assetPathFor(String urlPath) {
        String rel = AssetCache.relative(urlPath);
        return rel == null || !hasAssets() ? null : ROOT + rel;
    }

    /** The asset's stream, or null for a null or missing asset. */
    InputStream open(String asset) {
        if (asset == null) return null;
        try {
            return assets.open(asset);
        } catch (IOException missing) {
            return null;
        }
    }

    static String mime(String path) {
        String p = path == null ? "" : path.toLowerCase(Locale.ROOT);
        String ext = p.substring(p.lastIndexOf('.') + 1);
        switch (ext) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "js": case "mjs": return "text/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": case "map": return "application/json; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "ico": return "image/x-icon";
            case "wasm": return "application/wasm";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "ogg": case "oga": case "opus": return "audio/ogg";
            case "wav": return "audio/wav";
            default: return "application/octet-stream";
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
