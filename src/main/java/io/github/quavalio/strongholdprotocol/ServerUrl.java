package io.github.quavalio.strongholdprotocol;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

final class ServerUrl {
    private ServerUrl() {
    }

    static String normalize(String input) {
        if (input == null) return null;
        // All whitespace is removed, not just trimmed, so "example.org / game" becomes
        // "example.org/game".
        String raw = input.trim().replaceAll("\\s+", "");
        if (raw.isEmpty()) return null;
        // A bare host defaults to http.
        if (!raw.contains("://")) raw = "http://" + raw;
        Uri uri = Uri.parse(raw);
        String scheme = uri.getScheme();
        if (scheme == null) return null;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return null;
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) return null;
        StringBuilder out = new StringBuilder(scheme).append("://").append(host);
        // The port is kept only when written explicitly.
        if (uri.getPort() > 0) out.append(':').append(uri.getPort());
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path) && !path.equals("/")) {
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            out.append(path);
        }
        return out.toString();
    }

    static boolean hasSubPath(String url) {
        if (url == null) return false;
        String path = Uri.parse(url).getPath();
        // A path of "/" or none counts as no sub-path.
        return !TextUtils.isEmpty(path) && !path.equals("/");
    }

    static String origin(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || TextUtils.isEmpty(uri.getHost())) return null;
        // Only the scheme is lowercased; the host keeps the casing the URL gives.
        StringBuilder out = new StringBuilder(uri.getScheme().toLowerCase(Locale.ROOT)).append("://").append(uri.getHost());
        if (uri.getPort() > 0) out.append(':').append(uri.getPort());
        return out.toString();
    }

    static String host(String url) {
        if (url == null) return null;
        return Uri.parse(url).getHost();
    }
}
