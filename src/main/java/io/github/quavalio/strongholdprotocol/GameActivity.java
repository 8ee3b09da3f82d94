package io.github.quavalio.strongholdprotocol;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * GameActivity — the single fullscreen WebView that runs the web game.
 *
 * Resolution order for the page origin:
 *   1. an explicit "server" intent extra,
 *   2. the saved instance state,
 *   3. the last saved server.
 * When a web bundle is present the page is served over a loopback server; otherwise it is
 * loaded straight from the server.
 */
public class GameActivity extends Activity {

    /** Intent extra: the server origin to load. */
    public static final String EXTRA_SERVER = "server";
    /** Intent extra: the exact page+query to open (optional). */
    public static final String EXTRA_QUERY = "query";
    /** Intent extra: the server's client-asset build (optional). */
    public static final String EXTRA_BUILD = "build";
    /** Intent extra: server-advertised application version, when available. */
    public static final String EXTRA_APP = "app";
    /** Intent extra: exact update manifest descriptor, when explicit. */
    public static final String EXTRA_UPDATE = "update";
    /** Intent extra: exact asset build requested by the update descriptor. */
    public static final String EXTRA_TAG = "assetTag";
    /** Intent extra: exact prebuilt runtime requested by the update descriptor. */
    public static final String EXTRA_RUNTIME = "runtimeId";
    /** Intent extra: explicit per-server self-signed certificate grant. */
    public static final String EXTRA_INSECURE = "insecure";

    private static final String TAG = "SPWeb";
    /** Saved-instance key for the resolved server origin (survives recreation). */
    private static final String STATE_SERVER = "server";

    private WebView web;
    private FrameLayout webHost;
    private ProgressBar bar;
    private View errorBox;
    private TextView errText;
    private TextView errServer;
    /** Centred loading notice, shown while the server is being resolved. */
    private View noticeBox;
    private TextView noticeText;

    private String server;            // e.g. https://203.0.113.10, no trailing slash
    private String pageQuery;         // optional extra query
    private boolean allowSelfSigned;  // explicit admin trust for an IP/self-signed deployment
    private String pageUrl;           // page last requested — reloaded when the WebView is recreated
    private LocalWebServer localServer;  // loopback origin for the local client (null until/unless started)
    private AssetCache cache;            // disk cache backing the loopback server
    private WebBundle bundle;            // APK-bundled web assets
    private UpdateCenter updates;
    private volatile String activeBuild; // client-asset snapshot selected for this activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolve the server origin: explicit intent extra  >  saved instance state  >  last saved server.
        String fromIntent = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SERVER);
        String fromState = savedInstanceState == null ? null : savedInstanceState.getString(STATE_SERVER);
        server = fromIntent != null ? fromIntent
                : fromState != null ? fromState
                : new ServerStore(this).last();
        if (ServerUrl.normalize(server) == null) {
            // No server to load — close instead of rendering an empty shell.
            finish();
            return;
        }
        server = ServerUrl.normalize(server);
        pageQuery = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_QUERY);
        allowSelfSigned = getIntent() != null && getIntent().getBooleanExtra(EXTRA_INSECURE, false);
        if (!allowSelfSigned) {
            allowSelfSigned = new ServerStore(this).allowSelfSigned(ServerUrl.origin(server));
        }
        bundle = WebBundle.open(this);
        updates = new UpdateCenter(this, json -> {
            WebView active = web;
            if (active == null) return;
            try {
                active.evaluateJavascript(json, null);
            } catch (Exception error) {
                Log.w(TAG, "cannot report update progress to the page", error);
            }
        });

        setContentView(R.layout.activity_game);

        // Keep the screen on while the game runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Render into the display-cutout area on notched devices (API 28+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        webHost = findViewById(R.id.webhost);
        bar = findViewById(R.id.bar);
        errorBox = findViewById(R.id.error);
        errText = findViewById(R.id.err_text);
        errServer = findViewById(R.id.err_server);
        noticeBox = findViewById(R.id.notice);
        noticeText = findViewById(R.id.notice_text);

        findViewById(R.id.retry).setOnClickListener(v -> {
            hideError();
            if (web != null) web.reload();
        });
        findViewById(R.id.switch_server).setOnClickListener(v -> switchServer());

        if (bundle.present()) {
            // A bundled client is served locally over loopback.
            startLocalClient();
        } else {
            createWebView();
            loadPage(server);
        }
    }

    // ---- local client: serve cached tuning + assets over loopback ----

    /**
     * Boot the local client from the requested or last active asset tag.  The server is probed
     * for a tag only when none is known.
     */
    private void startLocalClient() {
        String tag = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_TAG);
        if (getIntent() != null && getIntent().hasExtra(EXTRA_UPDATE)) {
            updates.setServer(server, getIntent().getStringExtra(EXTRA_BUILD),
                    getIntent().getStringExtra(EXTRA_APP),
                    getIntent().getStringExtra(EXTRA_UPDATE),
                    getIntent().getStringExtra(EXTRA_TAG),
                    getIntent().getStringExtra(EXTRA_RUNTIME), allowSelfSigned);
        }
        if (tag == null || tag.isEmpty()) {
            tag = getSharedPreferences("sp-resources", MODE_PRIVATE).getString("active", "");
        }
        if (tag == null || tag.isEmpty()) {
            showNotice(getString(R.string.resolving_server));
            final String probedServer = server;
            final boolean trusted = allowSelfSigned;
            new Thread(() -> {
                HealthProbe.Result result = HealthProbe.probe(probedServer, trusted);
                runOnUiThread(() -> {
                    if (!probedServer.equals(server)) return;
                    updates.setServer(probedServer, result.build, result.app,
                            result.updateJson, result.assetTag, result.runtimeId, trusted);
                    prepareResourceCache(result.ok && result.assetTag != null ? result.assetTag : "");
                });
            }, "sp-server-probe").start();
            return;
        }
        prepareResourceCache(tag);
    }

    private void prepareResourceCache(String tag) {
        final String origin = server;
        new Thread(() -> {
            AssetCache candidate = new AssetCache(this, server, tag, allowSelfSigned);
            if (!ResourceFiles.complete(candidate.root())) {
                ResourceFiles.migrate(this, candidate, candidate.packMeta());
            }
            String active = getSharedPreferences("sp-resources", MODE_PRIVATE)
                    .getString("active", "");
            if (bundle.hasAssets() && active.isEmpty()) active = bundle.assetTag();
            // Fall back to the previously active build while the requested one is incomplete.
            String build = tag;
            if (!ResourceFiles.complete(candidate.root()) && !active.isEmpty()) {
                AssetCache current = new AssetCache(this, server, active, allowSelfSigned);
                if (ResourceFiles.complete(current.root())
                        || (bundle.hasAssets() && bundle.assetTag().equals(active))) {
                    build = active;
                }
            }
            final String selected = build;
            runOnUiThread(() -> {
                // A server switch or destroy in the meantime drops this result.
                if (isDestroyed() || !origin.equals(server)) return;
                startLocalServer(selected);
            });
        }, "sp-resource-cache").start();
    }

    private void startLocalServer(String tag) {
        hideNotice();
        cache = new AssetCache(this, server, tag, allowSelfSigned);
        activeBuild = tag;
        localServer = new LocalWebServer(bundle, cache);
        try {
            localServer.start();
        } catch (IOException e) {
            // Cannot bind a loopback port: fall back to the live origin.
            Log.w(TAG, "loopback server failed to start — serving the page from the server instead", e);
            localServer = null;
            if (web == null) createWebView();
            loadPage(server);
            return;
        }
        if (web == null) createWebView();
        loadPage(localServer.url() + (pageQuery == null ? "" : pageQuery));
    }

    /**
     * Adopt the server's client-asset build, restarting the local server when it changes.
     * A build is only adopted once its resource files are complete.
     */
    String applyAssetBuild(String tag) {
        if (updates.matchActive) return activeBuild;
        if (tag == null || tag.isEmpty()) return activeBuild;
        AssetCache candidate = new AssetCache(this, server, tag, allowSelfSigned);
        if (!ResourceFiles.complete(candidate.root())) {
            // Keep the old build live until the new one is complete.
            return activeBuild;
        }
        getSharedPreferences("sp-resources", MODE_PRIVATE).edit().putString("active", tag).apply();
        if (tag.equals(activeBuild) || localServer == null) return activeBuild;

        // Switch on the UI thread.
        runOnUiThread(() -> {
            stopLocalServer();
            startLocalServer(tag);
        });
        return tag;
    }

    /** Currently active client build, or null before the async resource probe resolves it. */
    String activeBuild() {
        return activeBuild;
    }

    private void stopLocalServer() {
        if (localServer == null) return;
        localServer.stop();
        localServer = null;
    }

    // ---- WebView create/destroy lifecycle ----

    private void createWebView() {
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setTextZoom(100);
        // 禁止新窗口（=防第三方广告/弹窗）：window.open 不生成新 WebView。
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Advertise the shell to the page.
        s.setUserAgentString(s.getUserAgentString() + " StrongholdProtocolShell/0.1.13");

        web.setBackgroundColor(Color.parseColor("#0C0F0E"));
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Fullscreen game view, not a browser: no native scrollbars.
        web.setHorizontalScrollBarEnabled(false);
        web.setVerticalScrollBarEnabled(false);
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // 原生桥：页面 JS 经 window.SPHost.* 访问。
        web.addJavascriptInterface(new ShellBridge(this), "SPHost");

        webHost.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Fully releases the WebView. */
    private void destroyWebView() {
        if (web == null) return;
        try {
            web.stopLoading();
            webHost.removeView(web);
            web.destroy();
        } catch (Exception e) {
            Log.w(TAG, "destroyWebView failed", e);
        }
        web = null;
    }

    // ---- page loading ----

    private void loadPage(String url) {
        pageUrl = url;
        errServer.setText(server);
        hideError();
        if (web != null) web.loadUrl(url);
    }

    private void showNotice(String text) {
        noticeText.setText(text);
        noticeBox.setVisibility(View.VISIBLE);
    }

    private void hideNotice() {
        noticeBox.setVisibility(View.GONE);
    }

    private void showError(String msg) {
        bar.setVisibility(View.GONE);
        String tip = getString(R.string.load_failed_hint);
        errText.setText(msg == null || msg.isEmpty() ? tip : msg + "\n" + tip);
        errorBox.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorBox.setVisibility(View.GONE);
    }

    // ---- native-bridge accessors (used by ShellBridge) ----

    /** The server origin the page is loaded from. */
    String currentServer() { return server; }

    /** The staged client update manager. */
    UpdateCenter updateCenter() { return updates; }

    /** The active local-asset build stamp. */
    String currentBuild() { return activeBuild; }

    /** True when assets were bundled into this APK. */
    boolean bundleHasAssets() { return bundle != null && bundle.hasAssets(); }

    /** Return to the connect screen to switch server. */
    void switchServer() {
        Intent back = new Intent(this, ConnectActivity.class);
        back.putExtra(ConnectActivity.EXTRA_SERVER, server);
        back.putExtra(ConnectActivity.EXTRA_EDIT, true);
        back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(back);
        finish();
    }

    // ---- singleTask reuse ----

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String srv = intent == null ? null : intent.getStringExtra(EXTRA_SERVER);
        if (srv == null) return;
        String norm = ServerUrl.normalize(srv);
        if (norm != null && !norm.equals(server)) {
            server = norm;
            pageQuery = intent.getStringExtra(EXTRA_QUERY);
            // The self-signed grant belongs to the server it was given for.
            allowSelfSigned = intent.getBooleanExtra(EXTRA_INSECURE, false)
                    || new ServerStore(this).allowSelfSigned(ServerUrl.origin(server));
            if (bundle != null && bundle.present()) {
                // Switching servers: tear the local origin down and start the local client again.
                stopLocalServer();
                hideError();
                startLocalClient();
            } else {
                loadPage(server);
            }
        }
    }

    // ---- Android back = the game's own back menu (安卓返回键) ----

    @Override
    public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        web.evaluateJavascript(
                "(window.__spBackMenu||function(){return false})()", value -> {
                    if (!"true".equals(value)) {
                        // Game did not handle back: default Activity back.
                        super.onBackPressed();
                    }
                });
    }

    // ---- immersive fullscreen (hide system bars, auto-restore on swipe) ----

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    // ---- lifecycle: pause/resume the WebView ----

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        hideSystemBars();
        if (updates != null) updates.onResume();
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (server != null) out.putString(STATE_SERVER, server);
    }

    @Override
    protected void onDestroy() {
        stopLocalServer();
        destroyWebView();
        super.onDestroy();
    }

    // ===== inner classes =====

    private final class Client extends WebViewClient {

        /**
         * Keep navigation targeting the shell's own server host (and loopback) inside this
         * WebView; hand any other http(s) host to the system browser.  Non-http(s) schemes are
         * blocked.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return true;  // non-web scheme -> not loaded
            }
            String host = uri.getHost();
            if (host == null) {
                return true;
            }
            // localhost always stays inside the shell (loopback helpers).
            if (host.equals("127.0.0.1") || host.equals("localhost")) {
                return false;
            }
            // Site-internal: the server host the shell loaded from.
            if (host.equalsIgnoreCase(ServerUrl.host(server))) {
                return false;
            }
            // Third-party http(s) -> system browser, not this WebView.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no browser for " + uri);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            bar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request != null && request.isForMainFrame()) {
                showError(error == null ? null : String.valueOf(error.getDescription()));
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request != null && request.isForMainFrame()) {
                showError("HTTP " + (errorResponse == null ? "?" : errorResponse.getStatusCode()));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Never proceed by error type alone: TlsPolicy decides from the error host, the
            // selected server host and the explicit self-signed grant.  Everything else cancels.
            String errUrl = error == null ? null : error.getUrl();
            String host = errUrl == null ? null : Uri.parse(errUrl).getHost();
            boolean trusted = TlsPolicy.allowWebView(host, ServerUrl.host(server), allowSelfSigned);
            Log.w(TAG, "SSL error on " + errUrl + " primary=" + (error == null ? -1 : error.getPrimaryError())
                    + " — " + (trusted ? "proceeding (允许自签名证书)" : "cancelling"));
            if (trusted) handler.proceed();
            else handler.cancel();
        }

        /**
         * The WebView renderer process died.  Tear down this WebView, rebuild it and reload the
         * last page; returning true keeps the app alive.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.w(TAG, "WebView renderer gone (didCrash=" + (detail != null && detail.didCrash())
                    + ") — restarting");
            // Show a brief notice so the user understands the pause.
            Toast.makeText(GameActivity.this, R.string.renderer_restart, Toast.LENGTH_SHORT).show();
            destroyWebView();
            createWebView();
            loadPage(pageUrl == null ? server : pageUrl);
            return true;
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            bar.setProgress(newProgress);
            bar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        /** Relay page-console ERROR messages to logcat at INFO level. */
        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            if (msg == null) return false;
            if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                Log.i(TAG, msg.message() + " @"
                        + msg.sourceId() + ":" + msg.lineNumber());
            }
            return true;
        }

        /** Deny camera / mic permission requests from the page. */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (request != null) request.deny();
        }
    }
}
