package io.github.quavalio.strongholdprotocol;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * App and asset updates for the dashboard behind one surface: probes the server, downloads
 * and installs the app update, installs asset packs (or walks the published manifests), and
 * reports progress to the page through {@link Sink}.
 */
final class UpdateCenter {

    /**
     * The only way events reach the page. emit always calls it from a post to the main looper.
     */
    interface Sink {
        /** Evaluates a script in the dashboard WebView; called on the main thread. */
        void eval(String js);
    }

    private static final String TAG = "SPWeb";

    /** Name of the page-side handler for shell events ({@code window.__spShellEvent}). */
    static final String EVENT_FN = "__spShellEvent";

    /**
     * 600 MiB (600 × 1,048,576 bytes). The file walk needs this much usable space unless it is a
     * manual recovery.
     */
    private static final long FREE_FOR_FILES_BYTES    = 600L << 20;
    /**
     * 64 MiB of headroom added on top of the zip and unpacked sizes before a pack install.
     */
    private static final long PACK_FREE_HEADROOM_BYTES = 64L << 20;

    private final Activity activity;
    private final Sink sink;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Probed server data.
    private volatile String serverAssetTag;
    private volatile String serverRuntime;
    private volatile String serverBuild;
    private volatile String serverApp;
    private volatile boolean unknown;
    private volatile boolean probing;

    // The shell's update decision (never taken from the page).
    private volatile AppUpdate.Decision decision = AppUpdate.Decision.none();
    private volatile boolean downloading;
    private volatile boolean installingAssets;

    /** Set while a match is running; blocks downloads, installs and clearing. */
    volatile boolean matchActive;

    private volatile boolean waitingForPermission;
    private volatile boolean allowSelfSigned;
    private volatile String origin = "";

    /**
     * Reset to false at each start, so a cancel from an earlier run doesn't abort the next one.
     */
    private final AtomicBoolean appCancel = new AtomicBoolean(false);
    private final AtomicBoolean assetCancel = new AtomicBoolean(false);

    UpdateCenter(Activity activity, Sink sink) {
        this.activity = activity;
        this.sink = sink;
    }

    // ---- server state ----------------------------------------------------------

    /** Stores freshly probed server data and the app update offered with it. */
    void setServer(String finalUrl, String build, String app, String updateJson,
                   String assetTag, String runtime, boolean allowSelfSigned) {
        // A null URL becomes "". With that, refreshServer does nothing, startAssetInstall reports
        // "unavailable" and clearAssets returns "nothing".
        origin = finalUrl == null ? "" : finalUrl;
        this.allowSelfSigned = allowSelfSigned;
        // A probe without a build keeps the previous build. An empty app, by contrast, clears
        // serverApp.
        if (build != null && !build.isEmpty()) serverBuild = build;
        serverApp = (app == null || app.isEmpty()) ? null : app;
        serverAssetTag = assetTag;
        serverRuntime = runtime;
        // Cleared only by a successful probe. While true, downloads and installs are refused.
        unknown = false;
        AppUpdate.Decision next = AppUpdate.parse(updateJson);
        if (next.available && (runtime == null || !runtime.equals(next.runtimeId))) {
            // An offer built for another runtime than the server's is ignored.
            next = AppUpdate.Decision.none();
        }
        // A changed offer prunes retained downloads.
        if (!downloading && !installingAssets && next.available
                && !next.versionName.equals(decision.versionName)) {
            AppUpdate.prune(activity, next.apkName);
        }
        // While a download or asset install runs, the new offer is parsed but not adopted. This
        // keeps decision equal to the snapshot the download thread is writing.
        if (!downloading && !installingAssets) decision = next;
        if (next.available) {
            Log.i(TAG, "app update offered: " + next.describe()
                    + " (installed " + BuildConfig.VERSION_NAME + ")");
        }
    }

    /** Probes the stored origin off the main thread; concurrent requests are dropped. */
    synchronized void refreshServer(Runnable after) {
        // Read and set under the monitor but cleared on the main thread, so at most one probe
        // thread runs at a time.
        if (probing) return;
        final String targetOrigin = origin;
        if (targetOrigin == null || targetOrigin.isEmpty()) return;
        probing = true;
        final boolean trusted = allowSelfSigned;
        // The version offered before the probe, to tell the page when the offer changes.
        final String priorOffer = decision.available ? decision.versionName : "";
        new Thread(() -> {
            HealthProbe.Result r = HealthProbe.probe(targetOrigin, trusted);
            ui.post(() -> {
                probing = false;
                if (r.ok) setServer(r.finalUrl, r.build, r.app, r.updateJson, r.assetTag,
                        r.runtimeId, trusted);
                if (r.ok) emit(kindServer());
                // A failed probe keeps the old server fields but marks them unknown. That blocks
                // downloads and installs until a later probe succeeds.
                if (!r.ok) { unknown = true; emit(kindServer()); }
                // The "newer" event is posted after this callback, so the page sees it after
                // whatever `after` does.
                if (after != null) after.run();
                // setServer doesn't emit, so tell the page the offer was replaced.
                if (!priorOffer.isEmpty() && decision.available
                        && !priorOffer.equals(decision.versionName)) {
                    emit("app", "newer", 0, 0);
                }
            });
        }, "sp-update-probe").start();
    }

    private JSONObject kindServer() {
        JSONObject o = new JSONObject();
        try {
            o.put("kind", "server");
            // org.json's put with a null value removes the key, so runtimeId is absent rather than
            // "" when unprobed.
            o.put("runtimeId", serverRuntime);
            o.put("build", serverBuild == null ? "" : serverBuild);
            o.put("app", serverApp == null ? "" : serverApp);
            o.put("tag", serverAssetTag != null ? serverAssetTag : "");
        } catch (Exception ignored) {}
        return o;
    }

    // ---- app update: status, download, install ------------------------------

    JSONObject appStatus() {
        // Snapshot once — an async probe can replace the field mid-build. "available" is
        // app newness or a runtime mismatch.
        AppUpdate.Decision d = decision;
        JSONObject o = new JSONObject();
        try {
            // With an offer, newness comes from AppUpdate.isNewer. Without one, the probed app
            // name is compared with the installed version name.
            boolean appNewer = (d.available && AppUpdate.isNewer(d, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME))
                    || (!d.available && serverApp != null
                        && AppUpdate.compareNames(serverApp, BuildConfig.VERSION_NAME) > 0);
            File held = AppUpdate.completed(activity, d);
            String bakedRuntime = WebBundle.open(activity).runtimeId();
            boolean runtimeMismatch = serverRuntime != null && !serverRuntime.equals(bakedRuntime);
            o.put("required", runtimeMismatch);      // true exactly when the probed runtimeId ≠ the baked one
            o.put("runtimeId", serverRuntime);
            o.put("unknown", unknown || serverRuntime == null);
            o.put("available", appNewer || runtimeMismatch);
            o.put("version", d.available ? d.versionName : (serverApp == null ? "" : serverApp));
            o.put("shell", BuildConfig.VERSION_NAME);
            o.put("notes", d.notes);
            JSONObject apk = new JSONObject();
            apk.put("bytes", d.apkBytes);
            apk.put("sha1", d.sha1);
            apk.put("name", d.apkName == null ? "" : d.apkName);
            o.put("apk", apk);
            // Downloadable: a GitHub URL, a URL, or a hosted APK with a name.
            o.put("downloadable", d.githubUrl != null || (d.url != null) || (d.hosted && d.apkName != null));
            o.put("downloaded", held != null);
            o.put("downloading", downloading);
            o.put("url", d.url != null ? d.url : "");
        } catch (Exception e) {
            Log.w(TAG, "checkUpdate failed", e);
        }
        return o;
    }

    void startAppDownload() {
        if (downloading || matchActive || unknown) return;
        final AppUpdate.Decision d = decision;
        if (!d.available || (d.githubUrl == null && (d.url == null) && !(d.hosted && d.apkName != null))) {
            emit("app", "unavailable", 0, 0);
            return;
        }
        // A retained complete APK for this decision is reported as finished without downloading
        // again.
        if (AppUpdate.completed(activity, d) != null) {
            emit("app", "done", d.apkBytes, d.apkBytes);
            return;
        }
        // Set before the thread starts so a second call returns at the guard above.
        downloading = true;
        appCancel.set(false);
        final String originSnap = origin;
        final boolean trusted = allowSelfSigned;
        new Thread(() -> {
            int result = AppUpdate.download(originSnap, d, trusted, activity, new AppUpdate.Progress() {
                @Override
                public void onProgress(long done, long total) {
                    emit("app", "downloading", done, total);
                }
                @Override
                public void onState(String state, String source) {
                    // Forward the download state and its source to the page.
                    emit(event("app", "state", state, "source", source));
                }
            }, appCancel);
            // Cleared before the result is emitted, so an appStatus request triggered by the event
            // no longer shows downloading.
            downloading = false;
            // Every other result, DL_FAILED included, is reported as "error".
            switch (result) {
                case AppUpdate.DL_OK:        emit("app", "done", d.apkBytes, d.apkBytes); break;
                case AppUpdate.DL_ABSENT:    emit("app", "missing", 0, 0); break;
                case AppUpdate.DL_CANCELLED: emit("app", "cancelled", 0, 0); break;
                case AppUpdate.DL_BAD:       emit("app", "corrupt", 0, 0); break;
                default: emit("app", "error", 0, 0); break;
            }
        }, "sp-app-update").start();
    }

    void cancelAppDownload() {
        appCancel.set(true);
    }

    /** Starts the system installer for the downloaded APK, or says why it can't. */
    String installApp() {
        if (matchActive) return "blocked";
        // The APK may only be installed while the probed runtime matches the one the decision was
        // built for.
        if (unknown || serverRuntime == null || !serverRuntime.equals(decision.runtimeId)) {
            // The decision may have gone stale under a retained APK after a runtime change.
            return "missing";
        }
        File apk = AppUpdate.completed(activity, decision);
        if (apk == null) return "missing";
        AppUpdate.Installable plan = AppUpdate.installIntent(activity, apk);
        // The flag lets onResume finish the install after the user returns from settings.
        if (plan.state == AppUpdate.Installable.NEED_PERMISSION) {
            waitingForPermission = true;
            if (plan.settingsIntent != null) {
                try { activity.startActivity(plan.settingsIntent); }
                catch (Exception e) { Log.w(TAG, "cannot open the install-permission settings", e); }
            }
            return "permission";
        }
        if (plan.state == AppUpdate.Installable.NO_INSTALLER) return "noinstaller";
        if (plan.state == AppUpdate.Installable.NO_FILE) return "missing";
        try {
            activity.startActivity(plan.intent);
            return "installing";
        } catch (Exception e) {
            Log.w(TAG, "cannot start the package installer", e);
            return "noinstaller";
        }
    }

    /** Coming back from the "Install unknown apps" settings screen: if the user just
     *  granted it, start the install they asked for. */
    void onResume() {
        if (!waitingForPermission) return;
        // Returns before clearing the flag, so a later resume tries again once these conditions
        // pass.
        if (matchActive || unknown || serverRuntime == null
                || !serverRuntime.equals(decision.runtimeId)) return; // retained bytes may be stale
        // Cleared before the permission check. If the user came back without granting, they must
        // tap install again.
        waitingForPermission = false;
        File apk = AppUpdate.completed(activity, decision);
        if (apk == null) return;
        AppUpdate.Installable plan = AppUpdate.installIntent(activity, apk);
        if (plan.state != AppUpdate.Installable.READY) return; // still not granted
        Log.i(TAG, "app update: install permission granted — starting the installer");
        try { activity.startActivity(plan.intent); }
        catch (Exception e) { Log.w(TAG, "cannot start the package installer after the permission", e); }
    }

    // ---- assets ----------------------------------------------------------------

    JSONObject assetStatus(String pageBundleTag, boolean installedBundled) {
        JSONObject o = new JSONObject();
        try {
            String tag = serverAssetTag;
            boolean hasBundled = pageBundleTag != null && !pageBundleTag.isEmpty();
            boolean hasOrigin = origin != null && !origin.isEmpty();
            String installedTag = null;
            int cached = 0;
            long bytes = 0;
            // The cache is inspected only when both a page tag and an origin exist. Otherwise
            // nothing counts as installed from it.
            if (hasBundled && hasOrigin) {
                AssetCache cache = new AssetCache(activity, origin, pageBundleTag, allowSelfSigned);
                // Only a complete install counts as installed.
                if (ResourceFiles.complete(cache.root())) installedTag = cache.packTag();
                cached = cache.count();
                bytes = cache.bytes();
            }
            WebBundle fallback = WebBundle.open(activity);
            // Bundled assets carrying the page's tag override whatever the cache reported.
            if (installedBundled && fallback.assetTag().equals(pageBundleTag)) {
                // The bundled assets count as installed when they carry the page's tag.
                installedTag = fallback.assetTag();
            }
            boolean hasServerTag = tag != null && !tag.isEmpty();
            o.put("bundled", installedBundled);
            // An update is offered only when the server's tag differs from the installed one. A
            // missing server tag never offers one.
            o.put("available", hasBundled && hasOrigin && hasServerTag && !tag.equals(installedTag));
            o.put("tag", tag == null ? "" : tag);
            o.put("installed", installedTag == null ? "" : installedTag);
            o.put("cached", cached > 0);
            o.put("files", cached);
            o.put("bytes", bytes);
            o.put("build", pageBundleTag == null ? "" : pageBundleTag);
            o.put("serverBuild", serverBuild == null ? "" : serverBuild);
            o.put("installing", installingAssets);
        } catch (Exception e) {
            Log.w(TAG, "checkAssets failed", e);
        }
        return o;
    }

    void startAssetInstall(String pageBundleTag) {
        startAssetInstall(pageBundleTag, false);
    }

    void startAssetInstall(String pageBundleTag, boolean manualRecovery) {
        if (installingAssets || matchActive) return;
        // Prefer the server's asset tag; fall back to the page's.
        final String tag;
        // The server's tag wins here. clearAssets prefers the page's tag instead.
        if (serverAssetTag != null && !serverAssetTag.isEmpty()) tag = serverAssetTag;
        else tag = pageBundleTag == null ? "" : pageBundleTag;
        final String originSnap = origin;
        if (originSnap == null || originSnap.isEmpty()) {
            emit("assets", "unavailable", 0, 0);
            return;
        }
        installingAssets = true;
        assetCancel.set(false);
        final boolean trusted = allowSelfSigned;
        emit("assets", "check", 0, 0);
        new Thread(() -> {
            try {
                AssetCache cache = new AssetCache(activity, originSnap, tag, trusted);
                AssetPack.Meta pack = cache.packMeta();
                // The pack is already installed and complete. The finally block below clears
                // installingAssets again, which is harmless.
                if (pack != null && pack.tag.equals(cache.packTag())
                        && ResourceFiles.complete(cache.root())) {
                    installingAssets = false;
                    emit("assets", "current", 0, 0);
                    return;
                }
                // A pack published for another tag than the one chosen is ignored, and the file
                // walk is used instead.
                if (pack != null && !pack.tag.equals(tag)) pack = null;
                if (pack == null) {
                    // No pack offered: fetch the published files one by one.
                    fileWalk(cache, originSnap, trusted, manualRecovery);
                    return;
                }
                // Storage gate: room for the zip, the unpacked tree and some headroom.
                // A manual recovery proceeds regardless.
                long free = cache.root().getUsableSpace();
                // Example: a 200 MiB zip and 500 MiB unpacked need 200 + 500 + 64 = 764 MiB free.
                long needed = pack.zipBytes + pack.bytes + PACK_FREE_HEADROOM_BYTES;
                // A reading of 0 free bytes is treated as unknown and does not block.
                if (!manualRecovery && free > 0 && free < needed) {
                    installingAssets = false;
                    emit(event("assets", "state", "nospace",
                            "freeMb", free / (1L << 20),
                            "zipMb", pack.zipBytes / (1L << 20),
                            "unpackMb", pack.bytes / (1L << 20)));
                    return;
                }
                AssetCache.PackResult result = cache.installPack(pack, new AssetCache.PackProgress() {
                    @Override
                    public void onState(String state, String source) {
                        emit(event("assets", "state", state, "source", source));
                    }
                    @Override
                    public void onDownload(long done, long total) {
                        emit("assets", "download", done, total);
                    }
                    @Override
                    public void onExtract(int index, int total, String name) {
                        emit("assets", "unpack", index, total);
                    }
                }, assetCancel);
                // INSTALLED and CURRENT both record the manifests and inventory. If that fails, the
                // pack marker is deleted so the cache isn't left marked with a pack but no manifests.
                if (result.state == AssetCache.PackResult.INSTALLED
                        || result.state == AssetCache.PackResult.CURRENT) {
                    // Save the pack's manifests and inventory; without them the marker goes.
                    try {
                        ResourceFiles.save(cache.root(), pack.manifests, pack.inventory);
                    } catch (Exception e) {
                        new File(cache.root(), AssetPack.MARK_NAME).delete();
                        installingAssets = false;
                        emit("assets", "error", 0, 0);
                        // The finally block still clears installingAssets after this early return.
                        return;
                    }
                }
                switch (result.state) {
                    case AssetCache.PackResult.INSTALLED:
                        emit("assets", "done", result.files, pack.files);
                        break;
                    case AssetCache.PackResult.CURRENT:
                        emit("assets", "current", 0, 0);
                        break;
                    case AssetCache.PackResult.CANCELLED:
                        emit("assets", "cancelled", 0, 0);
                        break;
                    default:
                        // Any other pack result falls back to the published-file path.
                        Log.w(TAG, "asset pack unavailable (" + result.state
                                + "), walking the manifests instead");
                        // Runs on this same thread, so installingAssets stays true until the walk
                        // ends.
                        fileWalk(cache, originSnap, trusted, manualRecovery);
                        break;
                }
            } catch (Exception e) {
                Log.w(TAG, "Resource install failed", e);
                emit("assets", "error", 0, 0);
            } finally {
                installingAssets = false;
            }
        }, "sp-asset-update").start();
    }

    /** Fetches every asset named by the published manifests, then saves the manifests,
     *  the inventory and the marker. */
    private void fileWalk(AssetCache cache, String originSnap, boolean trusted,
                          boolean manualRecovery) {
        emit("assets", "check", 0, 0);
        List<String> paths = AssetManifest.fetchAll(originSnap, trusted);
        if (paths.isEmpty()) {
            emit("assets", "error", 0, 0);
            return;
        }
        long free = cache.root().getUsableSpace();
        // As with packs, a free-space reading of 0 does not block, and a manual recovery skips the
        // check.
        if (!manualRecovery && free > 0 && free < FREE_FOR_FILES_BYTES) {
            emit(event("assets", "state", "nospace-files",
                    "freeMb", free / (1L << 20), "files", paths.size()));
            return;
        }
        int cached = cache.preload(paths, (done, total, bytes, name)
                -> emit("assets", "walk", done, total), assetCancel);
        // Checked before the count, so a cancelled walk is reported as cancelled rather than as an
        // error.
        if (assetCancel.get()) { emit("assets", "cancelled", 0, 0); return; }
        if (cached != paths.size()) {
            // Some file failed to fetch — never report a partial install as done.
            emit("assets", "error", 0, 0);
            return;
        }
        try {
            JSONObject manifests = new JSONObject();
            JSONObject inventory = new JSONObject();
            // Both manifests are required. If either is missing, the walk ends in "error" and no
            // marker is written.
            for (String manifestPath : AssetManifest.MANIFESTS) {
                String raw = AssetManifest.get(originSnap + manifestPath, trusted);
                if (raw == null) throw new Exception("Missing manifest");
                manifests.put(manifestPath, new JSONObject(raw));
            }
            for (String path : paths) {
                File asset = cache.find(path);
                if (asset == null) throw new Exception("Missing asset");
                // Keys drop the leading slash and hold the size on disk, e.g. "/img/a.png" of 2048
                // bytes becomes "img/a.png": 2048.
                inventory.put(path.substring(1), asset.length());
            }
            // The server must still serve the tag that was walked.
            HealthProbe.Result again = HealthProbe.probe(originSnap, trusted);
            // If the server moved to another tag during the walk, the files may be mixed, so
            // nothing is saved.
            if (!again.ok || !cache.build().equals(again.assetTag)) {
                throw new Exception("Resources changed");
            }
            ResourceFiles.save(cache.root(), manifests, inventory);
            // Written last, after the manifests and inventory, so the marker only exists once
            // everything before it succeeded.
            File marker = new File(cache.root(), AssetPack.MARK_NAME);
            JSONObject packMeta = new JSONObject();
            packMeta.put("tag", cache.build());
            packMeta.put("files", cached);
            ResourceFiles.write(marker, packMeta);
            emit("assets", "done", cached, paths.size());
        } catch (Exception e) {
            emit("assets", "error", 0, 0);
        }
    }

    void cancelAssetInstall() {
        assetCancel.set(true);
    }

    String clearAssets(String pageBundleTag) {
        try {
            // No clearing during a match.
            if (matchActive) return "failed";
            if (origin == null || origin.isEmpty()) return "nothing";
            // The page's tag wins here. It falls back to the server's tag, then to "".
            String tag = (pageBundleTag == null || pageBundleTag.isEmpty())
                    ? (serverAssetTag == null ? "" : serverAssetTag)
                    : pageBundleTag;
            new AssetCache(activity, origin, tag, allowSelfSigned).clear();
            return "ok";
        } catch (Exception e) {
            Log.w(TAG, "clearAssets failed", e);
            return "failed";
        }
    }

    // ---- events to the page ------------------------------------------------------

    private void emit(String kind, String state, long done, long total) {
        JSONObject o = new JSONObject();
        try {
            o.put("kind", kind);
            o.put("state", state);
            o.put("done", done);
            o.put("total", total);
        } catch (Exception ignored) { return; }
        emit(o);
    }

    /**
     * Arguments are key/value pairs. A trailing key without a value is dropped, e.g.
     * event("assets", "state", "nospace", "freeMb", 12) gives
     * {"kind":"assets","state":"nospace","freeMb":12}.
     */
    private static JSONObject event(String kind, Object... kv) {
        JSONObject o = new JSONObject();
        try { o.put("kind", kind); } catch (Exception ignored) {}
        for (int i = 0; i + 1 < kv.length; i += 2) {
            try { o.put(String.valueOf(kv[i]), kv[i + 1]); } catch (Exception ignored) {}
        }
        return o;
    }

    private void emit(JSONObject event) {
        // Serialized on the calling thread, so a worker's values are captured before the post.
        final String json = event.toString();
        ui.post(() -> {
            Sink s = sink;
            if (s == null) return;
            // The call is a no-op until the page defines the handler.
            s.eval("(window." + EVENT_FN + "||function(){})(" + JSONObject.quote(json) + ")");
        });
    }
}
