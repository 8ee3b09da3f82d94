/*
 * Tests of GameActivity: which server it opens, the error strip, the bundled client and its
 * loopback HTTP server, the basic ShellBridge calls on "SPHost", new intents, the WebView client
 * rules and back handling. The static helpers web, host and openLocal are also used by AssetsTest.
 * With no bundle written, the WebView loads the game server directly. After Harness.bundle, the
 * activity first settles on a build off the main thread and then loads its loopback server, which
 * is why openLocal polls for that.
 */
package io.github.quavalio.strongholdprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends Harness.WithStub {
    /**
     * Kept so newIntent and destroy reach the activity the test opened.
     */
    private ActivityController<GameActivity> controller;

    private GameActivity open(Intent intent) {
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent server(String url) {
        return new Intent().putExtra(GameActivity.EXTRA_SERVER, url);
    }

    /**
     * Package-visible so AssetsTest can reach the same WebView and bridge.
     */
    static WebView web(GameActivity activity) {
        return (WebView) ((FrameLayout) activity.findViewById(R.id.webhost)).getChildAt(0);
    }

    static ShellBridge host(GameActivity activity) {
        return (ShellBridge) shadowOf(web(activity)).getJavascriptInterface("SPHost");
    }

    /** Opens the game with a bundled client and waits until the WebView loads the loopback server. */
    static GameActivity openLocal(ActivityController<GameActivity> controller) throws Exception {
        GameActivity activity = controller.setup().get();
        // Polls until a build is chosen, the WebView exists and a URL has been loaded, since the
        // build is chosen in the background.
        Harness.until(() -> activity.currentBuild() != null && web(activity) != null
                && shadowOf(web(activity)).getLastLoadedUrl() != null);
        return activity;
    }

    private static int loopbackPort(GameActivity activity) {
        // The loopback port identifies the running server instance; a different port means it was
        // restarted.
        return Uri.parse(shadowOf(web(activity)).getLastLoadedUrl()).getPort();
    }

    @Test
    public void opensTheServerFromIntentOrLastAndFinishesWithoutOne() {
        // The intent's address is trimmed, and its trailing slash is dropped before loading.
        GameActivity activity = open(server(" game5.example:8080/ "));
        assertEquals("http://game5.example:8080", shadowOf(web(activity)).getLastLoadedUrl());

        // Without a server in the intent, the stored last server is used.
        new ServerStore(RuntimeEnvironment.getApplication()).setLast("http://game6.example");
        activity = open(new Intent());
        assertEquals("http://game6.example", shadowOf(web(activity)).getLastLoadedUrl());

        // With neither an intent server nor a stored one, the activity finishes at once.
        new ServerStore(RuntimeEnvironment.getApplication()).setLast(null);
        assertTrue(open(new Intent()).isFinishing());
    }

    @Test
    public void aFailedLoadShowsTheErrorStripWithRetryAndSwitch() {
        GameActivity activity = open(server("http://game5.example:8080"));
        WebView web = web(activity);
        // A failed main-frame load shows the strip naming the server.
        shadowOf(web).getWebViewClient().onReceivedError(web, Harness.request("http://game5.example:8080", true), null);
        View error = activity.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("http://game5.example:8080", ((TextView) activity.findViewById(R.id.err_server)).getText().toString());

        // Retry hides the strip and reloads the page exactly once.
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Switch reopens ConnectActivity with the current server and edit mode set, and finishes
        // this activity.
        activity.findViewById(R.id.switch_server).performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("http://game5.example:8080", back.getStringExtra(ConnectActivity.EXTRA_SERVER));
        assertTrue(back.getBooleanExtra(ConnectActivity.EXTRA_EDIT, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBundledClientProbesForTheTagAndLoadsTheLoopbackServer() throws Exception {
        Harness.bundle(RuntimeEnvironment.getApplication(), Harness.bundleJson(null));
        controller = Robolectric.buildActivity(GameActivity.class, server(stub.url));
        GameActivity activity = controller.setup().get();
        // The notice stays visible while the tag is being probed and is hidden once the loopback
        // page loads.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notice).getVisibility());
        activity = openLocal(controller);
        assertEquals("t1", activity.currentBuild());
        assertEquals(View.GONE, activity.findViewById(R.id.notice).getVisibility());
        String page = shadowOf(web(activity)).getLastLoadedUrl();
        assertTrue(page, page.matches("http://127\\.0\\.0\\.1:\\d+/"));
        // healthz identifies the client as the bundled one.
        assertTrue(Harness.get(page + "healthz").contains("\"client\":\"bundled\""));

        // Closed while the resource cache is still being chosen: nothing starts after destroy.
        controller = Robolectric.buildActivity(GameActivity.class, server(stub.url).putExtra(GameActivity.EXTRA_TAG, "t1"));
        GameActivity closed = controller.create().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("sp-resource-cache")) t.join();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((FrameLayout) closed.findViewById(R.id.webhost)).getChildCount());
    }

    @Test
    public void theLoopbackServerRoutes() throws Exception {
        // After the bundle JSON come pairs of file path and content; here one page and one
        // stylesheet.
        Harness.bundle(RuntimeEnvironment.getApplication(), Harness.bundleJson("b1"),
                "index.html", "<p>bundled client</p>", "assets/ui/bundled.css", "p{}");
        GameActivity activity = openLocal(Robolectric.buildActivity(GameActivity.class, server(stub.url)));
        int port = loopbackPort(activity);

        String health = Harness.http(port, "GET /healthz HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(health, health.startsWith("HTTP/1.1 200 OK"));
        JSONObject doc = new JSONObject(health.substring(health.indexOf("\r\n\r\n") + 4));
        assertTrue(doc.getBoolean("ok"));
        // healthz reports build b0113 and the server origin, while currentBuild below is b1.
        assertEquals("b0113", doc.getString("build"));
        assertEquals(stub.url, doc.getString("server"));

        // Two requests on one connection: the page from the bundle, then a miss.
        String both = Harness.http(port, "GET /?x=1 HTTP/1.1\r\n\r\nGET /missing.html HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(both, both.startsWith("HTTP/1.1 200 OK") && both.contains("<p>bundled client</p>"));
        assertTrue(both, both.contains("text/html") && both.contains("HTTP/1.1 404 Not Found"));

        // A path the bundle carries is served from the bundle.
        String bundled = Harness.http(port, "GET /assets/ui/bundled.css HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(bundled, bundled.startsWith("HTTP/1.1 200") && bundled.endsWith("p{}"));

        // Not cached and not bundled: fetched from the server, and cached for the next time.
        File cached = new File(new AssetCache(activity, stub.url, activity.currentBuild()).root(), "assets/img/logo.svg");
        assertEquals("b1", activity.currentBuild());
        assertFalse(cached.exists());
        String fetched = Harness.http(port, "GET /assets/img/logo.svg HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(fetched, fetched.startsWith("HTTP/1.1 200") && fetched.contains("<svg"));
        assertTrue(cached.isFile());
        // A file found in neither the cache, the bundle nor the server gives 404.
        assertTrue(Harness.http(port, "GET /assets/none.png HTTP/1.1\r\nConnection: close\r\n\r\n")
                .startsWith("HTTP/1.1 404"));

        // HEAD returns only the headers, ending with the blank line, and its Content-Length is not
        // 0.
        String head = Harness.http(port, "HEAD /healthz HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(head, head.startsWith("HTTP/1.1 200") && head.endsWith("\r\n\r\n")
                && !head.contains("Content-Length: 0"));
        // Methods other than GET and HEAD are answered with 405.
        assertTrue(Harness.http(port, "POST / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405"));
    }

    @Test
    public void hostBasics() throws Exception {
        GameActivity activity = open(server("http://game5.example:8080"));
        ShellBridge host = host(activity);
        assertEquals("android", host.platform());
        assertEquals("0.1.13", host.version());
        assertEquals("http://game5.example:8080", host.server());
        JSONObject info = new JSONObject(host.serverInfo());
        assertEquals("0.1.13", info.getString("shell"));
        // Without a probe handed in, the build is an empty string.
        assertEquals("", info.getString("build"));

        // The toast is posted to the main thread, so the test polls for it.
        host.toast("你好");
        Harness.until(() -> "你好".equals(ShadowToast.getTextOfLatestToast()));

        // The flag ends up in the activity's update center.
        host.setMatchActive(true);
        assertTrue(activity.updateCenter().matchActive);
        host.setMatchActive(false);
        assertFalse(activity.updateCenter().matchActive);

        // The server picker reopens ConnectActivity in edit mode and finishes the game.
        host.openServerPicker();
        Harness.until(activity::isFinishing);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(ConnectActivity.EXTRA_EDIT, false));

        GameActivity other = open(server("http://game7.example"));
        host(other).quitApp();
        Harness.until(other::isFinishing);
    }

    @Test
    public void aNewIntentSwitchesTheServer() throws Exception {
        GameActivity plain = open(server("http://game5.example:8080"));
        // Without a bundle, a new intent normalises the address and loads it directly.
        controller.newIntent(server("game8.example"));
        assertEquals("http://game8.example", plain.currentServer());
        assertEquals("http://game8.example", shadowOf(web(plain)).getLastLoadedUrl());

        Harness.bundle(RuntimeEnvironment.getApplication(), Harness.bundleJson(null));
        controller = Robolectric.buildActivity(GameActivity.class,
                server(stub.url).putExtra(GameActivity.EXTRA_TAG, "t1").putExtra(GameActivity.EXTRA_UPDATE, ""));
        GameActivity local = openLocal(controller);
        int before = loopbackPort(local);
        // With a bundle, a new intent restarts the loopback server on a new port, and its healthz
        // reports the new server.
        controller.newIntent(server(stub.url + "/web-page"));
        Harness.until(() -> loopbackPort(local) != before);
        assertEquals(stub.url + "/web-page", local.currentServer());
        assertEquals(stub.url + "/web-page", new JSONObject(
                Harness.get(shadowOf(web(local)).getLastLoadedUrl() + "healthz")).getString("server"));
    }

    @Test
    public void gameWebViewRulesForCertificatesLinksProgressAndADeadRenderer() {
        // EXTRA_INSECURE lets certificate errors through only for this server's origin.
        GameActivity activity = open(server("https://game5.example:8443").putExtra(GameActivity.EXTRA_INSECURE, true));
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(Harness.proceeds(client, web, "https://game5.example:8443/x"));
        assertFalse(Harness.proceeds(client, web, "https://other.example/x"));

        assertFalse(client.shouldOverrideUrlLoading(web, Harness.request("https://game5.example/p", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, Harness.request("http://127.0.0.1:1/x", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Harness.request("intent://x", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, Harness.request("https://docs.example/help", true)));
        assertEquals("https://docs.example/help", shadowOf(activity).getNextStartedActivity().getDataString());

        ProgressBar bar = activity.findViewById(R.id.bar);
        // The bar shows progress below 100 and hides at 100.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // A null detail is accepted as well: the WebView is replaced, the server reloaded and the
        // renderer_restart toast shown.
        assertTrue(client.onRenderProcessGone(web, null));
        WebView replacement = web(activity);
        assertNotSame(web, replacement);
        assertEquals("https://game5.example:8443", shadowOf(replacement).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.renderer_restart), ShadowToast.getTextOfLatestToast());

        // A switch to another server takes that server's grant, not the first one's.
        client = shadowOf(replacement).getWebViewClient();
        controller.newIntent(server("https://game8.example"));
        assertFalse(Harness.proceeds(client, replacement, "https://game8.example/x"));
        controller.newIntent(server("https://game9.example").putExtra(GameActivity.EXTRA_INSECURE, true));
        assertTrue(Harness.proceeds(client, replacement, "https://game9.example/x"));
    }

    @Test
    public void backGoesToTheGamesBackMenuFirst() {
        GameActivity activity = open(server("http://game5.example:8080"));
        // Back must be handed to the game's "__spBackMenu" function first.
        Harness.assertBackOfferedFirst(activity, web(activity), "__spBackMenu");
    }
}
