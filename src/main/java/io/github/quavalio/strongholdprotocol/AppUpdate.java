package io.github.quavalio.strongholdprotocol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Client self-update: APK download and hand-off to the system installer.
 *
 * Only the same package is accepted: a downloaded file is checked against this
 * app's package name, version and bundled runtime before it is used.
 */
final class AppUpdate {

    private static final String TAG = "SPWeb";
    private static final String DIR = "updates";
    static final String UPDATE_DIR = "/update/";

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * ABSENT means the source has no file, FAILED a transport or storage problem, and BAD bytes
     * that arrived but are not the published APK.
     */
    static final int DL_OK = 1;
    static final int DL_ABSENT = 2;
    static final int DL_FAILED = 3;
    /** Stopped by the user. Distinct from DL_FAILED: a cancel is not a failure. */
    static final int DL_CANCELLED = 4;
    static final int DL_BAD = 5;
    // A local (storage) failure, not a network one; no other source is tried.
    private static final int DL_LOCAL = 6;

    /** A parsed manifest.updates. */
    static final class Decision {
        boolean available;
        String versionName = "";
        int versionCode;
        String runtimeId = "";
        int protocol;
        String apkName;
        String url;
        /** Published GitHub URL (null when none); validated at parse time. */
        String githubUrl;
        long apkBytes;
        String sha1 = "";
        String notes = "";
        boolean hosted;

        static Decision none() { return new Decision(); }

        /** Human line for a log / toast. */
        String describe() {
            StringBuilder s = new StringBuilder("v").append(versionName);
            // Whole MiB, rounded down: 52_428_800 bytes shows "50 MB", and anything under 1 MiB
            // shows "0 MB".
            if (apkBytes > 0) s.append(" · ").append(apkBytes / (1024 * 1024)).append(" MB");
            if (githubUrl != null) s.append(" · GitHub");
            else if (url != null) s.append(" · 外链"); else if (hosted) s.append(" · 服务器");
            return s.toString();
        }
    }

    private AppUpdate() {}

    /**
     * Parse manifest.updates. Never throws; returns available=false for anything
     * malformed or without any source. The sha1 is normalised here and compared
     * case-insensitively again at verify time.
     */
    static Decision parse(String json) {
        Decision d = Decision.none();
        if (json == null || json.isEmpty()) return d;
        try {
            JSONObject o = new JSONObject(json);
            if (!o.optBoolean("available", false)) return d;
            String vn = o.optString("versionName", "");
            if (vn.isEmpty()) return d;
            d.available = true;
            d.versionName = vn;
            d.versionCode = o.optInt("versionCode", 0);
            d.runtimeId = o.optString("runtimeId", "");
            d.protocol = o.optInt("protocol", 0);
            d.notes = o.optString("notes", "");
            d.hosted = o.optBoolean("hosted", false);
            JSONObject apk = o.optJSONObject("apk");
            if (apk != null) {
                String name = apk.optString("name", "");
                // A bare filename only. Reject anything path-ish before it ever
                // turns into a File.
                if (!name.isEmpty() && name.endsWith(".apk")
                        && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                        && !name.contains("..")) {
                    d.apkName = name;
                    d.apkBytes = apk.optLong("bytes", 0);
                    // sha1 and size are kept only together with a valid name. A rejected name
                    // leaves sha1 empty and apkBytes 0.
                    d.sha1 = apk.optString("sha1", "").trim().toLowerCase(Locale.ROOT);
                }
            }
            String url = o.optString("url", "");
            // Only http(s) URLs are kept. Any other scheme leaves url null.
            if (url.startsWith("http://") || url.startsWith("https://")) d.url = url;
            String gh = o.optString("githubUrl", "");
            if (GithubDownloads.validGithub(gh, ".apk")) d.githubUrl = gh;
            // No file to download into — offering an "update" that cannot be
            // saved only gives the user a button that cannot work.
            if (d.apkName == null) return Decision.none();
            return d;
        } catch (Exception e) {
            return Decision.none();
        }
    }

    /**
     * versionCode is authoritative when both sides have it. The name compare is
     * only the fallback for manifests without a versionCode.
     */
    static boolean isNewer(Decision d, int installedVersionCode, String installedVersionName) {
        if (!d.available) return false;
        // A versionCode of 0 on either side (missing or non-numeric in the manifest) falls back to
        // the name compare.
        if (d.versionCode > 0 && installedVersionCode > 0) return d.versionCode > installedVersionCode;
        return compareNames(d.versionName, installedVersionName) > 0;
    }

    /** >0 when a is newer than b. Numeric dot segments, non-digits ignored. */
    static int compareNames(String a, String b) {
        // Missing segments count as 0, so "1.2" equals "1.2.0". Segments compare as numbers, so
        // "1.10" is newer than "1.9".
        String[] sa = String.valueOf(a == null ? "" : a).split("\\.");
        String[] sb = String.valueOf(b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(sa.length, sb.length); i++) {
            int ai = i < sa.length ? parseInt(sa[i]) : 0;
            int bi = i < sb.length ? parseInt(sb[i]) : 0;
            if (ai != bi) return ai > bi ? 1 : -1;
        }
        return 0;
    }

    private static int parseInt(String s) {
        // Non-digits are stripped, so "2b" reads as 2. A segment with no digits, or one too long
        // for an int, reads as 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; }
    }

    /** Where downloaded APKs live. */
    static File dir(Context ctx) {
        // Null when shared storage is unavailable. The internal files dir is used instead, and
        // prune() and completed() follow the same choice.
        File ext = ctx.getExternalFilesDir(null);
        File base = ext != null ? ext : ctx.getFilesDir();
        return new File(base, DIR);
    }

    static File fileFor(Context ctx, Decision d) {
        if (d == null || d.apkName == null) return null;
        return new File(dir(ctx), d.apkName);
    }

    /** The partial download next to the install file. */
    static File partFor(File installFile) { return new File(installFile.getPath() + ".part"); }

    /**
     * A fully-downloaded APK for this decision, or null when a fresh download
     * is needed. The completed file is revalidated against the manifest's size,
     * sha1 and client identity before being trusted.
     */
    static File completed(Context ctx, Decision d) {
        File f = fileFor(ctx, d);
        if (f == null || !f.isFile()) return null;
        // Cheapest check first: a size mismatch avoids hashing the whole file.
        if (d.apkBytes > 0 && f.length() != d.apkBytes) return null;
        // A same-name download may be an older build that has since been
        // replaced upstream.
        if (!d.sha1.isEmpty() && !d.sha1.equalsIgnoreCase(AssetPack.sha1(f))) {
            Log.w(TAG, "app update: " + f.getName() + " is not the published APK any "
                    + "more — downloading again");
            return null;
        }
        // A same-size file can still be the wrong APK; reuse must meet the
        // same check as a fresh download.
        return matchesClient(ctx, f, d) ? f : null;
    }

    private static boolean matchesClient(Context ctx, File apk, Decision d) {
        // Opening the zip first makes a non-zip file fail into the catch. It is then rejected
        // rather than handed to the package parser.
        try (ZipFile zip = new ZipFile(apk)) {
            PackageInfo info = ctx.getPackageManager()
                    .getPackageArchiveInfo(apk.getPath(), 0);
            if (info == null
                    || !ctx.getPackageName().equals(info.packageName)
                    || !d.versionName.equals(info.versionName)
                    || info.versionCode != d.versionCode) return false;
            ZipEntry e = zip.getEntry("assets/web/bundle.json");
            // The bundle manifest is small; refuse a missing or oversized entry.
            if (e == null || e.getSize() > 1024 * 1024) return false;
            byte[] raw;
            try (InputStream in = zip.getInputStream(e)) {
                raw = WebBundle.readAll(in);
            }
            JSONObject b = new JSONObject(new String(raw, "UTF-8"));
            // The bundle names the exact runtime, not merely a display version.
            return d.runtimeId.matches("[0-9a-f]{64}")
                    && d.runtimeId.equals(b.optString("runtimeId"))
                    && d.protocol == b.optInt("protocol")
                    && d.versionCode == b.optInt("versionCode")
                    && d.versionName.equals(b.optString("version"));
        } catch (Exception ex) {
            Log.w(TAG, "APK client verification failed", ex);
            return false;
        }
    }

    /**
     * Ordered candidate sources for one decision: the manifest's external URL,
     * then the core-hosted update path.
     */
    static List<String> sources(String coreBase, Decision d) {
        List<String> out = new ArrayList<>();
        if (d.url != null) out.add(d.url);  // declared external origin — use directly
        if (d.hosted && d.apkName != null && coreBase != null && !coreBase.isEmpty())
            out.add(coreBase.replaceAll("/+$", "") + UPDATE_DIR + d.apkName);
        return out;
    }

    /** Download the decision's APK into the updates dir, trying each source in
     *  order against one resumable .part. A bad partial gets one from-scratch
     *  retry on the same source. */
    static int download(String coreBase, Decision d, boolean allowSelfSigned, Context ctx,
                               Progress progress, AtomicBoolean cancel) {
        File out = fileFor(ctx, d);
        if (out == null) return DL_ABSENT;
        File parent = out.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.w(TAG, "app update: cannot create " + parent);
            return DL_FAILED;
        }
        List<String> sources = GithubDownloads.sources(d.githubUrl, d.url,
                d.hosted && d.apkName != null
                    ? coreBase.replaceAll("/+$", "")
                        + UPDATE_DIR + d.apkName : null,
                () -> DownloadSources.nodes(coreBase, allowSelfSigned, cancel),
                cancel,
                (state, source) -> {
                    if (progress != null) progress.onState(state, source);
                });
        // Resolving the sources can itself be cancelled. That is checked before an empty list is
        // read as DL_ABSENT.
        if (cancel.get()) return DL_CANCELLED;
        if (sources.isEmpty()) return DL_ABSENT;
        boolean failed = false;
        for (int i = 0; i < sources.size(); i++) {
            String src = sources.get(i);
            if (cancel.get()) return DL_CANCELLED;
            if (progress != null) progress.onState(i == 0 ? "download" : "switch", src);
            File part = partFor(out);
            try {
                // The key changes whenever the version, runtime, size or sha1 changes, e.g.
                // "1.2.0:<runtimeId>:52428800:<sha1>". It is bound together with the source.
                GithubDownloads.bindPart(part, d.versionName + ":" + d.runtimeId
                        + ":" + d.apkBytes + ":" + d.sha1, src);
            } catch (IOException e) {
                if (progress != null) progress.onState("local-error", e.getMessage());
                return DL_FAILED;
            }
            // Read before fetch() appends to the file. Only a pass that resumed on earlier bytes
            // earns the from-scratch retry, since a stale prefix may be why it went bad; a bad
            // fresh download is not retried.
            boolean hadPrevious = part.isFile() && part.length() > 0;
            // Self-signed certificates are accepted only when allowed and only from the server's
            // own origin.
            boolean trusted = allowSelfSigned && GithubDownloads.sameOrigin(src, coreBase);
            int code = fetch(src, part, d, trusted, progress, cancel);
            if (code == DL_LOCAL) return DL_FAILED;
            if (code == DL_CANCELLED) return DL_CANCELLED;
            if (code == DL_BAD && hadPrevious) {
                Log.w(TAG, "app update: refetching " + out.getName() + " from scratch ("
                        + src + ")");
                part.delete();
                code = fetch(src, part, d, trusted, progress, cancel);
                if (code == DL_CANCELLED) return DL_CANCELLED;
                if (code == DL_LOCAL) return DL_FAILED;
            }
            // Bytes that pass size and sha1 are still checked against this app's package, version
            // and runtime before promotion. A mismatch counts as DL_BAD, not as a network failure.
            if (code == DL_OK && !matchesClient(ctx, part, d)) code = DL_BAD;
            if (code == DL_OK) {
                // Same filesystem in the normal case — a rename, no second copy.
                // Fall back to a copy only where the move is refused.
                boolean moved = part.renameTo(out);
                if (!moved) {
                    try (InputStream a = new FileInputStream(part);
                         OutputStream b = new FileOutputStream(out)) {
                        // The partial is deleted only after the copy has completed.
                        copy(a, b); part.delete();
                    } catch (Exception e) {
                        Log.w(TAG, "app update: cannot move " + part.getName()
                                + " into place", e);
                        return DL_FAILED;
                    }
                }
                new File(part.getPath() + ".source").delete();
                // Confirms the file really landed, whichever path (rename or copy) was taken.
                if (!out.isFile()) return DL_FAILED;
                Log.i(TAG, "app update: " + d.versionName + " downloaded from " + src
                        + " (" + out.length() + " bytes)");
                return DL_OK;
            }
            if (code == DL_FAILED) failed = true;
            Log.w(TAG, "app update: " + src + " did not deliver " + out.getName());
            // A network failure on the last source keeps its partial for a
            // later resume.
            if (code != DL_FAILED || i + 1 < sources.size()) part.delete();
        }
        // A transport failure on any source wins. If every source was absent or bad, the result is
        // DL_BAD, even when none of them had the file.
        return failed ? DL_FAILED : DL_BAD;
    }

    /** One source, one resumable pass; verifies completed bytes before the
     *  caller can promote them. An oversized partial, or one the server
     *  answers with 416, is deleted here. */
    private static int fetch(String url, File part, Decision d, boolean allowSelfSigned,
            Progress progress, AtomicBoolean cancel) {
        long downloaded = part.isFile() ? part.length() : 0;
        // A partial already at the promised size skips the network and is only verified. This
        // applies only when the manifest gives a size.
        if (d.apkBytes > 0 && downloaded == d.apkBytes) {
            if (verify(part, d, cancel)) return DL_OK;
            return cancel.get() ? DL_CANCELLED : DL_BAD;
        }
        if (d.apkBytes > 0 && downloaded > d.apkBytes) {
            // More than the manifest promises cannot be this build. Resuming on
            // top of it can never converge.
            part.delete();
            downloaded = 0;
        }
        HttpURLConnection conn = null;
        GithubDownloads.Watch watch = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            watch = GithubDownloads.watch(conn, cancel, 0);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "StrongholdProtocolShell/0.1.13");
            TlsPolicy.trust(conn, allowSelfSigned);
            if (downloaded > 0) {
                // Open-ended range from the current length, e.g. a 1 MiB partial sends
                // "bytes=1048576-".
                conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                Log.i(TAG, "app update: resuming at " + (downloaded / (1024 * 1024))
                        + "/" + (d.apkBytes / (1024 * 1024)) + " MB from " + url);
            }
            int code = conn.getResponseCode();
            // These answers mean the source lacks the file. They give DL_ABSENT, which never sets
            // the failed flag in download().
            if (code == 404 || code == 403 || code == 410) {
                Log.w(TAG, "app update: " + url + " → HTTP " + code);
                return DL_ABSENT;
            }
            // 416: the requested range does not fit the object; drop the partial.
            if (code == 416) {
                part.delete();
                return DL_FAILED;
            }
            if (code != 200 && code != 206) {
                Log.w(TAG, "app update: HTTP " + code + " from " + url);
                return DL_FAILED;
            }
            // A 206 must start at our offset and fit the promised size before any byte is
            // appended.
            if (code == 206 && !GithubDownloads.validRange(conn, downloaded, d.apkBytes))
                return DL_BAD;
            // Short socket reads so cancellation is noticed promptly.
            conn.setReadTimeout(250);
            long total = d.apkBytes;
            // A 200 means the server ignored Range and sent the whole object. Counting restarts at
            // 0, and the sink below then opens without append, so the old partial is overwritten
            // rather than extended.
            if (code == 200) downloaded = 0;
            long lastProgress = downloaded;
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = conn.getInputStream();
                 OutputStream sink = GithubDownloads.output(part, downloaded > 0)) {
                for (;;) {
                    int n = GithubDownloads.read(in, buf, 0, buf.length, cancel,
                            READ_TIMEOUT_MS);
                    if (n == -1) {
                        sink.flush();
                        break;
                    }
                    // A cancel seen here drops the chunk just read. Bytes already written stay in
                    // the partial for a later resume.
                    if (cancel.get()) return DL_CANCELLED;
                    if (n > 0) {
                        sink.write(buf, 0, n);
                        downloaded += n;
                        // Never spend more bandwidth past the promised size just
                        // to discover the source is wrong.
                        if (total > 0 && downloaded > total) return DL_BAD;
                        // Progress is reported at most once per 256 KiB, and always once more
                        // after the loop.
                        if (progress != null && downloaded - lastProgress >= 256 * 1024) {
                            progress.onProgress(downloaded, total);
                            lastProgress = downloaded;
                        }
                    }
                    if (cancel != null && cancel.get()) {
                        sink.flush();
                        return DL_CANCELLED;
                    }
                }
            }
            if (progress != null) progress.onProgress(downloaded, total);
            // A short body is a transport failure (DL_FAILED), so on the last source the partial
            // is kept and resumed next time.
            if (total > 0 && downloaded != total) {
                Log.w(TAG, "app update: " + downloaded + "/" + total + " bytes from " + url);
                return DL_FAILED;
            }
            if (progress != null) progress.onState("verify", url);
            if (cancel.get()) return DL_CANCELLED;
            return verify(part, d, cancel) ? DL_OK : (cancel.get() ? DL_CANCELLED : DL_BAD);
        } catch (GithubDownloads.LocalFailure e) {
            if (progress != null) progress.onState("local-error", e.getMessage());
            return DL_LOCAL;
        } catch (Exception e) {
            // Any exception after a cancel is reported as a cancel, not a failure.
            if (cancel.get()) return DL_CANCELLED;
            // Name the failure class so a field log distinguishes a TLS problem
            // from a timeout.
            Log.w(TAG, "app update: download from " + url + " failed ("
                    + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()) + ")");
            return DL_FAILED;
        } finally {
            if (watch != null) watch.close();
            if (conn != null) conn.disconnect();
        }
    }

    private static boolean verify(File f, Decision d, AtomicBoolean cancel) {
        if (d.sha1.isEmpty()) return true; // size already matched above
        String got = AssetPack.sha1(f, cancel);
        if (got != null && d.sha1.equalsIgnoreCase(got)) return true;
        Log.w(TAG, "app update: sha1 mismatch (got "
                + (got == null ? "nothing" : got.substring(0, 12))
                + ", want " + d.sha1.substring(0, 12) + ")");
        return false;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (n > 0) out.write(buf, 0, n);
        }
        out.flush();
    }

    /** Result of the install step, so the caller can route the user somewhere
     *  real instead of failing silently. */
    static final class Installable {
        static final int READY = 0;
        static final int NEED_PERMISSION = 1;
        static final int NO_INSTALLER = 2;
        static final int NO_FILE = 3;

        final int state;
        final Intent intent;
        final Intent settingsIntent;

        Installable(int state, Intent intent, Intent settingsIntent) {
            this.state = state;
            this.intent = intent;
            this.settingsIntent = settingsIntent;
        }
    }

    /**
     * Build the ACTION_VIEW that hands the APK to the system installer, or a
     * reason it cannot.
     *
     * Does not call startActivity; the caller launches the returned intent.
     */
    static Installable installIntent(Context ctx, File out) {
        if (out == null || !out.isFile() || out.length() == 0) {
            return new Installable(Installable.NO_FILE, null, null);
        }
        // Until the user grants this app the right to install packages, no install intent is
        // built.
        if (!ctx.getPackageManager().canRequestPackageInstalls()) {
            // No grant yet — send the user to the one switch for this.
            Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            s.setData(Uri.parse("package:" + ctx.getPackageName()));
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The settings intent is null when nothing can handle it.
            return new Installable(Installable.NEED_PERMISSION, null,
                    s.resolveActivity(ctx.getPackageManager()) == null ? null : s);
        }
        Uri uri = ApkProvider.uriFor(out);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, APK_MIME);
        // The read grant lets the installer open the content URI. NEW_TASK allows launching from a
        // non-activity context.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (view.resolveActivity(ctx.getPackageManager()) == null) {
            return new Installable(Installable.NO_INSTALLER, null, null);
        }
        return new Installable(Installable.READY, view, null);
    }

    /**
     * Delete downloaded APKs except the named one and its .part; with a null
     * name, delete everything in the updates dir. Best-effort.
     */
    static void prune(Context ctx, String keepName) {
        File[] files = dir(ctx).listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName();
            // The .part is kept too, so an interrupted download of the kept version can still
            // resume.
            if (keepName != null && (n.equals(keepName) || n.equals(keepName + ".part")))
                continue;
            f.delete();
        }
    }

    interface Progress {
        void onProgress(long done, long total);

        /** The transport state for the currently attempted source. */
        default void onState(String state, String detail) {
        }
    }
}
