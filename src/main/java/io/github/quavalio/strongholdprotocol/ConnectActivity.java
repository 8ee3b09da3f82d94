package io.github.quavalio.strongholdprotocol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The connect console shell.
 *
 * Nothing here knows the UI. The interface lives in connect.html and talks to
 * this class over two channels: the SPConnect JavaScript bridge going in
 * (state / probe / setSetting / enterGame / quit / focusAddress) and the
 * __spConnectEvent() evaluation coming back.
 *
 * The page is served off the loopback server, never file://.
 *
 * Handing off to the game stays a native call into GameActivity.
 */
public class ConnectActivity extends Activity implements ConnectBridge.Host {

    private static final String TAG = "SPWeb";

    /** Start the connect console for a server handed in from outside. */
    public static final String EXTRA_SERVER = "server";

    /** With {@link #EXTRA_SERVER}: open the server for editing. */
    public static final String EXTRA_EDIT = "edit";

    private ServerStore store;
    private WebBundle bundle;
    private WebView web;
    private ConnectBridge bridge;
    private LocalWebServer localServer;
    /**
     * One worker thread, so probes run one at a time and finish in the order the page asked for
     * them. onDestroy shuts it down.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private View errorBox;
    private TextView errText;

    // A server handed in by an intent, waiting to be pushed to the page.
    private String pendingServer;
    /**
     * This flag only means something while pendingServer is non-null. The two are cleared together
     * after a push.
     */
    private boolean pendingEdit;
    /** True once the page has finished loading: only then does it have a handler to push to. */
    private boolean pageReady;

    private static final String STATE_SERVER = "server";
    private static final String STATE_EDIT = "edit";

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        store = new ServerStore(this);
        bundle = WebBundle.open(this);

        setContentView(R.layout.activity_connect);
        FrameLayout host = findViewById(R.id.webhost);
        errorBox = findViewById(R.id.error_box);
        errText = findViewById(R.id.error_text);

        findViewById(R.id.error_retry).setOnClickListener(v -> loadConnectPage());

        if (savedInstanceState != null) {
            // A pending server survives the activity being recreated — see onSaveInstanceState.
            pendingServer = savedInstanceState.getString(STATE_SERVER);
            pendingEdit = savedInstanceState.getBoolean(STATE_EDIT, false);
        }

        // The WebView and its bridge must exist before the loopback server loads the page, and
        // before applyIntent, which needs web to be non-null to push.
        createWebView(host);
        startLocalServer();
        applyIntent(getIntent());
    }

    /** A server handed to us from the outside. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyIntent(intent);
    }

    /**
     * Latch an intent's server and push it to the page. See pushIntentToPage.
     */
    private void applyIntent(Intent intent) {
        // A null intent, or one without a server extra, leaves any server already latched
        // untouched.
        String server = intent == null ? null : intent.getStringExtra(EXTRA_SERVER);
        if (server == null) return;
        pendingServer = server;
        pendingEdit = intent.getBooleanExtra(EXTRA_EDIT, false);
        pushIntentToPage();
    }

    /**
     * Hand the latched server to the page's __spConnectIntent handler, if it has one.
     */
    private void pushIntentToPage() {
        if (web == null || !pageReady || pendingServer == null) return;
        String normalized = ServerUrl.normalize(pendingServer);
        // The event is built as JSON text and then quoted again, so the page handler gets a string
        // it must parse. "normalized" is JSON null when ServerUrl.normalize rejects the address.
        String event = "{\"url\":" + JSONObject.quote(pendingServer)
                + ",\"edit\":" + (pendingEdit ? "true" : "false")
                + ",\"normalized\":" + (normalized == null ? "null" : JSONObject.quote(normalized))
                + "}";
        // With no handler installed, the call falls back to a no-op instead of throwing in the
        // page.
        eval("(window.__spConnectIntent||function(){})(" + JSONObject.quote(event) + ")");
        // Cleared right after the eval so that onPageFinished does not deliver the same server
        // twice.
        pendingServer = null;
        pendingEdit = false;
    }

    /**
     * Bind the loopback server and only then point the WebView at it.
     */
    private void startLocalServer() {
        localServer = new LocalWebServer(bundle, null);
        try {
            localServer.start();
        } catch (IOException ioe) {
            Log.w(TAG, "loopback server failed to start", ioe);
            // Not bound: retry starts it again.
            localServer = null;
            showError(getString(R.string.load_failed), getString(R.string.load_failed_hint));
            return;
        }
        loadConnectPage();
    }

    private void loadConnectPage() {
        hideError();
        if (localServer == null) {
            // Not up yet; startLocalServer() loads the page once it binds.
            startLocalServer();
            return;
        }
        // "connect.html" is appended directly, so url() has to end with a slash.
        web.loadUrl(localServer.url() + "connect.html");
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void createWebView(FrameLayout host) {
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100); // don't let the system font scale distort this UI
        // Compatibility mode sits between always allowing and never allowing mixed content.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // This is an opaque ARGB colour, painted before the page draws anything.
        web.setBackgroundColor(0xFF0C0F0E);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The activity is passed as both the Activity and the Host, and eval is the Sink. Each new
        // WebView gets a fresh bridge.
        bridge = new ConnectBridge(this, this, this::eval, store, bundle, ioExecutor);
        web.addJavascriptInterface(bridge, "SPConnect");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        host.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // ---- native -> page ----

    private void eval(String js) {
        // Take a snapshot of the field: onRenderProcessGone can null web or replace it while a
        // call is still queued. evaluateJavascript is always called on the UI thread.
        WebView view = web;
        if (view == null) return;
        runOnUiThread(() -> {
            try {
                view.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.w(TAG, "evaluateJavascript failed", e);
            }
        });
    }

    // ---- ConnectBridge.Host ----

    /**
     * The stored origin whose host is {@code host}, for the cert exemption:
     * the recents first, then the last-connected server.
     */
    private String originOfHost(String host) {
        if (host == null) return null;
        // The first matching recent wins. The last-connected server is consulted only when no
        // recent matches. A null host gives null.
        for (String recent : store.recents()) {
            if (host.equals(ServerUrl.host(recent))) {
                String origin = ServerUrl.origin(recent);
                if (origin != null) return origin;
            }
        }
        String last = store.last();
        if (last != null && host.equals(ServerUrl.host(last))) return ServerUrl.origin(last);
        return null;
    }

    @Override
    public void enterGame(String url, String build) {
        store.setLast(url);
        store.remember(url);
        // An empty or null build leaves the stored last build as it was.
        if (build != null && !build.isEmpty()) store.setLastBuild(build);

        Intent game = new Intent(this, GameActivity.class);
        game.putExtra(GameActivity.EXTRA_SERVER, url);
        if (build != null && !build.isEmpty()) game.putExtra(GameActivity.EXTRA_BUILD, build);

        // The self-signed exemption follows the game too.
        game.putExtra(GameActivity.EXTRA_INSECURE, store.allowSelfSigned(ServerUrl.origin(url)));

        // Hand over what the last probe learned, only when the probed url is
        // the one being entered.
        ConnectBridge b = bridge;
        ConnectBridge.Answer answer = b == null ? null : b.lastAnswer;
        // The comparison is exact. Both sides come from the bridge's normalized url, so they match
        // only for the same normalized address.
        if (answer != null && url.equals(answer.url)) {
            game.putExtra(GameActivity.EXTRA_APP, answer.app);
            game.putExtra(GameActivity.EXTRA_UPDATE, answer.update);
            game.putExtra(GameActivity.EXTRA_TAG, answer.assetTag);
            // runtimeId may be null, while the other three are never null after Answer's
            // constructor.
            game.putExtra(GameActivity.EXTRA_RUNTIME, answer.runtimeId);
        }
        startActivity(game);
    }

    @Override
    public void quitApp() {
        // Finishes this activity and every activity below it in the task with the same affinity.
        finishAffinity();
    }

    // ---- error strip ----

    private void showError(String title, String detail) {
        // With no detail, only the title is shown.
        errText.setText(detail == null || detail.isEmpty() ? title : (title + "\n" + detail));
        errorBox.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorBox.setVisibility(View.GONE);
    }

    // ---- end of life ----

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Include any still-unpushed server so it survives recreation.
        if (pendingServer != null) {
            outState.putString(STATE_SERVER, pendingServer);
        }
        // The edit flag is always written. onCreate reads it back with a default of false.
        outState.putBoolean(STATE_EDIT, pendingEdit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before super.onPause and resumed after super.onResume, mirroring
        // each other.
        if (web != null) web.onPause();
        super.onPause();
    }

    /**
     * Hardware Back is offered to the page first; when the page does not
     * handle it, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (web == null) {
            super.onBackPressed();
            return;
        }
        // The callback gets the result JSON-encoded, so a handled Back arrives as the string
        // "true". Anything else, including the fallback's "false", finishes the activity.
        web.evaluateJavascript("(window.__spConnectBack||function(){return false})()", handled -> {
            if (!"true".equals(handled)) finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Stop the worker and the server before the WebView is destroyed. shutdownNow interrupts a
        // probe that is in flight.
        ioExecutor.shutdownNow();
        if (localServer != null) localServer.stop();
        if (web != null) {
            try {
                web.destroy();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    // ---- WebViewClient / WebChromeClient ----

    private final class Client extends WebViewClient {

        /**
         * Links leave for the system browser instead of navigating the WebView.
         * Our own loopback origin stays in.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String host = uri.getHost();
            // Only these exact hostnames stay in the WebView, on any port. Every other host,
            // including IPv6 loopback, goes to the system browser.
            if (host != null && (host.equals("127.0.0.1") || host.equals("localhost"))) {
                return false; // our own loopback server
            }
            try {
                // startActivity throws when nothing handles the scheme. The error is logged and
                // the WebView still stays put.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                Log.w(TAG, "cannot open " + uri, e);
            }
            return true; // never navigate the WebView away
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageReady = false;
            hideError();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Deliver a server that is still waiting for the page.
            pageReady = true;
            if (pendingServer != null) pushIntentToPage();
        }

        /**
         * A certificate error is forgiven only for a stored server the user
         * allowed self-signed certificates for.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String host = null;
            // The host is taken from the failing URL. Without a URL or a host, the request is
            // cancelled.
            if (error != null && error.getUrl() != null) host = Uri.parse(error.getUrl()).getHost();
            // The stored server is matched by host alone. The exemption itself is then looked up
            // under that server's stored origin.
            if (host != null && store.allowSelfSigned(originOfHost(host))) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failed subresources are ignored; only a failed top-level document shows the error
            // strip.
            if (request != null && request.isForMainFrame()) {
                showError(getString(R.string.load_failed), getString(R.string.load_failed_hint));
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request != null && request.isForMainFrame()) {
                showError(getString(R.string.load_failed), "HTTP " + response.getStatusCode());
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.w(TAG, "render process gone (crashed=" + detail.didCrash() + ")");
            // The dead WebView is removed from the host and web is nulled before destroy, so eval
            // drops calls aimed at it.
            FrameLayout host = findViewById(R.id.webhost);
            host.removeAllViews();
            web = null;
            try {
                view.destroy();
            } catch (Exception ignored) {
            }
            // The replacement comes with a new bridge, so the previous probe result and probed
            // build are gone.
            createWebView(host);
            loadConnectPage();
            // Returning false would let the system kill the app process along with the renderer.
            return true; // handled — do NOT kill our process
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage m) {
            if (m == null) return false;
            // Surface page errors in logcat; other levels are not mirrored.
            if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                Log.i(TAG, m.message() + " @" + m.sourceId() + ":" + m.lineNumber());
            }
            // Returning true stops the WebView's own console logging for every level.
            return true;
        }

        /** Every permission request from the page is refused. */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (request != null) request.deny();
        }
    }
}
