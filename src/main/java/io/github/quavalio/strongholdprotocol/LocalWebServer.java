/*
 * Serves the bundled web client and game assets over HTTP on a socket that listens only on the
 * loopback address, at a port the system picks. start() opens the socket and starts a daemon
 * acceptor thread, which hands each connection to a pool of six threads. There serve() parses each
 * request and keeps the connection open for more, passing GET and HEAD targets to handle().
 * handle() picks the source: a JSON status for /healthz, cached manifests, cached or bundled or
 * freshly downloaded assets, and otherwise the bundle. stop() sets the shared closed flag, closes
 * the socket and shuts the pool; the two counters feed stats().
 */
package io.github.quavalio.strongholdprotocol;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class LocalWebServer {
    private static final String TAG = "SPWeb";
    /**
     * Caps concurrent connections: while six keep-alive connections stay open, newly accepted
     * sockets wait in the pool queue until one ends.
     */
    private static final int THREADS = 6;
    /**
     * A request or header line longer than this many bytes makes readLine return null, which ends
     * the connection.
     */
    private static final int MAX_LINE = 8192;
    /**
     * A read that waits this long throws a timeout exception, caught in serve, so idle keep-alive
     * connections get closed.
     */
    private static final int SOCKET_TIMEOUT_MS = 10_000;

    private final WebBundle bundle;
    private final AssetCache cache;
    private final ExecutorService pool = Executors.newFixedThreadPool(THREADS);
    private final AtomicInteger served = new AtomicInteger();
    private final AtomicInteger fetched = new AtomicInteger();
    /**
     * Volatile because stop() writes it on one thread while the acceptor and pool threads read it
     * in their loops.
     */
    private volatile boolean closed = false;
    private ServerSocket server;
    private Thread acceptor;

    LocalWebServer(WebBundle bundle, AssetCache cache) {
        this.bundle = bundle;
        this.cache = cache;
    }

    void start() throws IOException {
        server = new ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::acceptLoop, "sp-local-web");
        // A daemon thread does not keep the process alive on its own.
        acceptor.setDaemon(true);
        acceptor.start();
        Log.i(TAG, "local web server on " + url()
                + " (bundle " + (bundle.present() ? bundle.build() : "none")
                + ", cache " + (cache != null ? cache.describe() : "none") + ")");
    }

    int port() {
        return server == null ? 0 : server.getLocalPort();
    }

    String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    String stats() {
        // Yields a Chinese-language summary such as "12 个请求 · 3 个素材下载" built from the request
        // count and the download count.
        return served.get() + " 个请求 · " + fetched.get() + " 个素材下载";
    }

    void stop() {
        // The flag is set before the socket closes, so the accept failure that the close causes is
        // recognised as shutdown and not logged.
        closed = true;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {}
        // shutdownNow drops queued connections and interrupts running workers; a worker blocked on
        // a socket read still waits for its timeout or for the socket to close.
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!closed) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                // Any accept failure ends the loop for good; it is logged only when stop() did not
                // cause it.
                if (!closed) Log.w(TAG, "accept failed", e);
                return;
            }
            // From here the worker owns the socket and closes it in serve's finally block.
            pool.execute(() -> serve(socket));
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // Keep-alive loop: one connection can carry several requests in turn until the client
            // asks to close, the stream ends or the server stops.
            while (!closed) {
                String request = readLine(in);
                // Null means the stream ended with nothing read or the line passed MAX_LINE.
                if (request == null) return;
                // Stray blank lines between requests are skipped.
                if (request.isEmpty()) continue;
                String[] parts = request.split(" ");
                // "GET /index.html HTTP/1.1" splits into three parts; a line without a target ends
                // the connection.
                if (parts.length < 2) return;
                String method = parts[0];
                String target = parts[1];
                String header;
                boolean keepAlive = true;
                // Headers are consumed up to the blank line so the next request starts cleanly;
                // only a Connection header containing "close" changes behaviour.
                while ((header = readLine(in)) != null && !header.isEmpty()) {
                    String h = header.toLowerCase(Locale.ROOT);
                    if (h.startsWith("connection:") && h.contains("close")) keepAlive = false;
                }
                boolean headOnly = "HEAD".equals(method);
                // Any method other than GET or HEAD gets a 405 and the connection is closed.
                if (!"GET".equals(method) && !headOnly) {
                    respondStatus(out, 405, "Method Not Allowed", false);
                    out.flush();
                    return;
                }
                handle(target, out, headOnly);
                out.flush();
                // Counted only after a GET or HEAD response has been flushed.
                served.incrementAndGet();
                if (!keepAlive) return;
            }
        } catch (Exception e) {
            // Timeouts, resets and write failures all end the connection here, logged at debug
            // level only.
            Log.d(TAG, "connection ended: " + e.getClass().getSimpleName());
        } finally {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private void handle(String target, OutputStream out, boolean headOnly) throws IOException {
        String path = target;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            try { path = new URL(path).getPath(); } catch (Exception e) { path = "/"; }
        }
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int hash = path.indexOf('#');
        if (hash >= 0) path = path.substring(0, hash);
        // Decoding comes after the query and fragment are stripped, so an encoded "%3F" stays in
        // the path; "/media/a%20b.png?v=2" becomes "/media/a b.png".
        path = percentDecode(path);
        if (path.equals("/healthz")) {
            respondBytes(out, 200, "application/json; charset=utf-8", healthz().toString().getBytes("UTF-8"), headOnly);
            return;
        }
        // Non-null only for the two manifest paths; the cached copy is served only when the whole
        // cache passes complete(), otherwise the request falls through to the other sources.
        byte[] local = cache == null ? null : ResourceFiles.manifest(cache.root(), path);
        if (local != null && ResourceFiles.complete(cache.root())) {
            respondBytes(out, 200, "application/json; charset=utf-8", local, headOnly);
            return;
        }
        if (path.startsWith("/assets/") || path.startsWith("/media/")) {
            // A cached file wins over the bundle only while the cache is verified complete.
            File cached = cache == null ? null : cache.find(path);
            if (cached != null && ResourceFiles.complete(cache.root())) {
                respondFile(out, cached, WebBundle.mime(path), headOnly);
                return;
            }
            // Next the bundle is tried; a null stream means it has no such entry.
            String asset = bundle.assetPathFor(path);
            try (InputStream in = bundle.open(asset)) {
                if (in != null) {
                    respondBytes(out, 200, WebBundle.mime(asset), WebBundle.readAll(in), headOnly);
                    return;
                }
            }
            // When the bundle lacks the asset, the cache is checked again without the completeness
            // test, and fetch downloads the file if it is absent; each successful download
            // increments fetched.
            if (cache == null) {
                cached = null;
            } else {
                cached = cache.find(path);
            }
            if (cached == null && cache != null) {
                cached = cache.fetch(path);
                if (cached != null) fetched.incrementAndGet();
            }
            // Null or non-regular files become a 404.
            if (cached == null || !cached.isFile()) {
                respondStatus(out, 404, "Not Found", headOnly);
                return;
            }
            respondFile(out, cached, WebBundle.mime(path), headOnly);
            return;
        }
        // Paths outside /assets/ and /media/ come only from the bundle, and a missing entry gives
        // 404.
        String asset = WebBundle.assetPath(path);
        try (InputStream in = bundle.open(asset)) {
            if (in == null) {
                respondStatus(out, 404, "Not Found", headOnly);
                return;
            }
            respondBytes(out, 200, WebBundle.mime(asset), WebBundle.readAll(in), headOnly);
        }
    }

    private JSONObject healthz() {
        JSONObject d = new JSONObject();
        // A JSONException from any put leaves the object as filled so far, so the endpoint still
        // answers 200.
        try {
            d.put("ok", true);
            d.put("client", "bundled");
            d.put("version", bundle.protocol());
            d.put("app", bundle.version() == null ? "0.1.13" : bundle.version());
            d.put("runtimeId", bundle.runtimeId());
            d.put("build", bundle.build() == null ? "none" : bundle.build());
            d.put("shell", "0.1.13");
            d.put("server", cache == null ? "" : cache.origin());
            JSONObject assets = new JSONObject();
            // File and byte counts come from the bundle when it carries assets, otherwise from the
            // cache, and are 0 with no cache.
            if (bundle.hasAssets()) {
                assets.put("bundled", true);
                assets.put("files", bundle.assetFiles());
                assets.put("bytes", bundle.assetBytes());
            } else {
                assets.put("files", cache == null ? 0 : cache.count());
                assets.put("bytes", cache == null ? 0 : cache.bytes());
            }
            d.put("assets", assets);
        } catch (Exception ignored) {}
        return d;
    }

    private void respondStatus(OutputStream out, int code, String reason, boolean headOnly) throws IOException {
        String body = code + " " + reason;
        byte[] b = body.getBytes("UTF-8");
        // For HEAD the body is swapped for an empty array, so respondBytes is told false and
        // writes headers only.
        respondBytes(out, code, "text/plain; charset=utf-8", headOnly ? new byte[0] : b, false);
    }

    private void respondBytes(OutputStream out, int code, String contentType, byte[] body, boolean headOnly) throws IOException {
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Error";
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        // For HEAD on a non-empty body the full length is still announced, so clients learn the
        // size without receiving it.
        head.append("Content-Length: ").append(body.length).append("\r\n");
        // Forbids client caching, so every load comes back through this server and its current
        // source choice.
        head.append("Cache-Control: no-store\r\n");
        head.append("Connection: keep-alive\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        // HEAD with a body: headers only.
        if (headOnly && body.length > 0) return;
        if (body.length > 0) out.write(body);
    }

    private void respondFile(OutputStream out, File file, String contentType, boolean headOnly) throws IOException {
        // The length is read once before streaming and sent as Content-Length.
        long len = file.length();
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 200 OK\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(len).append("\r\n");
        head.append("Cache-Control: no-store\r\n");
        head.append("Connection: keep-alive\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        if (headOnly) return;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Copies the file in 64 KiB chunks instead of loading it whole.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (n > 0) out.write(buf, 0, n);
            }
        }
    }

    /**
     * Reads byte by byte from the buffered stream, dropping CR and stopping at LF, so "Host:
     * x\r\n" yields "Host: x"; a last line without LF is still returned, and an empty read at end
     * of stream gives null.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
            if (b.size() > MAX_LINE) return null;
        }
        if (c < 0 && b.size() == 0) return null;
        return b.toString("UTF-8");
    }

    private static String percentDecode(String value) {
        // Without '%' the string is returned unchanged.
        if (value.indexOf('%') < 0) return value;
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An escape needs two following characters; an unparsable pair like "%zz" or a
            // trailing "%4" is kept literally.
            if (c == '%' && i + 2 < value.length()) {
                try {
                    // Escaped bytes are collected and decoded as UTF-8 together at the end, so
                    // "%C3%A9" becomes "é".
                    out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {}
            }
            // Unescaped characters are re-encoded as UTF-8 so they mix correctly with the decoded
            // bytes.
            byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
