package io.github.quavalio.strongholdprotocol;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JavaScript bridge for the connect console (connect.html).
 *
 * state/probe/setSetting/enterGame/quit/focusAddress come in; events go back
 * through a small {@link Sink}, normally an evaluateJavascript into the WebView.
 *
 * The blocking network probe runs on a worker thread and posts its result back
 * to the main looper.
 */
final class ConnectBridge {

    private static final String TAG = "SPWeb";

    /** Native->page event function name. */
    static final String EVENT_FN = "__spConnectEvent";

    /** Side effects into the WebView. */
    interface Sink {
        /** Evaluate a page-level JavaScript expression. */
        void eval(String js);
    }

    /** Side effects that leave the console: start the game, or exit the app. */
    interface Host {
        /** Persist {@code url}/{@code build} as last-connected + recent, then hand off to the game. */
        void enterGame(String url, String build);

        /** Exit the app. */
        void quitApp();
    }

    private final Activity activity;
    private final Host host;
    private final Sink sink;
    private final ServerStore store;
    private final WebBundle bundle;
    private final ExecutorService ioExecutor;
    /**
     * Every event and every host call is posted here, so they reach the main thread in the order
     * they were posted.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // The build id the last successful probe reported, consumed by enterGame.
    // Set on the main thread only.
    private volatile String probedBuild;

    /**
     * The result of the last successful probe, read by {@link ConnectActivity}
     * so the handoff to the game can carry it.
     */
    static final class Answer {
        final String url;
        final String app;
        final String update;
        final String assetTag;
        final String runtimeId;

        Answer(String url, String app, String update,
               String assetTag, String runtimeId) {
            // Empty strings stand in for null so the game extras are never null. runtimeId is kept
            // as it is.
            this.url = url == null ? "" : url;
            this.app = app == null ? "" : app;
            this.update = update == null ? "" : update;
            this.assetTag = assetTag == null ? "" : assetTag;
            this.runtimeId = runtimeId;
        }
    }

    /**
     * Written on the main thread and read on the main thread by ConnectActivity.enterGame. Only a
     * successful probe replaces it.
     */
    volatile Answer lastAnswer;

    ConnectBridge(Activity activity, Host host, Sink sink, ServerStore store,
                  WebBundle bundle, ExecutorService ioExecutor) {
        this.activity = activity;
        this.host = host;
        this.sink = sink;
        this.store = store;
        this.bundle = bundle;
        this.ioExecutor = ioExecutor;
    }

    // ---- methods called from JavaScript ----

    @JavascriptInterface
    public String state() {
        // An object is always returned. If a step throws, the keys put so far are still returned.
        JSONObject o = new JSONObject();
        try {
            o.put("platform", "android");
            // This shell version is repeated in diagnostics(); keep the two in step.
            o.put("shell", "0.1.13");
            // null when this APK carries no bundled client.
            o.put("bundle", bundle.present() ? bundle.version() : JSONObject.NULL);
            o.put("bundleBuild", bundle.present() ? bundle.build() : JSONObject.NULL);
            o.put("bundleFiles", bundle.files());
            o.put("bundleBytes", bundle.bytes());
            o.put("bundledAssets", bundle.hasAssets());
            o.put("bundledAssetFiles", bundle.assetFiles());
            o.put("bundledAssetBytes", bundle.assetBytes());
            o.put("autoConnect", store.autoConnect());
            o.put("last", store.last() == null ? "" : store.last());
            o.put("lastBuild", store.lastBuild() == null ? "" : store.lastBuild());
            JSONArray recents = new JSONArray();
            for (String r : store.recents()) recents.put(r);
            o.put("recents", recents);
            o.put("diagnostics", diagnostics());
        } catch (Exception e) {
            Log.w(TAG, "connect state failed", e);
        }
        return o.toString();
    }

    /** Probe a server: reachability, game-ness, and its build. Result delivered as a "probe" event. */
    @JavascriptInterface
    public void probe(String url) {
        String norm = ServerUrl.normalize(url);
        if (norm == null) {
            emit(error("probe", "bad_address"));
            return;
        }
        // The exemption is read before the probe is handed to the worker.
        boolean allowSelfSigned = store.allowSelfSigned(ServerUrl.origin(norm));
        // Both this event and the result go through emit onto the same looper, so "probing" always
        // comes before its result.
        emit(put(put(kind("probe"), "state", "probing"), "url", norm));

        ioExecutor.execute(() -> {
            HealthProbe.Result r = HealthProbe.probe(norm, allowSelfSigned);
            ui.post(() -> {
                JSONObject o = kind("probe");
                try {
                    // Keep the url so a stale result can be matched to the request.
                    o.put("url", norm);
                    o.put("ok", r.ok);
                    o.put("notGame", r.notGame);
                    o.put("unreachable", r.unreachable);
                    o.put("tlsError", r.tlsError);
                    o.put("ms", r.ms);
                    o.put("app", r.app == null ? "" : r.app);
                    o.put("protocol", r.protocol);
                    o.put("rooms", r.rooms);
                    o.put("sockets", r.sockets);
                    o.put("build", r.build == null ? "" : r.build);
                    o.put("runtimeId", r.runtimeId);
                    o.put("assetTag", r.assetTag == null ? "" : r.assetTag);
                    o.put("update", r.updateJson == null ? "" : r.updateJson);
                    o.put("finalUrl", r.finalUrl == null ? "" : r.finalUrl);
                    o.put("error", r.error == null ? "" : r.error);
                    // The second argument is simply whether the page had a title.
                    o.put("detail", HealthProbe.describe(r.httpStatus, r.pageTitle != null, r.pageTitle, r.serverHeader));
                    o.put("pageTitle", r.pageTitle == null ? "" : r.pageTitle);
                    o.put("serverHeader", r.serverHeader == null ? "" : r.serverHeader);
                    // A put that throws skips the remaining keys, including "state", but the
                    // partial event is still emitted.
                    o.put("state", r.ok ? "ok" : "failed");
                } catch (Exception ignored) {
                }
                // A failed probe leaves probedBuild and lastAnswer from the last success in place.
                if (r.ok) {
                    probedBuild = r.build;
                    // What was learned about THIS url, for exactly that url.
                    lastAnswer = new Answer(norm, r.app, r.updateJson, r.assetTag, r.runtimeId);
                }
                emit(o);
            });
        });
    }

    /** Persist a setting. Recognised: autoConnect, remember, forget, allowSelfSigned ("origin\n1|0"). */
    @JavascriptInterface
    public void setSetting(String name, String value) {
        try {
            switch (name == null ? "" : name) {
                case "autoConnect":
                    // Only "1" or "true" turn it on. Anything else, including null, turns it off.
                    store.setAutoConnect("1".equals(value) || "true".equals(value));
                    break;
                case "allowSelfSigned": {
                    int nl = value == null ? -1 : value.indexOf('\n');
                    if (nl > 0) store.setAllowSelfSigned(value.substring(0, nl), "1".equals(value.substring(nl + 1)));
                    break;
                }
                case "remember":
                    store.remember(value);
                    break;
                case "forget":
                    store.forget(value);
                    break;
                default:
                    Log.w(TAG, "connect: unknown setting " + name);
            }
        } catch (Exception e) {
            Log.w(TAG, "setSetting failed", e);
        }
    }

    /** Enter the game at {@code url}. Persists it as last-connected + recent, then hands off to {@link Host#enterGame}. */
    @JavascriptInterface
    public void enterGame(String url) {
        String norm = ServerUrl.normalize(url);
        if (norm == null) {
            emit(error("enter", "bad_address"));
            return;
        }
        // The address is persisted here, and Host.enterGame persists it again.
        store.remember(norm);
        store.setLast(norm);

        // The build to record: prefer the one just probed for this url, else the last build we knew.
        Answer answer = lastAnswer;
        String build = probedBuild != null && answer != null && norm.equals(answer.url)
                ? probedBuild : store.lastBuild();

        // Bridge calls arrive off the main thread, so the handoff is posted. build is null only
        // when no probe has succeeded and no build is stored.
        ui.post(() -> host.enterGame(norm, build));
    }

    @JavascriptInterface
    public void quit() {
        ui.post(host::quitApp);
    }

    /** Acknowledges a focus request with a "focus" event to the page. */
    @JavascriptInterface
    public void focusAddress() {
        emit(put(kind("focus"), "state", "focus"));
    }

    // ---- diagnostics ----

    private String diagnostics() {
        PackageInfo wv = WebView.getCurrentWebViewPackage();
        // The fallback label has no digits, so parsing fails, wvMajor stays 0, and the old-WebView
        // warning is skipped.
        String wvVer = wv == null ? "未知" : wv.versionName;
        int wvMajor = 0;
        try {
            // The first dotted segment with non-digits stripped, so "120.0.6099.230" gives 120.
            wvMajor = Integer.parseInt(wvVer.split("\\.")[0].replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
        }

        StringBuilder sb = new StringBuilder();
        // Sizes divide by 1,048,576, so 5,242,880 bytes prints "5.0 MB". Locale.ROOT keeps the
        // decimal point a dot.
        sb.append("Android ").append(Build.VERSION.RELEASE)
                .append("（API ").append(Build.VERSION.SDK_INT).append("）")
                .append(" · WebView ").append(wvVer)
                .append(" · 外壳 v0.1.13");

        // Whether this installation carries a bundled client.
        if (bundle.present())
            sb.append(" · 内置客户端 ").append(bundle.version())
                    .append("（build ").append(bundle.build()).append("，").append(bundle.files())
                    .append(" 个文件 ").append(String.format(Locale.ROOT, "%.1f MB", bundle.bytes() / 1_048_576.0)).append("）");
        else
            sb.append(" · 这个安装包不含内置客户端");

        // Warn about WebViews older than Chromium 89.
        if (wvMajor > 0 && wvMajor < 89)
            sb.append("\nWebView 版本过旧：游戏需要 Chromium 89+（ES modules + import map）。请更新「Android System WebView」或 Chrome 后重开本应用。");
        return sb.toString();
    }

    // ---- JSON event builders ----

    private static JSONObject kind(String kind) {
        JSONObject o = new JSONObject();
        try {
            o.put("kind", kind);
        } catch (Exception ignored) {
        }
        return o;
    }

    private static JSONObject error(String kind, String code) {
        JSONObject o = kind(kind);
        try {
            o.put("state", "error");
            o.put("code", code);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Exceptions are swallowed and the same object is returned, so calls can be chained.
     */
    private static JSONObject put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception ignored) {
        }
        return o;
    }

    /** Build an event as flat key/value pairs: event("state", "s", "ok", "build", "x"). */
    private static JSONObject event(String kind, Object... kv) {
        JSONObject o = kind(kind);
        // Keys are turned into strings, and a trailing key with no value is dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, String.valueOf(kv[i]), kv[i + 1]);
        return o;
    }

    /** Post an event to the page (callable from any thread — pushes to the UI thread). */
    private void emit(JSONObject event) {
        String json = event.toString();
        // The JSON is quoted once more, so the page gets a string to parse. A missing handler
        // becomes a no-op. Callable from any thread.
        ui.post(() -> sink.eval("(window." + EVENT_FN + "||function(){})(" + JSONObject.quote(json) + ")"));
    }
}
