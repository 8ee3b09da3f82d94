package io.github.quavalio.strongholdprotocol;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The release asset pack: a pointer document describing a zip archive, and the unpacking of
 * that archive's assets/ entries under a target directory. */
final class AssetPack {

    /** The pack pointer document and the zip it describes sit under the fetch base. */
    static final String META_PATH = "/pack/assets.json";
    static final String ZIP_PATH = "/pack/assets.zip";
    private static final String TAG = "SPWeb";

    /** The install mark, written into the install target. */
    static final String MARK_NAME = ".pack.json";
    static final String PART_NAME = ".pack.part";

    /** Path prefix that marks an archive entry as pack content. */
    static final String ENTRY_PREFIX = "assets/";
    private static final int MAX_NAME = 512;

    private AssetPack() {}

    /** The pointer document: what one pack release contains. */
    static final class Meta {
        /** Release the pack was cut from. */
        final String tag;
        final int files;
        final long bytes;
        /** Size of the archive this document describes. */
        final long zipBytes;
        /** SHA-1 of the archive; empty when the document has none. */
        final String sha1;
        /** Where the archive is downloaded from; empty when absent or not http(s). */
        final String url;
        /** An alternative tag for the same pack; empty when none is given. */
        String legacyTag = "";
        /** GitHub download URL for the same archive, kept only when it passes validation. */
        String githubUrl = "";
        /** Release-matched manifests; null when the document has none. */
        org.json.JSONObject manifests;
        /** Release-matched inventory; null when the document has none. */
        org.json.JSONObject inventory;

        Meta(String tag, int files, long bytes, long zipBytes, String sha1, String url) {
            // Null strings become "", so callers test isEmpty() and never null.
            this.tag = tag == null ? "" : tag;
            this.files = files;
            this.bytes = bytes;
            this.zipBytes = zipBytes;
            this.sha1 = sha1 == null ? "" : sha1;
            this.url = url == null ? "" : url.trim();
        }

        /** A pointer document the App can install from: a tag and non-zero counts and sizes. */
        boolean usable() {
            // All four must hold; a document missing any of them is treated as absent.
            return !tag.isEmpty() && files > 0 && bytes > 0 && zipBytes > 0;
        }
    }

    /** Parses a pointer document body into {@link Meta}, or null for an absent or unusable one. */
    static Meta parse(String body) {
        if (body == null) return null;
        try {
            org.json.JSONObject json = new org.json.JSONObject(body);
            /* only version 1 documents are understood */
            if (json.optInt("version", 0) != 1) return null;
            org.json.JSONObject zip = json.optJSONObject("zip");
            Meta meta = new Meta(json.optString("tag", ""),
                json.optInt("files", 0), json.optLong("bytes", 0),
                zip == null ? 0 : zip.optLong("bytes", 0), zip == null ? "" : zip.optString("sha1", ""),
                /* strictly http(s) and free of whitespace/controls, or no download URL at all */
                httpUrl(json.optString("url", "")));
            meta.legacyTag = json.optString("legacyTag", "");
            String githubUrl = json.optString("githubUrl", "");
            // Kept only when GithubDownloads.validGithub accepts it for a ".zip" download.
            if (GithubDownloads.validGithub(githubUrl, ".zip")) meta.githubUrl = githubUrl;
            meta.manifests = json.optJSONObject("manifests");
            meta.inventory = json.optJSONObject("inventory");
            // Any parse error, a missing field or a zero count yields null rather than a partial
            // Meta.
            return meta.usable() ? meta : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The trimmed URL when it is http(s) without whitespace or control characters, else "". */
    private static String httpUrl(String candidate) {
        String url = candidate == null ? "" : candidate.trim();
        if (!(url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8))) return "";
        // Rejects any character at or below U+0020: space, tab, newline and the other controls.
        for (int i = 0; i < url.length(); i++) if (url.charAt(i) <= ' ') return "";
        return url;
    }

    /** Fetches and parses the pack pointer document under {@code base}, or null when there is
     * none or it is unusable. */
    static Meta fetch(String base, boolean allowSelfSigned, int timeoutMs) {
        if (base == null || base.isEmpty()) return null;
        return parse(AssetManifest.get(base + META_PATH, allowSelfSigned, timeoutMs));
    }

    /** The release an existing installation belongs to, or null when there is none. */
    static String installedTag(File target) {
        try (InputStream in = new FileInputStream(new File(target, MARK_NAME))) {
            // A mark without a "tag" field yields null, the same as no installation.
            return new org.json.JSONObject(new String(WebBundle.readAll(in), "UTF-8")).optString("tag", null);
        } catch (Exception e) {
            /* not installed, an unreadable mark, or a read error */
            return null;
        }
    }

    /** Records which release an installation belongs to. */
    static void markInstalled(File target, Meta meta) {
        try {
            /* written to a .part file and renamed into place; a direct write if the rename fails */
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("version", 1);
            json.put("tag", meta.tag);
            json.put("files", meta.files);
            json.put("bytes", meta.bytes);
            json.put("at", System.currentTimeMillis());
            // This staging name is ".pack.json.part", which is distinct from PART_NAME.
            File mark = new File(target, MARK_NAME), part = new File(mark.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            // If the fallback write is interrupted, the mark can be left partly written.
            // installedTag then fails to parse it and reports no installation.
            if (!part.renameTo(mark)) {
                try (OutputStream out = new FileOutputStream(mark)) { out.write(json.toString().getBytes("UTF-8")); }
                part.delete();
            }
        } catch (Exception e) {
            // Failure is only logged: without a mark, installedTag returns null.
            Log.w(TAG, "asset pack: cannot record the install (the next preload downloads it again)", e);
        }
    }

    static String sha1(File file) { return sha1(file, null); }

    /** SHA-1 of {@code file} as lowercase hex, or null when unreadable. A set {@code cancel}
     * flag aborts with null. */
    static String sha1(File file, AtomicBoolean cancel) {
        // try-with-resources: the read fd closes even when read() fails mid-digest
        try (InputStream in = new FileInputStream(file)) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) {
                // Cancel is checked once per 64 KiB buffer.
                if (cancel != null && cancel.get()) return null;
                if (read > 0) md.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder(40);
            // Two hex digits per byte: 20 digest bytes give 40 characters, matching the builder's
            // capacity.
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            Log.w(TAG, "asset pack: sha1 of " + file + " failed: " + describe(e));
            return null;
        }
    }

    /** Callback for unpack progress. */
    interface Progress {
        void onFile(int done, int total, String relativePath);
    }

    /** Outcome of an unpack pass. {@code skipped} counts entries that are not pack content or
     *  would land outside the target. {@code localFailure} marks a failure of this device
     *  rather than of the archive. {@code complete} is set once every entry was processed. */
    static final class Unpacked {
        int files, skipped;
        long bytes;
        boolean complete;
        boolean localFailure;
        String error;
    }

    /** Unpacks {@code zip} under {@code target}. Files already present at their zip size are
     * left untouched. A set {@code cancel} flag ends the pass with {@code cancelled}. */
    static Unpacked unpack(File zip, File target, Progress progress, AtomicBoolean cancel) {
        Unpacked result = new Unpacked();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            // total counts every archive entry, directories and skipped ones included, so done can
            // finish below total: 10 entries with 2 directories reach at most 8 of 10.
            int total = zipFile.size(), done = 0;
            java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                // Cancel is checked before each entry and again after each 64 KiB buffer.
                if (cancel != null && cancel.get()) { result.error = "cancelled"; return result; }
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String rel = entryPath(entry.getName());
                if (rel == null) { result.skipped++; Log.w(TAG, "asset pack: skipping entry " + entry.getName()); continue; }
                File out = new File(target, rel);
                /* an entry must never resolve outside the target */
                if (!inside(target, out)) { result.skipped++; continue; }
                long expect = entry.getSize();
                // Size alone decides whether a file is kept; its content is not re-checked. An
                // unknown size (-1) always rewrites.
                if (out.isFile() && expect >= 0 && out.length() == expect) {
                    /* already here -- resume without rewrite */
                    result.files++; result.bytes += expect;
                    if (progress != null) progress.onFile(++done, total, rel);
                    continue;
                }
                File parent = out.getParentFile();
                /* a parent directory that cannot be created is a local failure */
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    result.localFailure = true;
                    result.error = "无法创建目录 " + parent;
                    return result;
                }
                // Bytes go to a ".part" sibling first, so a file under its final name was written
                // in full. That is what lets the size check above trust it on a later pass.
                File part = new File(out.getPath() + ".part");
                try {
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream opened = GithubDownloads.output(part, false)) {
                        /* the entry's CRC is checked while it is written */
                        CRC32 crc = new CRC32();
                        byte[] buffer = new byte[65536];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            if (cancel != null && cancel.get()) { result.error = "cancelled"; return result; }
                            crc.update(buffer, 0, read);
                            opened.write(buffer, 0, read);
                        }
                        // The value computed from the written bytes must match the CRC the archive
                        // records for the entry.
                        if (entry.getCrc() != crc.getValue())
                            throw new IOException("ZIP CRC 校验失败");
                    }
                } catch (Exception e) {
                    /* a failed entry must not leave its .part file behind */
                    result.localFailure = e instanceof GithubDownloads.LocalFailure;
                    part.delete();
                    result.error = rel + "：" + describe(e);
                    return result;
                }
                // When the rename fails, the staged file is copied over the final name and then
                // removed.
                if (!part.renameTo(out)) {
                    /* the rename failed: copy the staged file into place instead */
                    try (InputStream in = new FileInputStream(part);
                         OutputStream opened = GithubDownloads.output(out, false)) {
                        copy(in, opened);
                    }
                    part.delete();
                }
                if (!out.isFile()) { result.localFailure = true; result.error = "写入失败 " + rel; return result; }
                result.files++; result.bytes += out.length();
                if (progress != null) progress.onFile(++done, total, rel);
            }
            /* every entry the archive declared was processed without a cancel */
            result.complete = true;
            return result;
        } catch (Exception e) {
            /* the archive could not be opened or read, or an entry could not be put in place */
            result.localFailure = e instanceof GithubDownloads.LocalFailure;
            result.error = describe(e);
            return result;
        } finally {
            // A failure to close does not change the result.
            if (zipFile != null) try { zipFile.close(); } catch (IOException ignored) {}
        }
    }

    /** The safe target-relative form of a pack entry, or null for anything outside the namespace
     * -- slash-normalized first. The canonical-path guard in unpack still stands behind this. */
    static String entryPath(String name) {
        // Names are limited to MAX_NAME (512) characters.
        if (name == null || name.isEmpty() || name.length() > MAX_NAME) return null;
        // Backslashes count as separators, so "assets\img.png" is accepted as "assets/img.png".
        String normalized = name.replace('\\', '/');
        if (!normalized.startsWith(ENTRY_PREFIX)) return null;
        // The ".." test rejects any name containing two dots, such as "assets/a..b", not only
        // parent segments. "//" rules out empty path segments.
        if (normalized.startsWith("/") || normalized.contains("..") || normalized.contains("//")) return null;
        /* every control character is rejected */
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c < 0x20 || c == 0x7f) return null;
        }
        // The "assets/" prefix is kept, so files land under target/assets/.
        return normalized;
    }

    private static boolean inside(File target, File out) {
        try {
            String root = target.getCanonicalPath();
            // Appending the separator keeps a sibling such as "/data/pack2" from matching root
            // "/data/pack", and excludes the target itself. Canonical paths resolve ".." and
            // symbolic links before the comparison.
            return out.getCanonicalPath().startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        for (int read; (read = in.read(buffer)) != -1; ) if (read > 0) out.write(buffer, 0, read);
        out.flush();
    }

    private static String describe(Exception e) {
        String message = e.getMessage();
        // Formats as "IOException: message", or just the class name when there is no message.
        return e.getClass().getSimpleName() + ((message == null || message.isEmpty()) ? "" : ": " + message);
    }
}
