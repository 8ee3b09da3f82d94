/*
 * Drives the game's resource cache through the ShellBridge calls checkAssets, installAssets,
 * clearAssets and applyAssetBuild, checking their JSON answers and the events they send to the
 * page. Each test first writes a bundled client with Harness.bundle, so GameActivity serves the
 * game from its loopback server, and points it at the stub server from Harness.WithStub, which
 * publishes asset tag t1 with three files and build b0114. install waits for the final "done"
 * event, and root gives the cache folder for an origin and tag so ResourceFiles.complete can check
 * it.
 */
package io.github.quavalio.strongholdprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest extends Harness.WithStub {
    /**
     * Harness.Page records the page calls made through this function, so tests can await a given
     * kind and state.
     */
    private static final String EVENT = UpdateCenter.EVENT_FN;
    private static GameActivity open(Intent intent) throws Exception {
        // The bundle must be written before the activity is built, because the bundled client is
        // what makes it serve through the loopback server.
        Harness.bundle(RuntimeEnvironment.getApplication(), Harness.bundleJson(null));
        return GameActivityTest.openLocal(Robolectric.buildActivity(GameActivity.class, intent));
    }

    private static Intent server(String url) {
        return new Intent().putExtra(GameActivity.EXTRA_SERVER, url);
    }

    private static JSONObject check(GameActivity activity) throws Exception {
        return new JSONObject(GameActivityTest.host(activity).checkAssets());
    }

    private static Harness.Page install(GameActivity activity) throws Exception {
        Harness.Page page = new Harness.Page(GameActivityTest.web(activity));
        GameActivityTest.host(activity).installAssets();
        // The done count must match the three files the stub publishes.
        JSONObject done = page.await(EVENT, "assets", "done");
        assertEquals(3, done.getInt("done"));
        return page;
    }

    private static File root(Context context, String origin, String tag) {
        return new AssetCache(context, origin, tag).root();
    }

    @Test
    public void installsThePackAndServesTheCompleteCache() throws Exception {
        GameActivity activity = open(server(stub.url));
        // Before any install, the stub's tag is offered, nothing is installed and the server build
        // comes from the probe.
        JSONObject before = check(activity);
        assertTrue(before.getBoolean("available"));
        assertEquals("t1", before.getString("tag"));
        assertEquals("", before.getString("installed"));
        assertEquals("b0114", before.getString("serverBuild"));

        Harness.Page page = install(activity);
        // With the stub's pack present, install goes through an "unpack" step.
        assertTrue(page.events(EVENT).stream().anyMatch(e -> "unpack".equals(e.optString("state"))));
        JSONObject after = check(activity);
        assertFalse(after.getBoolean("available"));
        assertEquals("t1", after.getString("installed"));
        assertEquals(3, after.getInt("files"));
        assertTrue(ResourceFiles.complete(root(activity, stub.url, "t1")));

        // The loopback answer must equal the server's manifest after a parse and re-serialisation
        // by JSONObject, so the shell serves it in that form and not byte for byte.
        String loopback = shadowOf(GameActivityTest.web(activity)).getLastLoadedUrl();
        assertEquals(new JSONObject(Harness.get(stub.url + "/data/assets.json")).toString(),
                Harness.get(loopback + "data/assets.json"));

        // A second install of a tag that is already complete ends in the "current" state instead
        // of downloading again.
        GameActivityTest.host(activity).installAssets();
        page.await(EVENT, "assets", "current");
    }

    @Test
    public void walksThePublishedManifestsWhenTheServerHasNoPack() throws Exception {
        try (Harness.Stub bare = Harness.Stub.start()) {
            // Without a pack the install has to fall back to walking the published asset
            // manifests, which it reports as a "walk" state.
            Harness.delete(bare.site.resolve("pack").toFile());
            GameActivity activity = open(server(bare.url));
            Harness.Page page = install(activity);
            assertTrue(page.events(EVENT).stream().anyMatch(e -> "walk".equals(e.optString("state"))));
            assertTrue(ResourceFiles.complete(root(activity, bare.url, "t1")));
            assertEquals("t1", check(activity).getString("installed"));
        }
    }

    @Test
    public void clearAssetsEmptiesTheCacheOutsideAMatch() throws Exception {
        GameActivity activity = open(server(stub.url));
        install(activity);
        ShellBridge host = GameActivityTest.host(activity);
        // clearAssets is refused while a match is running and succeeds once it has ended;
        // afterwards the tag is offered again with zero files.
        host.setMatchActive(true);
        assertEquals("failed", host.clearAssets());
        host.setMatchActive(false);
        assertEquals("ok", host.clearAssets());
        JSONObject after = check(activity);
        assertEquals("", after.getString("installed"));
        assertEquals(0, after.getInt("files"));
        assertTrue(after.getBoolean("available"));
    }

    @Test
    public void applyAssetBuildSwitchesOnlyToACompleteBuild() throws Exception {
        // Gives t1 a complete cache, so later activities have a complete build to switch to.
        install(open(server(stub.url)));

        Intent older = server(stub.url).putExtra(GameActivity.EXTRA_TAG, "t0").putExtra(GameActivity.EXTRA_UPDATE, "");
        GameActivity activity = open(older);
        assertEquals("t0", activity.currentBuild());
        int port = Uri.parse(shadowOf(GameActivityTest.web(activity)).getLastLoadedUrl()).getPort();
        ShellBridge host = GameActivityTest.host(activity);

        // t9 has no complete cache, so the call returns the current build and nothing changes.
        assertEquals("t0", host.applyAssetBuild("t9"));
        assertEquals("t0", activity.currentBuild());
        assertEquals("t1", host.applyAssetBuild("t1"));
        // The switch happens in the background, so the test polls; a new loopback port shows the
        // server was restarted for t1.
        Harness.until(() -> "t1".equals(activity.currentBuild()));
        assertNotEquals(port, Uri.parse(shadowOf(GameActivityTest.web(activity)).getLastLoadedUrl()).getPort());

        // The game now starts on the active complete build while a requested one is incomplete.
        GameActivity next = open(server(stub.url).putExtra(GameActivity.EXTRA_TAG, "t5"));
        // t5 is incomplete, so the new activity starts on t1, the complete build left active by
        // the switch.
        assertEquals("t1", next.currentBuild());
    }

    @Test
    public void theGameReportsTheBuildItWasHandedNotTheAssetTag() throws Exception {
        GameActivity activity = open(server(stub.url).putExtra(GameActivity.EXTRA_BUILD, "b-handed")
                .putExtra(GameActivity.EXTRA_TAG, "t1").putExtra(GameActivity.EXTRA_UPDATE, ""));
        // serverBuild comes from the EXTRA_BUILD handed to the activity, not from EXTRA_TAG.
        assertEquals("b-handed", check(activity).getString("serverBuild"));
    }
}
