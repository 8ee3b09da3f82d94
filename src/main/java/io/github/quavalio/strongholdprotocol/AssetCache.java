package io.github.quavalio.strongholdprotocol;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps a build's static assets on device, pulled from the origin, so they still load offline
 * once cached.
 *
 * <p>Isolation is per build: everything lives under {@code assets/&lt;build-tag&gt;/}.
 * {@link #prune} and {@link #pruneResources} remove the directories of other builds.
 *
 * <p>Fill modes:
 * <ul>
 *   <li><b>on demand</b> — {@link #fetch} on a cache miss;</li>
 *   <li><b>preload</b> — {@link #preload} pulls a whole list of paths, one after another;</li>
 *   <li><b>pack</b> — {@link #installPack} downloads one zip and extracts it.</li>
 * </ul>
 */
final class AssetCache {

    static final String[] AUDIO_EXTS = {".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus", ".wav"};

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 60000;
    /** Connect timeout for pack sources other than the origin. */
    private static final int LINK_CONNECT_TIMEOUT_MS = 4000;

    private final File root;
    private final String origin;
    private final String build;
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
    private final boolean allowSelfSigned;

    AssetCache(Context ctx, String origin, String build, boolean allowSelfSigned) {
        // getExternalFilesDir returns null when shared storage is unavailable. The cache then
        // lives in internal storage.
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        this.root = new File(new File(base, "assets"), safeTag(build));
        this.origin = origin == null ? "" : origin.replaceAll("/+$", "");
        this.build = build == null ? "" : build;
        this.allowSelfSigned = allowSelfSigned;
        root.mkdirs();
    }

    /** Origins must present publicly trusted TLS. */
    AssetCache(Context ctx, String origin, String build) {
        this(ctx, origin, build, false);
    }

    private static String safeTag(String name) {
        return name == null || name.isEmpty() ? "unknown" : name.replaceAll("[^A-Za-z0-9._-]", "");
    }

    File root() { return root; }

    String origin() { return origin; }

    String build() { return build; }

    boolean isEmpty() { return count() == 0; }

    /**
     * Cached file for {@code path}, or {@code null}. {@code /media/x} and
     * {@code /assets/audio/x.<ext>} name the same audio object here, so a miss on one form
     * looks up the other.
     */
    File find(String path) {
        String rel = relative(path);
        if (rel != null) {
            File hit = new File(root, rel);
            if (hit.isFile()) return hit;
        }
        if (path != null && path.startsWith("/media/")) {
            String name = stripQuery(path.substring("/media/".length()));
            // Extensions are tried in AUDIO_EXTS order, and the first file found wins.
            for (String ext : AUDIO_EXTS) {
                File hit = new File(root, "assets/audio/" + name + ext);
                if (hit.isFile()) return hit;
            }
        }
        if (path != null && path.startsWith("/assets/audio/")) {
            String name = stripQuery(path.substring("/assets/audio/".length()));
            String lower = name.toLowerCase(Locale.ROOT);
            for (String ext : AUDIO_EXTS) {
                // The match is case-insensitive, but the original case is kept:
                // "/assets/audio/Theme.MP3" looks up "media/Theme".
                if (lower.endsWith(ext)) {
                    File hit = new File(root, "media/" + name.substring(0, name.length() - ext.length()));
                    return hit.isFile() ? hit : null;
                }
            }
        }
        return null;
    }

    private static String stripQuery(String s) {
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        int h = s.indexOf('#');
        if (h >= 0) s = s.substring(0, h);
        return s;
    }

    /**
     * Download the file at {@code path} into its cache location. Blocks the caller. Returns the
     * cached file, or {@code null} when it is not cacheable or could not be downloaded.
     */
    File fetch(String path) {
        String rel = relative(path);
        // With no origin there is no host to build a URL from.
        if (rel == null || origin.isEmpty()) {
            Log.w("SPWeb", "asset cache: refusing " + path + " (origin='" + origin + "')");
            return null;
        }
        File dst = new File(root, rel);
        // One lock object per cache-relative path, so concurrent fetches of the same asset take
        // turns and the later caller finds the file the first one wrote. Entries are never removed
        // from the map.
        synchronized (locks.computeIfAbsent(rel, k -> new Object())) {
            // Checked again inside the lock because another thread may have finished this path
            // while we waited.
            if (dst.isFile()) return dst;
            File part = dst.getParentFile();
            if (part != null && !part.isDirectory() && !part.mkdirs()) {
                Log.w("SPWeb", "asset cache: cannot create " + part);
                return null;
            }
            int outcome = download(origin, path, dst, 3, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
            return outcome == DL_OK ? dst : null;
        }
    }

    /** {@link #download} outcomes. */
    private static final int DL_OK = 1;
    private static final int DL_FAIL = 0;
    /** A clean 404/403: the server answered definitively that it does not have this file. */
    private static final int DL_MISSING = 2;

    /**
     * Download {@code base + name} to {@code dst} through a {@code .part} file: three attempts
     * with backoff when {@code attempts >= 3}, otherwise one.
     */
    private int download(String base, String name, File dst, int attempts,
                         int connectTimeoutMs, int readTimeoutMs) {
        // Bytes land in a sibling ".part" file and reach dst only by rename or copy once the body
        // is non-empty. find() and the size counts never treat a ".part" file as a settled asset.
        File part = new File(dst.getPath() + ".part");
        // Any attempts value of 3 or more gives exactly three tries, waiting 0, 400 and 1200 ms
        // before each. Smaller values give a single try.
        int[] backoff = attempts >= 3 ? new int[]{0, 400, 1200} : new int[]{0};
        for (int attempt = 0; attempt < backoff.length; attempt++) {
            if (backoff[attempt] > 0) {
                try { Thread.sleep(backoff[attempt]); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); return DL_FAIL; }
            }
            HttpURLConnection conn = null;
            try {
                // The request keeps the path's query and fragment, but the cache location is built
                // from relative(), which drops them.
                conn = (HttpURLConnection) new URL(base + name).openConnection();
                conn.setConnectTimeout(connectTimeoutMs);
                conn.setReadTimeout(readTimeoutMs);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "StrongholdProtocolShell/0.1.13");
                TlsPolicy.trust(conn, allowSelfSigned);
                int code = conn.getResponseCode();
                // Returned without retrying, since a 404 or 403 is a definite answer.
                if (code == 404 || code == 403) {
                    Log.w("SPWeb", "asset cache: " + name + " → HTTP " + code + " from " + base);
                    return DL_MISSING; // every retry would miss the same way
                }
                if (code != 200) {
                    Log.w("SPWeb", "asset cache: " + name + " → HTTP " + code
                            + " (attempt " + (attempt + 1) + ")");
                    continue; // transient (429/5xx) or a plumbing error: worth another attempt
                }
                try (InputStream in = conn.getInputStream();
                        FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        if (n > 0) out.write(buf, 0, n);
                    }
                    out.flush();
                }
                // An empty 200 counts as a failed attempt. The next attempt's FileOutputStream
                // truncates the part file before writing.
                if (part.length() == 0) {
                    Log.w("SPWeb", "asset cache: " + name + " came back empty (attempt " + (attempt + 1) + ")");
                    continue;
                }
                // renameTo can return false, for example across filesystems. Copying and then
                // deleting the part gives the same end state.
                if (!part.renameTo(dst)) {
                    try (InputStream in = new FileInputStream(part);
                            FileOutputStream out = new FileOutputStream(dst)) {
                        byte[] buf = new byte[64 * 1024];
                        for (int n; (n = in.read(buf)) != -1; ) {
                            if (n > 0) out.write(buf, 0, n);
                        }
                    }
                    part.delete();
                }
                if (!dst.isFile()) {
                    Log.w("SPWeb", "asset cache: " + name + " did not land at " + dst);
                    continue;
                }
                return DL_OK;
            } catch (Exception e) {
                Log.w("SPWeb", "asset cache: " + name + " failed ("
                        + e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage())
                        + ", attempt " + (attempt + 1) + ")");
                // The partial body is discarded, so each retry starts the file over.
                part.delete();
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        return DL_FAIL;
    }

    /**
     * Pull every path in {@code paths} into the cache, one after another. Returns the number of
     * paths that were found or fetched.
     */
    int preload(List<String> paths, Progress progress, AtomicBoolean cancel) {
        final int total = paths.size();
        int ok = 0;
        long bytes = 0;
        for (String p : paths) {
            // Checked once per path; a fetch already in progress runs to completion.
            if (cancel != null && cancel.get()) break;
            // find() runs first, so cached files and the other audio form count without a network
            // request.
            File hit = find(p);
            if (hit == null) hit = fetch(p);
            if (hit != null) {
                ok++;
                bytes += hit.length();
            }
            // Called for failures too. done counts successes only, so it can end below total.
            if (progress != null) progress.onProgress(ok, total, bytes, p);
        }
        return ok;
    }

    // ---- bulk pack ----------------------------------------------------------

    /** Outcome of {@link #installPack}. */
    static final class PackResult {
        static final int NONE = 0;
        /** The origin's tag is the one already on disk: nothing to install. */
        static final int CURRENT = 1;
        static final int INSTALLED = 2;
        static final int CANCELLED = 3;
        static final int FAILED = 4;
        /** No source yielded a usable pack, and none of them failed on the network. */
        static final int UNUSABLE = 5;

        final int state;
        /** User-facing reason, in Chinese; null when there is none. */
        final String error;
        final String tag;
        final int files;
        final long bytes;
        final String source;

        PackResult(int state, String error, String tag, int files, long bytes, String source) {
            this.state = state;
            this.error = error;
            this.tag = tag;
            this.files = files;
            this.bytes = bytes;
            this.source = source;
        }

        boolean ok() { return state == CURRENT || state == INSTALLED; }
    }

    /** Progress consumer, called on the installing thread. */
    interface PackProgress {
        /** Stage changes such as "download", "switch" and "verify", with the source concerned. */
        default void onState(String state, String line) {}
        void onDownload(long bytes, long total);
        void onExtract(int index, int total, String name);
    }

    /** The origin gets a longer connect timeout than other pack sources. */
    private static final int PACK_CONNECT_TIMEOUT_MS = 15000;
    private static final int PACK_READ_TIMEOUT_MS = 60000;

    /** Fetch the asset pack's metadata from the origin. Blocking. */
    AssetPack.Meta packMeta() {
        return AssetPack.fetch(origin, allowSelfSigned, 20000);
    }

    /**
     * Download {@code meta}'s zip into a {@code .pack.part} file in the cache, verify, extract.
     * Sources are tried in turn until one installs. Blocking and heavy: worker thread only.
     */
    PackResult installPack(AssetPack.Meta meta, PackProgress progress, AtomicBoolean cancel) {
        if (meta == null) return new PackResult(PackResult.NONE, null, null, 0, 0L, null);
        if (meta.tag.equals(AssetPack.installedTag(root))) {
            return new PackResult(PackResult.CURRENT, null, meta.tag, meta.files, meta.bytes, origin);
        }
        File part = new File(root, AssetPack.PART_NAME);
        // candidate download URLs, in the order they are tried
        List<String> sources = GithubDownloads.sources(meta.githubUrl, meta.url,
                origin + AssetPack.ZIP_PATH,
                () -> DownloadSources.nodes(origin, allowSelfSigned, cancel),
                cancel, (state, detail) -> { if (progress != null) progress.onState(state, detail); });
        String error = null;
        boolean networkFailed = false;
        for (int i = 0; i < sources.size(); i++) {
            String src = sources.get(i);
            // Dereferenced without a null check here and in fetchPack, so installPack needs a
            // non-null cancel flag.
            if (cancel.get()) return new PackResult(PackResult.CANCELLED, null, meta.tag, 0, 0L, src);
            if (progress != null) progress.onState(i == 0 ? "download" : "switch", src);
            try {
                GithubDownloads.bindPart(part,
                        meta.tag + ":" + meta.zipBytes + ":" + meta.sha1, src);
            } catch (IOException e) {
                return new PackResult(PackResult.FAILED,
                        "本地写入失败：" + e.getMessage(), meta.tag, 0, 0L, src);
            }
            // Read before fetchPack runs. A bad body after a resume gets one clean retry from this
            // source, since the kept bytes may be what failed the check. A bad body from a fresh
            // start moves on to the next source.
            boolean resuming = part.isFile() && part.length() > 0;
            int outcome = fetchPack(src, part, meta, progress, cancel);
            if (outcome == PACK_BAD && resuming) {
                Log.w("SPWeb", "asset pack: refetching " + src + " from scratch");
                if (part.isFile()) part.delete();
                outcome = fetchPack(src, part, meta, progress, cancel);
            }
            if (outcome == PACK_LOCAL) {
                return new PackResult(PackResult.FAILED,
                        "本地写入失败，请检查存储空间", meta.tag, 0, 0L, src);
            }
            if (outcome == PACK_CANCELLED) {
                return new PackResult(PackResult.CANCELLED, null, meta.tag, 0,
                        part.isFile() ? part.length() : 0L, src);
            }
            if (outcome == PACK_OK) {
                AssetPack.Unpacked done = AssetPack.unpack(part, root, (idx, total, name) -> {
                    if (progress != null) progress.onExtract(idx, total, name);
                }, cancel);
                // Unpack can report complete and still disagree with the meta's file count or byte
                // total. That is treated as a failed extract, so the pack is not marked installed.
                if (done.complete && (done.files != meta.files || done.bytes != meta.bytes)) {
                    done.complete = false;
                    done.error = "素材包文件数量或大小校验失败";
                }
                if (done.complete) {
                    // The part file and its sidecar are removed first. markInstalled runs only
                    // after the counts have matched.
                    part.delete();
                    // its identity sidecar goes with it
                    new File(part.getPath() + ".source").delete();
                    AssetPack.markInstalled(root, meta);
                    Log.i("SPWeb", "asset pack " + meta.tag + " installed from " + src
                            + ": " + done.files + " files, " + (done.bytes >> 20) + " MB");
                    return new PackResult(PackResult.INSTALLED, null, meta.tag,
                            done.files, done.bytes, src);
                }
                // Cancellation or a local write failure during extract ends the whole install. Any
                // other extract error falls through to the next source.
                boolean cancelledDuringExtract = cancel != null && cancel.get();
                if (cancelledDuringExtract || done.localFailure) {
                    return new PackResult(
                            cancelledDuringExtract ? PackResult.CANCELLED : PackResult.FAILED,
                            cancelledDuringExtract ? null : done.error,
                            meta.tag, done.files, done.bytes, src);
                }
                error = done.error;
                // Deleted so the next source starts from zero instead of resuming on top of this
                // body.
                part.delete(); // unusable body: never reuse it for the next source
            } else {
                // Only network or HTTP failures set this. Sources that have no pack or serve a bad
                // body leave it false, so a run with only those ends as UNUSABLE.
                if (outcome == PACK_FAILED) networkFailed = true;
                error = (outcome == PACK_ABSENT ? "这个地址没有素材压缩包"
                        : outcome == PACK_BAD ? "压缩包校验失败" : "下载失败")
                        + "（" + src + "）";
                Log.w("SPWeb", "asset pack: " + error);
            }
        }
        // Cancellation wins over any source failure. A network failure on any source reads as
        // FAILED; otherwise (including no sources at all) the result is UNUSABLE.
        if (cancel.get()) return new PackResult(PackResult.CANCELLED, null, meta.tag, 0, 0L, null);
        return new PackResult(networkFailed ? PackResult.FAILED : PackResult.UNUSABLE, error, meta.tag, 0,
                part.isFile() ? part.length() : 0L, null);
    }

    private static final int PACK_OK = 0;
    private static final int PACK_FAILED = 2;  // network / HTTP failure after all attempts
    private static final int PACK_CANCELLED = 3;
    /** The body failed a range, size or checksum check. */
    private static final int PACK_BAD = 4;
    /** Writing locally failed ({@link GithubDownloads.LocalFailure}). */
    private static final int PACK_LOCAL = 5;
    /** The source answered 404/403: it has no pack. */
    private static final int PACK_ABSENT = 1;

    /** Download {@code meta}'s zip to {@code part}, then verify it when the meta carries a SHA-1. */
    private int fetchPack(String base, File part, AssetPack.Meta meta, PackProgress progress,
                          AtomicBoolean cancel) {
        int outcome = downloadPack(base, part, meta, progress, cancel);
        // A meta with an empty SHA-1 skips verification; only the byte count checks the body.
        if (outcome != PACK_OK || meta.sha1.isEmpty()) return outcome;
        if (progress != null) progress.onState("verify", base);
        if (cancel.get()) return PACK_CANCELLED;
        String got = AssetPack.sha1(part, cancel);
        if (cancel.get()) return PACK_CANCELLED;
        // A null hash is treated as a mismatch.
        if (got == null || !meta.sha1.equalsIgnoreCase(got)) {
            Log.w("SPWeb", "asset pack: sha1 mismatch from " + base + " (got "
                    + (got == null ? "nothing" : got.substring(0, 12))
                    + ", want " + meta.sha1.substring(0, 12) + ")");
            return PACK_BAD;
        }
        return PACK_OK;
    }

    /** Raw resumable HTTP pull of the zip into {@code part}, with up to three attempts. */
    private int downloadPack(String base, File part, AssetPack.Meta meta, PackProgress progress,
                             AtomicBoolean cancel) {
        // Three tries, waiting 0, 700 and 2000 ms before each.
        int[] backoff = {0, 700, 2000};
        for (int attempt = 0; attempt < backoff.length; attempt++) {
            if (cancel != null && cancel.get()) return PACK_CANCELLED;
            if (backoff[attempt] > 0) {
                try { Thread.sleep(backoff[attempt]); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); return PACK_FAILED; }
            }
            long have = part.isFile() ? part.length() : 0L;
            // A kept part already at full size counts as downloaded without a request; fetchPack
            // still checks its SHA-1 when the meta carries one.
            if (have == meta.zipBytes) return PACK_OK;
            if (have > meta.zipBytes) {
                part.delete();  // a larger body never shrinks into resumability
                have = 0;
            }
            // the watch ties this connection to the cancel flag
            HttpURLConnection conn = null;
            GithubDownloads.Watch watch = null;
            try {
                conn = (HttpURLConnection) new URL(base).openConnection();
                watch = GithubDownloads.watch(conn, cancel, 0);
                // Sources other than the origin get 4 s to connect instead of 15 s, so an
                // unreachable source is abandoned quickly.
                conn.setConnectTimeout(base.startsWith(origin)
                        ? PACK_CONNECT_TIMEOUT_MS : LINK_CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(PACK_READ_TIMEOUT_MS);  // per read, not per file
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "StrongholdProtocolShell/0.1.13");
                // Self-signed certificates are accepted only when allowed and the URL is on the
                // origin. Every other pack source must present publicly trusted TLS.
                TlsPolicy.trust(conn, allowSelfSigned && GithubDownloads.sameOrigin(base, origin));
                if (have > 0) {
                    // Resumes after the kept bytes; for example, have = 5242880 sends
                    // "bytes=5242880-".
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                    Log.i("SPWeb", "asset pack: resuming at " + (have >> 20) + "/"
                            + (meta.zipBytes >> 20) + " MB from " + base);
                }
                int code = conn.getResponseCode();
                // The server rejected the range, so the kept bytes are dropped. This still uses up
                // one of the three attempts.
                if (code == 416) {
                    part.delete(); // the kept bytes do not fit: start over on the next attempt
                    continue;
                }
                if (code == 404 || code == 403) {
                    Log.w("SPWeb", "asset pack: HTTP " + code + " from " + base);
                    return PACK_ABSENT;
                }
                if (code != 200 && code != 206) {
                    Log.w("SPWeb", "asset pack: HTTP " + code + " from " + base
                            + " (attempt " + (attempt + 1) + ")");
                    continue;
                }
                if (code == 206) {
                    // On failure this returns PACK_BAD, which installPack answers with a fresh
                    // refetch when it was resuming.
                    if (!GithubDownloads.validRange(conn, have, meta.zipBytes)) {
                        if (watch != null) watch.close();
                        watch = null;
                        if (conn != null) conn.disconnect();
                        return PACK_BAD; // the range answered does not continue the kept bytes
                    }
                } else {
                    // A 200 in reply to a Range request means the server sent the whole file. With
                    // have reset to 0, the output is opened without append, so the kept bytes are
                    // replaced rather than spliced.
                    have = 0;           // a full body: start over rather than splice
                }
                conn.setReadTimeout(250); // short socket reads so the loop can notice cancellation
                long lastNotified = have;
                try (InputStream in = conn.getInputStream();
                        OutputStream out = GithubDownloads.output(part, have > 0)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = GithubDownloads.read(in, buf, 0, buf.length, cancel,
                            READ_TIMEOUT_MS)) != -1; ) {
                        if (cancel.get()) return PACK_CANCELLED;
                        if (n > 0) {
                            out.write(buf, 0, n);
                            have += n;
                            if (have > meta.zipBytes) return PACK_BAD; // a node serving more than promised
                            // Progress is reported at most once per MiB (1 << 20 = 1048576 bytes),
                            // plus a final call after the body ends.
                            if (progress != null && have - lastNotified >= (1 << 20)) {
                                progress.onDownload(have, meta.zipBytes);
                                lastNotified = have;
                            }
                        }
                        // Flushing before returning keeps everything received on disk, so a later
                        // install can resume from it. The CANCELLED result reports that length.
                        if (cancel != null && cancel.get()) {
                            out.flush();
                            return PACK_CANCELLED;
                        }
                    }
                    out.flush();
                }
                if (progress != null) progress.onDownload(have, meta.zipBytes);
                // A short body falls through to the next attempt, which reads the part length
                // again and resumes from there.
                if (have == meta.zipBytes) return PACK_OK;
                // short body: the next attempt resumes from what landed
                Log.w("SPWeb", "asset pack: " + have + "/" + meta.zipBytes
                        + " bytes from " + base + " (attempt " + (attempt + 1) + ")");
            } catch (GithubDownloads.LocalFailure lf) {
                if (watch != null) watch.close();
                watch = null;
                if (conn != null) conn.disconnect();
                return PACK_LOCAL;
            } catch (Exception e) {
                if (watch != null) watch.close();
                watch = null;
                // An exception while cancel is set is reported as cancellation, not as a failed
                // attempt.
                if (cancel.get()) return PACK_CANCELLED;
                // one cause line per attempt
                Log.w("SPWeb", "asset pack: download from " + base + " failed ("
                        + e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage())
                        + ", attempt " + (attempt + 1) + ")");
            } finally {
                // Earlier closes set watch to null, so it is closed only once on every exit path.
                if (watch != null) watch.close();
                if (conn != null) conn.disconnect();
            }
        }
        return PACK_FAILED;
    }

    /**
     * Cache footprint in bytes. Only settled files count: dot files and {@code .part} files
     * are skipped.
     */
    long bytes() { return measure(root, true); }

    int count() { return (int) measure(root, false); }

    private static long measure(File dir, boolean inBytes) {
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        long n = 0;
        for (File k : kids) {
            // Skips dot files such as ".pack.part" and its sidecar, and the ".part" files left by
            // fetch.
            if (k.getName().startsWith(".") || k.getName().endsWith(".part")) continue;
            if (k.isDirectory()) n += measure(k, inBytes);
            else if (k.isFile()) n += inBytes ? k.length() : 1;
        }
        return n;
    }

    /** Drop everything cached for this build. */
    void clear() {
        delete(root);
        root.mkdirs();
    }

    /** Drop cached builds beyond the {@code keep} most recently modified. */
    static void prune(Context ctx, int keep) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        File[] dirs = new File(base, "assets").listFiles();
        if (dirs == null) return;
        // Newest first by modification time. The current build is not exempt, and keep <= 0
        // deletes every build.
        Arrays.sort(dirs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = keep; i < dirs.length; i++) delete(dirs[i]);
    }

    /**
     * Drop every cached build other than {@code declared} and {@code installed} that
     * {@link ResourceFiles#complete} reports as complete.
     */
    static void pruneResources(Context ctx, String declared, String installed) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        File[] dirs = new File(base, "assets").listFiles();
        if (dirs == null) return;
        for (File d : dirs) {
            // Names are compared after safeTag. A null declared matches only the "unknown"
            // directory.
            if (d.getName().equals(safeTag(declared))) continue;
            if (installed != null && d.getName().equals(safeTag(installed))) continue;
            // Builds not reported complete are kept.
            if (ResourceFiles.complete(d)) delete(d);
        }
    }

    /**
     * Depth-first, because a directory can only be deleted once it is empty. Failures are ignored.
     */
    private static void delete(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) delete(k);
        }
        f.delete();
    }

    /**
     * The cache-relative path for a cacheable asset (no query, no fragment, no leading slash).
     * {@code null} for anything outside {@code /assets/} and {@code /media/}, or containing
     * {@code ..} or {@code //}.
     */
    static String relative(String path) {
        if (path == null) return null;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int h = path.indexOf('#');
        if (h >= 0) path = path.substring(0, h);
        // "/assets/a.png?v=2#x" gives "assets/a.png". Any ".." substring is refused, even inside a
        // name like "a..b.png".
        if (!path.startsWith("/assets/") && !path.startsWith("/media/")) return null;
        String rel = path.substring(1);
        if (rel.contains("..") || rel.contains("//")) return null;
        return rel;
    }

    /** Human-readable footprint for Settings, e.g. {@code 183.4 MB · 412 个文件}. */
    String describe() {
        long size = bytes();
        int files = count();
        // Zero settled files shows as not cached, whatever the ".part" files hold.
        if (files == 0) return "未缓存";
        // About 192.3 million bytes print as 183.4 MB, since the size is divided by 1048576.
        return String.format(Locale.ROOT, "%.1f MB · %d 个文件", size / 1048576.0, files);
    }

    /** Tag recorded in this cache by the last completed pack install. */
    String packTag() { return AssetPack.installedTag(root); }

    long packPartBytes() {
        File part = new File(root, AssetPack.PART_NAME);
        return part.isFile() ? part.length() : 0L;
    }

    interface Progress {
        void onProgress(int done, int total, long bytes, String path);
    }
}
