package io.github.quavalio.strongholdprotocol;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fetches and validates the game-server {@code GET /healthz} contract.
 */
final class HealthProbe
{

    private HealthProbe() {}

    /**
     * Fields keep their defaults of false, 0 and null unless the probe reached the step that fills
     * them.
     */
    static final class Result
    {
        boolean ok;
        int httpStatus;
        String app;
        String build;
        String runtimeId;
        int protocol;
        int rooms;
        int sockets;
        /** Raw "update" object as JSON text; null if absent. */
        String updateJson;
        /** "tag" of the "preload" object; null if absent. */
        String assetTag;
        /** Where the probe ended up, after following redirects. */
        String finalUrl;
        /**
         * Elapsed milliseconds across all hops, measured with SystemClock.elapsedRealtime.
         */
        long ms;
        /** Human-readable failure reason; null on success. */
        String error;
        /** True when the request failed with an exception that was not a TLS handshake problem. */
        boolean unreachable;
        /** True when the failure was a TLS handshake problem. */
        boolean tlsError;
        /** "Server" response header, for diagnostics. */
        String serverHeader;
        /** True when the answer did not come from this game's server (HTML page, non-JSON or no ok). */
        boolean notGame;
        /** &lt;title&gt; of that HTML page, when present. */
        String pageTitle;

    }

    /**
     * Allows the first request plus three redirects. A fourth redirect ends with "too many
     * redirects".
     */
    private static final int MAX_HOPS = 3;

    private static final int CONNECT_TIMEOUT_MS = 6000;

    private static final int READ_TIMEOUT_MS = 7000;

    static Result probe(String baseUrl)
    {
        return probe(baseUrl, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, false);
    }

    static Result probe(String baseUrl, int connectTimeoutMs)
    {
        // The read timeout is never below the connect timeout and never below 7000 ms.
        return probe(baseUrl, connectTimeoutMs, Math.max(READ_TIMEOUT_MS, connectTimeoutMs), false);
    }
    static Result probe(String baseUrl, int connectTimeoutMs, boolean allowUntrustedTls)
    {
        return probe(baseUrl, connectTimeoutMs, Math.max(READ_TIMEOUT_MS, connectTimeoutMs), allowUntrustedTls);
    }

    static Result probe(String baseUrl, boolean allowUntrustedTls)
    {
        return probe(baseUrl, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, allowUntrustedTls);
    }

    static Result probe(String baseUrl, int connectTimeoutMs, int readTimeoutMs)
    {
        return probe(baseUrl, connectTimeoutMs, readTimeoutMs, false);
    }

    /**
     * Like {@link #probe(String)} but with explicit timeouts and, when {@code allowUntrustedTls}
     * is true, the relaxed TLS policy of {@link TlsPolicy} on every hop. {@code ok} is only true
     * when BOTH the HTTP exchange succeeded AND the body is a /healthz document reporting ok —
     * a bare 200 from some other server is not enough.
     */
    static Result probe(String baseUrl, int connectTimeoutMs, int readTimeoutMs, boolean allowUntrustedTls)
    {
        Result result = new Result();
        result.finalUrl = baseUrl;

        long started = SystemClock.elapsedRealtime();
        // baseUrl is expected without a trailing slash, or the path becomes "//healthz".
        String location = baseUrl + "/healthz";
        try
        {
            for (int hop = 0; hop <= MAX_HOPS; hop++)
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                // Redirects are followed by hand, so every hop gets the TLS policy and the landing
                // origin is recorded.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                TlsPolicy.trust(connection, allowUntrustedTls);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "StrongholdProtocolShell/0.1.13");

                int status = connection.getResponseCode();
                if (status >= 300 && status < 400)
                {
                    String redirect = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (redirect == null)
                    {
                        result.error = "HTTP " + status;
                        result.ms = SystemClock.elapsedRealtime() - started;
                        return result;
                    }
                    location = new URL(new URL(location), redirect).toString();
                    // Follow the redirect to learn the address users end up on, but stop when the
                    // destination has no valid origin.
                    String origin = ServerUrl.origin(location);
                    if (origin == null)
                    {
                        result.error = "bad redirect: " + location;
                        result.ms = SystemClock.elapsedRealtime() - started;
                        return result;
                    }
                    result.finalUrl = origin;
                    continue;
                }

                // Here the server did answer: unreachable stays false and httpStatus keeps the
                // code.
                if (status != 200)
                {
                    // The server answered, so it is reachable: classify from what it actually said.
                    String body = readError(connection);
                    result.serverHeader = connection.getHeaderField("Server");
                    connection.disconnect();
                    result.httpStatus = status;
                    result.notGame = looksLikeHtml(body);
                    result.pageTitle = title(body);
                    result.error = describe(status, result.notGame, result.pageTitle, result.serverHeader);
                    result.ms = SystemClock.elapsedRealtime() - started;
                    return result;
                }

                String body = read(connection);
                result.serverHeader = connection.getHeaderField("Server");
                connection.disconnect();

                JSONObject document;
                try
                {
                    document = new JSONObject(body);
                }
                catch (Exception parse)
                {
                    // 200 but not JSON at all: some other website, or a CDN/parking page.
                    result.httpStatus = 200;
                    result.notGame = true;
                    result.pageTitle = title(body);
                    result.error = describe(200, true, result.pageTitle, result.serverHeader);
                    result.ms = SystemClock.elapsedRealtime() - started;
                    return result;
                }

                // 200 + JSON is still not enough: a different software's health check must not
                // make this shell claim the address is a Stronghold Protocol server.
                if (!document.optBoolean("ok", false))
                {
                    result.httpStatus = 200;
                    result.notGame = true;
                    result.error = "HTTP 200，但 /healthz 没有报 ok（不是本游戏服务器？）";
                    result.ms = SystemClock.elapsedRealtime() - started;
                    return result;
                }

                // Absent keys leave the strings null and the numbers 0. Note that protocol comes
                // from the "version" key.
                result.ok = true;
                result.app = document.optString("app", null);
                result.build = document.optString("build", null);
                result.runtimeId = document.optString("runtimeId", null);
                result.protocol = document.optInt("version", 0);
                result.rooms = document.optInt("rooms", 0);
                result.sockets = document.optInt("sockets", 0);
                JSONObject update = document.optJSONObject("update");
                result.updateJson = update == null ? null : update.toString();
                JSONObject preload = document.optJSONObject("preload");
                result.assetTag = preload == null ? null : preload.optString("tag", null);
                result.ms = SystemClock.elapsedRealtime() - started;
                return result;
            }
            // Reached only after four redirects. httpStatus stays 0, and neither unreachable nor
            // tlsError is set.
            result.error = "too many redirects";
        }
        catch (Exception failure)
        {
            // A null message becomes the text "null". Anything not recognised as a handshake
            // problem counts as unreachable.
            result.tlsError = TlsPolicy.describeHandshake(String.valueOf(failure.getMessage()).toLowerCase(Locale.ROOT)) != null;
            result.unreachable = !result.tlsError;
            result.error = friendly(failure);

        }
        result.ms = SystemClock.elapsedRealtime() - started;
        return result;
    }

    /**
     * Reads to end of stream with no size cap and decodes the body as UTF-8.
     */
    private static String read(HttpURLConnection connection) throws Exception
    {
        InputStream stream = connection.getInputStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) > 0; ) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
        finally
        {
            try { stream.close(); } catch (Exception ignored) { }
        }
    }

    /** Best-effort read of an error body; null on anything that can fail. */
    private static String readError(HttpURLConnection connection)
    {
        InputStream stream = connection.getErrorStream();
        if (stream == null) return null;
        try
        {
            // A single read of at most 600 bytes is enough to spot HTML. A title beyond that point
            // is lost.
            byte[] buffer = new byte[600];
            int read = stream.read(buffer);
            return read <= 0 ? null : new String(buffer, 0, read, "UTF-8");
        }
        catch (Exception ignored) { return null; }
        finally { try { stream.close(); } catch (Exception ignored) { } }
    }

    private static boolean looksLikeHtml(String body)
    {
        if (body == null) return false;
        String head = body.toLowerCase(Locale.ROOT);
        return head.contains("<html") || head.contains("<!doctype html") || head.contains("<head>") || head.contains("<title");
    }

    /**
     * Takes the first title only and collapses its whitespace. An empty title gives null, and one
     * over 40 characters keeps 40 plus "…".
     */
    static String title(String body)
    {
        if (body == null) return null;
        Matcher matcher = Pattern
                .compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(body);
        if (!matcher.find()) return null;
        String text = matcher.group(1).replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) return null;
        return text.length() > 40 ? text.substring(0, 40) + "…" : text;
    }

    /**
     * Explains an HTTP status in the user's terms: an HTML body means we reached something that
     * is not this game's server.
     */
    static String describe(int status, boolean html, String pageTitle, String server)
    {
        // (404, true, "Not Found", "edge") gives "HTTP 404（返回的是网页：Not Found） · Server: edge". A
        // non-HTML 200 notes that the body is not JSON.
        StringBuilder message = new StringBuilder("HTTP ").append(status);
        if (html)
        {
            message.append("（返回的是网页");
            if (pageTitle != null) message.append("：").append(pageTitle);
            message.append('）');
        }
        else if (status == 200)
        {
            message.append("，但返回的不是 JSON");
        }
        if (server != null && !server.isEmpty()) message.append(" · Server: ").append(server);
        return message.toString();
    }

    /** Turns platform exceptions into sentences a user can act on. */
    static String friendly(Exception failure)
    {
        // The first matching check wins, so the handshake test must stay first. A ConnectException
        // whose message mentions a timeout therefore gets the "refused" sentence.
        String message = failure.getMessage() == null ? "" : failure.getMessage();
        String cls = failure.getClass().getSimpleName();
        String detail = (cls + " " + message).toLowerCase(Locale.ROOT);

        String handshake = TlsPolicy.describeHandshake(detail);
        if (handshake != null) return handshake;
        if (detail.contains("refused") || detail.contains("connectexception"))
            return "连接被拒绝：这个地址上没有服务在监听（端口写错，或隧道还没在转发）";
        if (detail.contains("timeout") || detail.contains("sockettimeout"))
            return "连接超时：地址不可达（隧道未启动、防火墙拦截，或该端口被运营商阻断）";
        if (detail.contains("unknownhost"))
            return "域名解析失败：检查地址拼写，或换个 DNS / 网络";
        // Catches TLS failures that describeHandshake did not recognise.
        if (detail.contains("ssl") || detail.contains("tls") || detail.contains("certificate"))
            return "TLS 握手失败：" + (message.isEmpty() ? cls : message);
        return cls + (message.isEmpty() ? "" : "：" + message);
    }

}
