/*
 * Exposes methods that a WebView page can call from JavaScript. They report the shell's platform,
 * version, server and build, and pass server switching, quitting, toasts and app and asset update
 * actions to the owning GameActivity and its UpdateCenter. Calls that touch the UI are posted with
 * runOnUiThread, because JavaScript interface methods do not run on the UI thread. Each update
 * call fetches the UpdateCenter again and does nothing, or returns a fixed fallback, when it is
 * null. Exceptions are swallowed, so the page always gets a value back.
 */
package io.github.quavalio.strongholdprotocol;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 暴露给 WebView 的 JS 接口：壳信息、服务器切换、应用与 assets 更新。
 */
public class ShellBridge {
    /**
     * Reported both by version() and as the "shell" key of serverInfo().
     */
    private static final String SHELL_VERSION = "0.1.13";

    private final GameActivity activity;

    ShellBridge(GameActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String platform() {
        return "android";
    }

    @JavascriptInterface
    public String version() {
        return SHELL_VERSION;
    }

    @JavascriptInterface
    public String server() {
        return activity.currentServer();
    }

    @JavascriptInterface
    public void openServerPicker() {
        // The picker is UI work, so it is posted to the UI thread rather than run on the calling
        // thread.
        activity.runOnUiThread(activity::switchServer);
    }

    @JavascriptInterface
    public void quitApp() {
        activity.runOnUiThread(activity::finishAffinity);
    }

    @JavascriptInterface
    public void toast(String m) {
        // A null message from JavaScript becomes an empty string, so the toast always gets
        // non-null text.
        final String s = m == null ? "" : m;
        activity.runOnUiThread(() -> Toast.makeText(activity, s, Toast.LENGTH_SHORT).show());
    }

    @JavascriptInterface
    public void setMatchActive(boolean active) {
        UpdateCenter uc = activity.updateCenter();
        // Writes the flag straight onto the UpdateCenter; without a center the call is a no-op.
        if (uc != null) uc.matchActive = active;
    }

    @JavascriptInterface
    public String checkUpdate() {
        try {
            UpdateCenter uc = activity.updateCenter();
            // The fallback JSON matches the exception branch, so the page can always read
            // "available".
            return uc == null ? "{\"available\":false}" : uc.appStatus().toString();
        } catch (Exception e) {
            return "{\"available\":false}";
        }
    }

    @JavascriptInterface
    public void startUpdateDownload() {
        try { UpdateCenter uc = activity.updateCenter(); if (uc != null) uc.startAppDownload(); } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void cancelUpdateDownload() {
        try { UpdateCenter uc = activity.updateCenter(); if (uc != null) uc.cancelAppDownload(); } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public String installUpdate() {
        // Returns "missing" when there is no update center and "noinstaller" on any exception;
        // otherwise it returns whatever installApp reports.
        try { UpdateCenter uc = activity.updateCenter(); return uc == null ? "missing" : uc.installApp(); }
        catch (Exception e) { return "noinstaller"; }
    }

    @JavascriptInterface
    public String checkAssets() {
        try {
            UpdateCenter uc = activity.updateCenter();
            // Asset status depends on the current build and on whether the bundle already ships
            // its own assets.
            return uc == null ? "{\"available\":false}" : uc.assetStatus(activity.currentBuild(), activity.bundleHasAssets()).toString();
        } catch (Exception e) {
            return "{\"available\":false}";
        }
    }

    // 应用内下载安装当前 build 的 assets
    @JavascriptInterface
    public void installAssets() {
        try { UpdateCenter uc = activity.updateCenter(); if (uc != null) uc.startAssetInstall(activity.currentBuild()); }
        catch (Exception ignored) {}
    }

    // 强制重新下载安装 assets
    @JavascriptInterface
    public void installAssetsForce() {
        // The extra true argument forces a fresh download; the overload at installAssets omits it.
        try { UpdateCenter uc = activity.updateCenter(); if (uc != null) uc.startAssetInstall(activity.currentBuild(), true); }
        catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void cancelAssetInstall() {
        try { UpdateCenter uc = activity.updateCenter(); if (uc != null) uc.cancelAssetInstall(); } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public String clearAssets() {
        // Both a missing center and an exception collapse into the same "failed" result.
        try { UpdateCenter uc = activity.updateCenter(); return uc == null ? "failed" : uc.clearAssets(activity.currentBuild()); }
        catch (Exception e) { return "failed"; }
    }

    // 应用指定的 assets 版本；出错时原样返回传入值
    @JavascriptInterface
    public String applyAssetBuild(String build) {
        try { return activity.applyAssetBuild(build); } catch (Exception e) { return build; }
    }

    // 立即重新核对服务器上的更新
    @JavascriptInterface
    public void refreshUpdate() {
        try { UpdateCenter uc = activity.updateCenter(); if (uc != null) uc.refreshServer(null); }
        catch (Exception ignored) {}
    }

    // 返回壳版本与当前 build 的 JSON
    @JavascriptInterface
    public String serverInfo() {
        try {
            JSONObject o = new JSONObject();
            o.put("shell", SHELL_VERSION);
            String build = activity.currentBuild();
            // org.json drops a key when it is put with null, so mapping null to "" keeps "build"
            // present, as in {"shell":"0.1.13","build":""}.
            o.put("build", build == null ? "" : build);
            return o.toString();
        } catch (Exception e) {
            // Reached only if building the JSON throws; the page then gets an empty object.
            return "{}";
        }
    }
}
