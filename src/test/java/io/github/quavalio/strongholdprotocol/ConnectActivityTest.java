/*
 * Checks ConnectActivity, whose WebView loads connect.html from a loopback server and talks to the
 * shell through a ConnectBridge registered as "SPConnect". Bridge calls answer asynchronously by
 * calling the page's event function; Harness.Page records those calls, so tests await a kind and
 * state and then read the event's fields. The tests cover the load-error strip, the state JSON
 * built from ServerStore, each probe outcome against the stub server, the settings, the handoff to
 * GameActivity in enterGame, intents pushed to the page, back handling, and the WebView client's
 * rules for certificates, links and a crashed renderer. The controller field is kept so recreate
 * and newIntent act on the activity the test opened.
 */
package io.github.quavalio.strongholdprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest extends Harness.WithStub {
    private static final String EVENT = ConnectBridge.EVENT_FN;
    private ActivityController<ConnectActivity> controller;

    private ConnectActivity open(Intent intent) {
        controller = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        return controller.get();
    }

    private static WebView web(ConnectActivity activity) {
        // The WebView is the only child of webhost and is replaced when its renderer dies, so
        // tests fetch it again instead of caching it.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.webhost)).getChildAt(0);
    }

    private static ConnectBridge bridge(ConnectActivity activity) {
        return (ConnectBridge) shadowOf(web(activity)).getJavascriptInterface("SPConnect");
    }

    @Test
    public void opensTheConsoleFromTheLoopbackServerAndRetriesAFailedLoad() throws Exception {
        ConnectActivity activity = open(new Intent());
        WebView web = web(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/connect\\.html"));
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/web/connect.html")),
                StandardCharsets.UTF_8);
        // The loopback server must return the packaged connect.html unchanged, compared as UTF-8
        // text.
        assertEquals(page, Harness.get(url));

        View strip = activity.findViewById(R.id.error_box);
        assertEquals(View.GONE, strip.getVisibility());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A request flagged false leaves the strip hidden; only the request flagged true shows it,
        // with the load_failed text at the start.
        client.onReceivedError(web, Harness.request(url, false), null);
        assertEquals(View.GONE, strip.getVisibility());
        client.onReceivedError(web, Harness.request(url, true), null);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.error_text)).getText().toString()
                .startsWith(activity.getString(R.string.load_failed)));

        // Loading about:blank first makes the retry visible: afterwards the last loaded URL must
        // be the console again.
        web.loadUrl("about:blank");
        activity.findViewById(R.id.error_retry).performClick();
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void stateDescribesTheShellAndTheStoredServers() throws Exception {
        // The store is filled before the activity opens, so state() has to reflect what was stored
        // earlier.
        ServerStore store = new ServerStore(org.robolectric.RuntimeEnvironment.getApplication());
        store.setLast("http://game2.example:8080");
        store.remember("http://game2.example:8080");
        store.setLastBuild("b7");
        JSONObject state = new JSONObject(bridge(open(new Intent())).state());
        assertEquals("android", state.getString("platform"));
        assertEquals("0.1.13", state.getString("shell"));
        // No bundle is written in this test, so bundle is null and bundledAssets is false.
        assertTrue(state.isNull("bundle"));
        assertFalse(state.getBoolean("bundledAssets"));
        assertFalse(state.getBoolean("autoConnect"));
        assertEquals("http://game2.example:8080", state.getString("last"));
        assertEquals("b7", state.getString("lastBuild"));
        assertEquals("http://game2.example:8080", state.getJSONArray("recents").getString(0));
        // The diagnostics text must include the fixed notice the shell writes for an APK without a
        // bundled client.
        assertTrue(state.getString("diagnostics").contains("这个安装包不含内置客户端"));
    }

    @Test
    public void probeReportsEachKindOfAnswer() throws Exception {
        ConnectActivity activity = open(new Intent());
        ConnectBridge bridge = bridge(activity);
        Harness.Page page = new Harness.Page(web(activity));

        // A scheme other than http or https fails at once with bad_address, before any network
        // request.
        bridge.probe("ftp://nowhere");
        JSONObject bad = page.await(EVENT, "probe", "error");
        assertEquals("bad_address", bad.getString("code"));

        bridge.probe(stub.url.replace("http://", ""));
        JSONObject ok = page.await(EVENT, "probe", "ok");
        List<JSONObject> events = page.events(EVENT);
        // The event just before "ok" must be the "probing" state.
        assertEquals("probing", events.get(events.size() - 2).getString("state"));
        assertEquals(stub.url, ok.getString("url"));
        assertEquals("b0114", ok.getString("build"));
        assertEquals("t1", ok.getString("assetTag"));
        // build, assetTag, rooms and the update text all come from the stub's answers.
        assertEquals(2, ok.getInt("rooms"));
        assertTrue(ok.getString("update").contains("0.1.14"));

        // A reachable server that does not answer as a game fails with notGame set and unreachable
        // clear.
        bridge.probe(stub.url + "/web-page");
        JSONObject other = page.await(EVENT, "probe", "failed");
        assertTrue(other.getBoolean("notGame"));
        assertFalse(other.getBoolean("unreachable"));
        // Clearing the recorded scripts keeps the next await from matching the earlier "failed"
        // event.
        page.scripts.clear();

        int closed;
        // The socket is closed before the probe, so its port refuses the connection and the probe
        // reports unreachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        bridge.probe("http://127.0.0.1:" + closed);
        JSONObject refused = page.await(EVENT, "probe", "failed");
        assertTrue(refused.getBoolean("unreachable"));
        assertFalse(refused.getBoolean("notGame"));
    }

    @Test
    public void setSettingStoresEachSetting() throws Exception {
        ConnectActivity activity = open(new Intent());
        ConnectBridge bridge = bridge(activity);
        ServerStore store = new ServerStore(activity);

        // Only the value "1" turns autoConnect on; any other value, such as "yes", turns it off.
        bridge.setSetting("autoConnect", "1");
        assertTrue(store.autoConnect());
        assertTrue(new JSONObject(bridge.state()).getBoolean("autoConnect"));
        bridge.setSetting("autoConnect", "yes");
        assertFalse(store.autoConnect());

        // The most recent remembered server comes first.
        bridge.setSetting("remember", "https://a.example");
        bridge.setSetting("remember", "https://b.example");
        assertEquals(List.of("https://b.example", "https://a.example"), store.recents());
        bridge.setSetting("forget", "https://b.example");
        assertEquals(List.of("https://a.example"), store.recents());

        // The value is the origin and a flag separated by a newline: "1" grants, "0" revokes, and
        // a missing flag also revokes. The lookup ignores the case of the host.
        bridge.setSetting("allowSelfSigned", "https://a.example\n1");
        assertTrue(store.allowSelfSigned("https://A.example"));
        bridge.setSetting("allowSelfSigned", "https://a.example\n0");
        assertFalse(store.allowSelfSigned("https://a.example"));
        bridge.setSetting("allowSelfSigned", "https://a.example");
        assertFalse(store.allowSelfSigned("https://a.example"));
    }

    @Test
    public void enterGameStoresTheServerAndHandsTheProbeToTheGame() throws Exception {
        ConnectActivity activity = open(new Intent());
        ConnectBridge bridge = bridge(activity);
        Harness.Page page = new Harness.Page(web(activity));
        // The grant and a finished probe come first, so enterGame has a probe result to hand on.
        bridge.setSetting("allowSelfSigned", stub.url + "\n1");
        bridge.probe(stub.url);
        page.await(EVENT, "probe", "ok");

        // Another server than the probed one gets none of the probe's build or answer.
        bridge.enterGame("game9.example");
        // enterGame starts the game through posted work, so the page is pumped before the started
        // intent is read.
        page.pump();
        Intent unprobed = shadowOf(activity).getNextStartedActivity();
        assertNull(unprobed.getStringExtra(GameActivity.EXTRA_BUILD));
        assertNull(unprobed.getStringExtra(GameActivity.EXTRA_APP));
        assertNull(new ServerStore(activity).lastBuild());

        // The trailing slash normalises to the probed origin, so this entry takes over the probe's
        // build, app version, tag, runtime ID and update answer.
        bridge.enterGame(stub.url + "/");
        page.pump();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(stub.url, game.getStringExtra(GameActivity.EXTRA_SERVER));
        assertEquals("b0114", game.getStringExtra(GameActivity.EXTRA_BUILD));
        // The self-signed grant stored above is passed on as EXTRA_INSECURE.
        assertTrue(game.getBooleanExtra(GameActivity.EXTRA_INSECURE, false));
        assertEquals("0.1.14", game.getStringExtra(GameActivity.EXTRA_APP));
        assertEquals("t1", game.getStringExtra(GameActivity.EXTRA_TAG));
        assertEquals(64, game.getStringExtra(GameActivity.EXTRA_RUNTIME).length());
        assertTrue(game.getStringExtra(GameActivity.EXTRA_UPDATE).contains("\"versionCode\":114"));

        ServerStore store = new ServerStore(activity);
        assertEquals(stub.url, store.last());
        assertEquals(stub.url, store.recents().get(0));
        assertEquals("b0114", store.lastBuild());

        // A blank address fails with bad_address and starts no activity.
        bridge.enterGame("  ");
        assertEquals("bad_address", page.await(EVENT, "enter", "error").getString("code"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void quitFinishesAndFocusIsAnswered() throws Exception {
        ConnectActivity activity = open(new Intent());
        Harness.Page page = new Harness.Page(web(activity));
        // focusAddress answers through the page's event function with a "focus" event.
        bridge(activity).focusAddress();
        page.await(EVENT, "focus", "focus");
        assertFalse(activity.isFinishing());
        // The activity only finishes once posted work runs, hence the pump before the check.
        bridge(activity).quit();
        page.pump();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aHandedInServerReachesThePageOnceLoadedAlsoAfterRecreation() throws Exception {
        // The raw address keeps its spaces, so the test can check that the page gets it unchanged
        // next to the normalised form.
        Intent intent = new Intent().putExtra(ConnectActivity.EXTRA_SERVER, " game9.example:7000 ")
                .putExtra(ConnectActivity.EXTRA_EDIT, true);
        ConnectActivity activity = open(intent);
        WebView web = web(activity);
        Harness.Page page = new Harness.Page(web);
        // Nothing is pushed before the page has finished loading.
        assertTrue(page.events("__spConnectIntent").isEmpty());

        // After recreation the handed-in server must still reach the page; onPageFinished is
        // called by hand because nothing loads pages under Robolectric.
        controller.recreate();
        activity = controller.get();
        web = web(activity);
        page = new Harness.Page(web);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        List<JSONObject> pushed = page.events("__spConnectIntent");
        assertEquals(1, pushed.size());
        assertEquals(" game9.example:7000 ", pushed.get(0).getString("url"));
        assertEquals("http://game9.example:7000", pushed.get(0).getString("normalized"));
        assertTrue(pushed.get(0).getBoolean("edit"));

        // Once loaded, a new intent is pushed at once.
        controller.newIntent(new Intent().putExtra(ConnectActivity.EXTRA_SERVER, "ftp://host"));
        pushed = page.events("__spConnectIntent");
        assertEquals(2, pushed.size());
        assertTrue(pushed.get(1).isNull("normalized"));
        assertFalse(pushed.get(1).getBoolean("edit"));
    }

    @Test
    public void backIsOfferedToThePageFirst() {
        ConnectActivity activity = open(new Intent());
        // Back must be handed to the page's "__spConnectBack" function first.
        Harness.assertBackOfferedFirst(activity, web(activity), "__spConnectBack");
    }

    @Test
    public void webViewRulesForCertificatesLinksAndADeadRenderer() {
        ConnectActivity activity = open(new Intent());
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ServerStore store = new ServerStore(activity);
        // The self-signed grant covers only the remembered origin; certificate errors from other
        // hosts are refused.
        store.remember("https://self.example:8443");
        store.setAllowSelfSigned("https://self.example:8443", true);
        assertFalse(Harness.proceeds(client, web, "https://other.example/x"));
        assertTrue(Harness.proceeds(client, web, "https://self.example:8443/healthz"));

        // Loopback URLs stay in the WebView, while other links open in an external ACTION_VIEW
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(web, Harness.request("http://127.0.0.1:1/x", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Harness.request("https://docs.example/help", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://docs.example/help", browser.getDataString());

        String url = shadowOf(web).getLastLoadedUrl();
        // After a crashed renderer the client reports the crash as handled, puts in a new WebView,
        // reloads the same URL and registers the bridge again.
        assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        WebView replacement = web(activity);
        assertNotSame(web, replacement);
        assertEquals(url, shadowOf(replacement).getLastLoadedUrl());
        assertTrue(shadowOf(replacement).getJavascriptInterface("SPConnect") instanceof ConnectBridge);
    }
}
