/*
 * Picks and checks download sources for a GitHub release asset, and supplies helpers for resuming
 * a partial download. validGithub checks a release-download URL, and proxy prefixes it with a
 * mirror host. rank probes the mirror URLs in two batches through batch and probe: a short read
 * ranks them by latency, then a longer read ranks the fastest few by throughput. sources puts the
 * winners ahead of the release base and fixed fallback. A shared AtomicBoolean carries
 * cancellation, and Watch and read bound how long a connection can stall.
 */
package io.github.quavalio.strongholdprotocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GithubDownloads
{
    /**
     * One daemon thread serves every Watch, so each open connection's 50 ms check runs here in
     * turn, and this thread never keeps the process alive.
     */
    private static final ScheduledExecutorService WATCHES = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "sp-download-cancel");
        thread.setDaemon(true);
        return thread;
    });

    static boolean validGithub(String url, String suffix)
    {
        if (url == null || url.matches(".*[\\s\\x00-\\x1f].*")) return false;
        try
        {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme())
                    && "github.com".equals(uri.getHost())
                    && uri.getPort() == -1
                    && uri.getUserInfo() == null
                    && uri.getQuery() == null
                    && uri.getFragment() == null
                    && uri.getRawPath().matches("/[^/]+/[^/]+/releases/download/[^/]+/[^/]+")
                    && !uri.getRawPath().matches("(?i).*%(2f|5c).*")
                    && uri.getRawPath().toLowerCase(Locale.ROOT).endsWith(suffix);
        }
        catch (Exception failure) { return false; }
    }

    static String proxy(String base, String github)
    {
        try
        {
            URI uri = new URI(base);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null || !host.contains(".") || uri.getPort() != -1
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath())) || host.matches("^(localhost|127\\..*|0\\..*|10\\..*|192\\.168\\..*|169\\.254\\..*|172\\.(1[6-9]|2[0-9]|3[01])\\..*)$")
                    || !validGithub(github, "")) return null;
            return "https://" + host.toLowerCase(Locale.ROOT) + "/" + github;
        }
        catch (Exception failure) { return null; }
    }

    static List<String> rank(String github, List<String> nodes, AtomicBoolean cancelled) { return rank(github, nodes, cancelled, GithubDownloads::probe); }

    static List<String> rank(String github, List<String> nodes, AtomicBoolean cancelled, Probe probe)
    {
        List<String> urls = new ArrayList<>();
        for (String node : nodes)
        {
            String url = proxy(node, github);
            if (url != null && !urls.contains(url)) urls.add(url);
        }
        // Stage one uses 16 workers to read 1 KiB from each distinct mirror URL, with a 1.5 s
        // connect timeout and a 12 s total budget. The 8 lowest elapsed times go on to stage two.
        List<Score> latency = batch(urls, 16, 1024, 1500, 12_000, cancelled, probe);
        latency.sort(Comparator.comparingLong(score -> score.elapsed));
        List<String> candidates = new ArrayList<>();
        for (Score score : latency.subList(0, Math.min(8, latency.size()))) candidates.add(score.url);
        // Cancellation during stage one returns nothing rather than a partial ranking.
        if (cancelled.get()) return Collections.emptyList();
        // Stage two reads 256 KiB with 4 workers, a 3 s timeout and a 6 s budget. Sorting by
        // speed, fastest first, with the URL as tie-break gives a stable order, and at most 3
        // mirrors are kept.
        List<Score> measured = batch(candidates, 4, 262144, 3000, 6000, cancelled, probe);
        measured.sort(Comparator.comparingDouble((Score value) -> -value.speed).thenComparing(value -> value.url));
        List<String> selected = new ArrayList<>();
        for (Score score : measured.subList(0, Math.min(3, measured.size()))) selected.add(score.url);
        return selected;
    }

    /**
     * Results come back in completion order, and failed probes, which return null, are dropped.
     * Collection stops when every URL has answered, the caller cancels, or the budget runs out.
     * The finally block then raises rejected and interrupts the pool, so queued tasks return null
     * and running probes see the flag.
     */
    private static List<Score> batch(List<String> urls, int workers, int bytes, int connectTimeout, int budget, AtomicBoolean cancelled, Probe probe)
    {
        ExecutorService pool = Executors.newFixedThreadPool(workers, task -> { Thread thread = new Thread(task, "sp-github-probe"); thread.setDaemon(true); return thread; });
        CompletionService<Score> done = new ExecutorCompletionService<>(pool);
        AtomicBoolean rejected = new AtomicBoolean(false);
        List<Score> results = new ArrayList<>();
        long deadline = System.nanoTime() + (long) budget * 1_000_000L;
        // Probes are given rejected, not the caller's flag, so a caller's cancel reaches them only
        // after this loop exits and the finally block runs.
        for (String url : urls) done.submit(() -> rejected.get() ? null : probe.run(url, bytes, connectTimeout, rejected));
        try
        {
            int count = urls.size();
            while (count > 0 && !cancelled.get() && System.nanoTime() < deadline)
            {
                // Each wait is capped at 50 ms so cancellation is noticed quickly. With 30 ms left
                // it waits 30 ms, and it never waits less than 1 ms.
                Future<Score> future = done.poll(Math.min(50, Math.max(1, (deadline - System.nanoTime()) / 1_000_000L)), TimeUnit.MILLISECONDS);
                if (future == null) continue;
                count--;
                try { Score score = future.get(); if (score != null) results.add(score); } catch (Exception ignored) { }
            }
        }
        catch (InterruptedException failure) { Thread.currentThread().interrupt(); }
        finally { rejected.set(true); pool.shutdownNow(); }
        return results;
    }

    static Score probe(String url, int bytes, int timeout, AtomicBoolean cancelled)
    {
        long start = System.nanoTime();
        HttpURLConnection connection = null;
        try
        {
            if (cancelled.get()) return null;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout);
            // A request for 1024 bytes sends "bytes=0-1023". Identity encoding makes the received
            // count match raw bytes on the wire.
            connection.setRequestProperty("Range", "bytes=0-" + (bytes - 1));
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setInstanceFollowRedirects(true);
            // The watch disconnects the connection on cancel or once timeout ms have passed, which
            // unblocks getResponseCode and pending reads.
            try (Watch watch = watch(connection, cancelled, timeout))
            {
                int code = connection.getResponseCode(); String type = connection.getContentType();
                if ((code != 200 && code != 206) || (type != null && type.matches("(?i).*(text/|json|html).*"))) return null;
                if (code == 206 && (connection.getHeaderField("Content-Range") == null || !connection.getHeaderField("Content-Range").matches("(?i)bytes 0-[0-9]+/[0-9]+"))) return null;
                byte[] header = new byte[4]; int received = 0; byte[] buffer = new byte[8192];
                // The short socket timeout makes each read wake at least every 250 ms to recheck
                // cancellation. read retries such timeouts until the probe's remaining budget is
                // spent.
                connection.setReadTimeout(Math.min(250, timeout));
                try (InputStream input = connection.getInputStream())
                {
                    while (received < bytes && !cancelled.get())
                    {
                        // The remaining budget is counted from the probe's start: with a timeout
                        // of 1500 ms and 1400 ms used, 100 ms is left, and it never drops below 1
                        // ms.
                        int read = read(input, buffer, 0, Math.min(buffer.length, bytes - received), cancelled, Math.max(1, timeout - (int) ((System.nanoTime() - start)/1_000_000L)));
                        if (read < 0) break;
                        // The first four bytes are copied into header even when they arrive split
                        // across several reads.
                        for (int index = 0; index < read && received + index < 4; index++) header[received + index] = buffer[index];
                        received += read;
                    }
                }
                // A release asset must start with the ZIP local file header "PK\3\4".
                if (cancelled.get() || received < 4 || header[0] != 0x50 || header[1] != 0x4B || header[2] != 0x03 || header[3] != 0x04) return null;
                // received can be below bytes when a 200 body ends early, and speed is based on
                // what actually arrived.
                return new Score(url, System.nanoTime() - start, received);
            }
        }
        catch (Exception failure) { return null; }
        finally { if (connection != null) connection.disconnect(); }
    }

    static List<String> sources(String github, String releaseBase, String fixedFallback, Nodes nodes, AtomicBoolean cancelled, GithubDownloads.State state)
    {
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        // Mirrors are probed only for a valid GitHub URL. The "probe" state is reported before
        // ranking starts.
        if (validGithub(github, "")) { state.state("probe", ""); urls.addAll(rank(github, nodes.load(), cancelled)); }
        if (releaseBase != null && !releaseBase.isEmpty()) urls.add(releaseBase);
        if (fixedFallback != null && !fixedFallback.isEmpty()) urls.add(fixedFallback);
        // Insertion order is kept: ranked mirrors first, then the release base, then the fallback,
        // with duplicates keeping their first position.
        return new ArrayList<>(urls);
    }

    /**
     * The marker records the key/source pair that produced the partial file. If the marker
     * differs or is missing, the partial file is deleted so a resume never mixes two sources. The
     * marker is rewritten on every call.
     */
    static void bindPart(File target, String key, String source) throws IOException
    {
        File marker = new File(target.getPath() + ".source");
        String expected = key + "\n" + source;
        String stored = null;
        if (marker.isFile())
            try (InputStream input = new FileInputStream(marker))
            {
                // At most 8192 bytes of the marker are kept, so an oversized marker compares
                // unequal and the partial file is cleared.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024]; int read;
                while ((read = input.read(buffer)) != -1 && bytes.size() + read <= 8192) bytes.write(buffer, 0, read);
                stored = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        // Failing to delete a stale partial file throws, so a caller never appends to bytes from
        // another source.
        if (!expected.equals(stored) && target.exists() && !target.delete()) throw new IOException("无法清除旧下载分片");
        try (OutputStream output = new FileOutputStream(marker)) { output.write(expected.getBytes(StandardCharsets.UTF_8)); }
    }

    /**
     * Array writes, flush, close and opening the file rethrow IOException as LocalFailure, which
     * marks the error as local file I/O rather than network.
     */
    static OutputStream output(File target, boolean append) throws LocalFailure
    {
        try
        {
            FileOutputStream output = new FileOutputStream(target, append);
            return new FilterOutputStream(output)
            {
                @Override public void write(byte[] buffer, int offset, int length) throws IOException { try { out.write(buffer, offset, length); } catch (IOException failure) { throw new LocalFailure(failure); } }
                @Override public void flush() throws IOException { try { out.flush(); } catch (IOException failure) { throw new LocalFailure(failure); } }
                @Override public void close() throws IOException { try { out.close(); } catch (IOException failure) { throw new LocalFailure(failure); } }
            };
        }
        catch (IOException failure) { throw new LocalFailure(failure); }
    }

    /**
     * Keeps the wrapped exception's message and sets it as the cause.
     */
    static final class LocalFailure extends IOException { LocalFailure(IOException failure) { super(failure.getMessage(), failure); } }

    /**
     * A check runs at once and then every 50 ms. A budget of 0 or less means only cancellation
     * triggers a disconnect. close cancels the schedule without interrupting a check that is
     * already running.
     */
    static final class Watch implements AutoCloseable
    {
        final ScheduledFuture<?> future;
        Watch(HttpURLConnection connection, AtomicBoolean cancelled, int budget)
        {
            long deadline = budget > 0 ? System.nanoTime() + (long) budget * 1_000_000L : Long.MAX_VALUE;
            future = WATCHES.scheduleAtFixedRate(() -> { if (cancelled.get() || System.nanoTime() >= deadline) connection.disconnect(); }, 0, 50, TimeUnit.MILLISECONDS);
        }
        @Override public void close() { future.cancel(false); }
    }

    static Watch watch(HttpURLConnection connection, AtomicBoolean cancelled, int budget) { return new Watch(connection, cancelled, budget); }

    /**
     * Returns the first read that completes, including -1 at end of stream. A
     * SocketTimeoutException is retried until the deadline, then rethrown. Cancellation or a
     * thread interrupt ends the loop with InterruptedIOException, but only between read attempts.
     */
    static int read(InputStream input, byte[] buffer, int offset, int length, AtomicBoolean cancelled, int budget) throws IOException
    {
        long deadline = System.nanoTime() + (long) budget * 1_000_000L;
        while (!cancelled.get() && !Thread.currentThread().isInterrupted())
        {
            try { return input.read(buffer, offset, length); }
            catch (SocketTimeoutException timeout) { if (System.nanoTime() >= deadline) throw timeout; }
        }
        throw new InterruptedIOException("下载已取消");
    }

    interface State { void state(String state, String target); }
    interface Nodes { List<String> load(); }
    interface Probe { Score run(String url, int bytes, int timeout, AtomicBoolean cancelled); }
    /**
     * speed is in bytes per second, and elapsed is clamped to 1 ns to avoid dividing by zero. For
     * example, 262144 bytes in 500 ms gives 524288 B/s.
     */
    static final class Score { final String url; final long elapsed; final double speed; Score(String url, long elapsed, int bytes) { this.url = url; this.elapsed = elapsed; speed = bytes * 1_000_000_000D / Math.max(1, elapsed); } }

    static boolean sameOrigin(String first, String second)
    {
        try
        {
            URI left = new URI(first), right = new URI(second);
            return Objects.equals(left.getScheme(), right.getScheme()) && Objects.equals(left.getAuthority(), right.getAuthority());
        }
        catch (Exception failure) { return false; }
    }

    static boolean validRange(HttpURLConnection response, long offset, long total)
    {
        String header = response.getHeaderField("Content-Range"); if (header == null) return false;
        Matcher matcher = Pattern.compile("(?i)bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(header);
        // The range must start at offset, end at or after it and before the total length, and
        // match total when total is positive. For offset 1000 and total 5000, "bytes
        // 1000-4999/5000" passes and "bytes 0-4999/5000" fails. Numbers that overflow a long give
        // false.
        try { return matcher.matches() && Long.parseLong(matcher.group(1)) == offset && Long.parseLong(matcher.group(2)) >= offset && Long.parseLong(matcher.group(2)) < Long.parseLong(matcher.group(3)) && (total <= 0 || Long.parseLong(matcher.group(3)) == total); }
        catch (Exception failure) { return false; }
    }

}
