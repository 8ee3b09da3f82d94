/*
 * Unit checks of the app's parsing and validation rules: server address normalization, the
 * recent-servers store, update offers, asset-pack documents and unpacking, the asset cache's path
 * mapping, resource inventories, download URLs, probe messages, bundled assets and asset
 * manifests. Robolectric supplies a real application Context, SharedPreferences and AssetManager.
 * Most tests call static helpers directly and build the files they need first. Only the manifest
 * test starts its own stub server through Harness.Stub.
 */
package io.github.quavalio.strongholdprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverAddressesAreNormalized() {
        assertEquals("http://host:8080/game", ServerUrl.normalize(" host:8080/game/ "));
        assertEquals("https://host", ServerUrl.normalize("HTTPS://host/"));
        assertNull(ServerUrl.normalize("ftp://host"));
        assertNull(ServerUrl.normalize("http://"));
        // origin keeps scheme, host and port and drops the path; hasSubPath is false for a bare
        // "/".
        assertEquals("https://host:8443", ServerUrl.origin("https://host:8443/a/b"));
        assertTrue(ServerUrl.hasSubPath("http://h/x"));
        assertFalse(ServerUrl.hasSubPath("http://h/"));
    }

    @Test
    public void storedServersKeepEightRecentsAndSurviveCorruptData() {
        ServerStore store = new ServerStore(context);
        // Remembers h0 through h9, then h5 again. The cap of 8 leaves h9..h2, and re-remembering
        // h5 moves it to the front: h5, h9, h8, h7, h6, h4, h3, h2, so h1 is gone.
        for (int i = 0; i < 10; i++) store.remember("http://h" + i);
        store.remember("http://h5");
        List<String> recents = store.recents();
        assertEquals(8, recents.size());
        assertEquals("http://h5", recents.get(0));
        assertFalse(recents.contains("http://h1"));
        store.setLastBuild("b1");
        // An empty build name does not replace the stored one.
        store.setLastBuild("");
        assertEquals("b1", store.lastBuild());
        // Writes malformed JSON straight into the store's preferences; recents must then come back
        // empty instead of throwing.
        context.getSharedPreferences("sp.shell", Context.MODE_PRIVATE).edit().putString("recents", "{").commit();
        assertTrue(store.recents().isEmpty());
        // A null host is never allowed a self-signed certificate.
        assertFalse(store.allowSelfSigned(null));
    }

    @Test
    public void updateOffersNeedASourceAndANewerVersion() {
        // An offer for 0.1.14 (code 114) with available set but no download source yet; each case
        // below appends a different source.
        String base = "{\"available\":true,\"versionName\":\"0.1.14\",\"versionCode\":114";
        // With no source, with an apk name that climbs out of its folder, or with a file: URL, the
        // offer is not available.
        assertFalse(AppUpdate.parse(base + "}").available);
        assertFalse(AppUpdate.parse(base + ",\"apk\":{\"name\":\"../x.apk\"}}").available);
        assertFalse(AppUpdate.parse(base + ",\"url\":\"file:///x.apk\"}").available);
        // A hosted apk counts as a source, and the sha1 " AB " is trimmed and lower-cased to "ab".
        AppUpdate.Decision d = AppUpdate.parse(base + ",\"hosted\":true,\"apk\":{\"name\":\"a.apk\",\"sha1\":\" AB \"}}");
        assertTrue(d.available);
        assertEquals("ab", d.sha1);
        // A hosted apk resolves to <server>/update/<name>, with the server's trailing slash not
        // doubled.
        assertEquals(List.of("http://core/update/a.apk"), AppUpdate.sources("http://core/", d));
        // The offer's code 114 beats installed code 113 even though the installed name 9.9.9 is
        // higher. With versionCode zeroed and names equal, the offer is not newer.
        assertTrue(AppUpdate.isNewer(d, 113, "9.9.9"));
        d.versionCode = 0;
        assertFalse(AppUpdate.isNewer(d, 113, "0.1.14"));
        // Names compare numerically per component (10 > 9), and missing trailing components count
        // as zero, so 1.2 equals 1.2.0.
        assertTrue(AppUpdate.compareNames("1.10", "1.9") > 0);
        assertEquals(0, AppUpdate.compareNames("1.2", "1.2.0"));
    }

    @Test
    public void packDocumentsAndEntriesAreChecked() throws Exception {
        String doc = "{\"version\":1,\"tag\":\"t\",\"files\":1,\"bytes\":3,\"zip\":{\"bytes\":9,\"sha1\":\"s\"},"
                + "\"url\":\"ftp://x\",\"githubUrl\":\"https://github.com/o/r/releases/download/v1/a.zip\"}";
        AssetPack.Meta meta = AssetPack.parse(doc);
        // The ftp url is dropped to "" while the GitHub release URL is kept.
        assertEquals("", meta.url);
        assertEquals("https://github.com/o/r/releases/download/v1/a.zip", meta.githubUrl);
        // Only version 1 documents are accepted, and a pack declaring zero files is rejected.
        assertNull(AssetPack.parse(doc.replace("\"version\":1", "\"version\":2")));
        assertNull(AssetPack.parse(doc.replace("\"files\":1", "\"files\":0")));
        // Backslashes become slashes; paths with ".." or outside assets/ give null.
        assertEquals("assets/a/b.png", AssetPack.entryPath("assets\\a\\b.png"));
        assertNull(AssetPack.entryPath("assets/../x"));
        assertNull(AssetPack.entryPath("other/x"));

        // A pack with one entry under assets/ and one outside it.
        File zip = File.createTempFile("pack", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/a.txt"));
            out.write("abc".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("x".getBytes("UTF-8"));
        }
        File target = new File(context.getFilesDir(), "unpack");
        // The entry outside assets/ is counted as skipped and not written, so one file is unpacked
        // and one skipped.
        AssetPack.Unpacked done = AssetPack.unpack(zip, target, null, null);
        assertTrue(done.complete);
        assertEquals(1, done.files);
        assertEquals(1, done.skipped);
        // The tag recorded by markInstalled is what installedTag reads back.
        AssetPack.markInstalled(target, meta);
        assertEquals("t", AssetPack.installedTag(target));
    }

    @Test
    public void cachePathsAndTheAudioAlias() throws Exception {
        // Query and fragment are stripped and the leading slash dropped; only paths under assets/
        // map, and ".." is refused.
        assertEquals("assets/a.png", AssetCache.relative("/assets/a.png?v=2#x"));
        assertNull(AssetCache.relative("/index.html"));
        assertNull(AssetCache.relative("/assets/../x"));
        // The build "b/1" becomes the directory name "b1", and the origin loses its trailing
        // slash.
        AssetCache cache = new AssetCache(context, "http://h/", "b/1");
        assertEquals("b1", cache.root().getName());
        assertEquals("http://h", cache.origin());
        File ogg = new File(cache.root(), "assets/audio/theme.ogg");
        ogg.getParentFile().mkdirs();
        new FileOutputStream(ogg).close();
        // Audio alias: /media/theme finds assets/audio/theme.ogg, so the query is ignored and an
        // extension is matched.
        assertEquals(ogg, cache.find("/media/theme?x"));
        File media = new File(cache.root(), "media/Theme");
        media.getParentFile().mkdirs();
        new FileOutputStream(media).close();
        // The reverse direction: /assets/audio/Theme.MP3 finds media/Theme, dropping an upper-case
        // extension.
        assertEquals(media, cache.find("/assets/audio/Theme.MP3"));
    }

    @Test
    public void inventoriesMustMatchTheFilesOnDisk() throws Exception {
        // The root comes from AssetCache, so the inventory is checked against the cache's own
        // layout.
        File root = new AssetCache(context, "http://h", "inv").root();
        File file = new File(root, "assets/x.txt");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("12345".getBytes("UTF-8"));
        }
        // The inventory maps a relative path to a byte size. Only the exact size (5 for "12345")
        // passes; a wrong size, a missing file or an empty inventory fails.
        assertTrue(ResourceFiles.valid(root, new JSONObject("{\"assets/x.txt\":5}")));
        assertFalse(ResourceFiles.valid(root, new JSONObject("{\"assets/x.txt\":4}")));
        assertFalse(ResourceFiles.valid(root, new JSONObject("{\"media/x\":5}")));
        assertFalse(ResourceFiles.valid(root, new JSONObject()));
        // Manifests name only /data/assets.json, so save must throw IOException for the missing
        // local manifest and leave the root not complete.
        JSONObject manifests = new JSONObject("{\"/data/assets.json\":{}}");
        try {
            ResourceFiles.save(root, manifests, new JSONObject("{\"assets/x.txt\":5}"));
            throw new AssertionError("saved without the local manifest");
        } catch (java.io.IOException expected) {
            assertFalse(ResourceFiles.complete(root));
        }
    }

    @Test
    public void downloadSourcesAndRanges() {
        // Only https GitHub release-download URLs with the given suffix pass; an encoded slash in
        // the file name is refused.
        assertTrue(GithubDownloads.validGithub("https://github.com/o/r/releases/download/v1/a.apk", ".apk"));
        assertFalse(GithubDownloads.validGithub("https://github.com/o/r/releases/download/v1/a%2Fb.apk", ".apk"));
        assertFalse(GithubDownloads.validGithub("http://github.com/o/r/releases/download/v1/a.apk", ".apk"));
        // No proxy is built for a private-address base. A mirror base is lower-cased, loses its
        // trailing slash, and gets the full GitHub URL appended.
        assertNull(GithubDownloads.proxy("https://192.168.1.2", "https://github.com/o/r/releases/download/v1/a.apk"));
        assertEquals("https://mirror.example/https://github.com/o/r/releases/download/v1/a.apk",
                GithubDownloads.proxy("https://Mirror.example/", "https://github.com/o/r/releases/download/v1/a.apk"));
        // Origins must match in scheme as well as host and port.
        assertTrue(GithubDownloads.sameOrigin("http://h:1/a", "http://h:1/b"));
        assertFalse(GithubDownloads.sameOrigin("http://h:1/a", "https://h:1/a"));
    }

    @Test
    public void probeMessagesAndCertificateRules() {
        // describe joins the status, whether an HTML page came back and its title, and the Server
        // header. title matches the tag in any case and collapses whitespace.
        assertEquals("HTTP 404（返回的是网页：Not Found） · Server: edge",
                HealthProbe.describe(404, true, "Not Found", "edge"));
        assertEquals("HTTP 200，但返回的不是 JSON", HealthProbe.describe(200, false, null, null));
        assertEquals("a b", HealthProbe.title("<html><TITLE>\n a \n b </title>"));
        assertTrue(HealthProbe.friendly(new java.net.ConnectException("Connection refused")).startsWith("连接被拒绝"));
        // WebView certificate leniency needs both hosts equal ignoring case and the allow flag
        // set.
        assertTrue(TlsPolicy.allowWebView("Host", "host", true));
        assertFalse(TlsPolicy.allowWebView("host", "other", true));
        assertFalse(TlsPolicy.allowWebView("host", "host", false));
        // A handshake message with no known pattern gives null.
        assertNull(TlsPolicy.describeHandshake("connection reset"));
    }

    @Test
    public void bundlePathsAndTypes() throws Exception {
        // Directory paths map to their index.html, and every path is placed under web/.
        assertEquals("web/index.html", WebBundle.assetPath("/"));
        assertEquals("web/docs/index.html", WebBundle.assetPath("/docs/"));
        assertEquals("web/connect.html", WebBundle.assetPath("/connect.html"));
        // The MIME type is chosen by the lower-cased extension; a path without an extension gets
        // application/octet-stream.
        assertEquals("text/javascript; charset=utf-8", WebBundle.mime("/a/B.MJS"));
        assertEquals("application/octet-stream", WebBundle.mime("/media/theme"));
        // No bundle has been added yet: nothing is present, the tag is "", and lookups, including
        // a null name, give null.
        WebBundle none = WebBundle.open(context);
        assertFalse(none.present());
        assertEquals("", none.assetTag());
        assertNull(none.assetPathFor("/assets/a.png"));
        assertNull(none.open((String) null));
        assertNull(none.open("web/missing.html"));
        // After adding a bundle tagged b1 with one asset, the query is stripped and the path maps
        // under web/; non-asset paths still give null.
        Harness.bundle(context, Harness.bundleJson("b1"), "assets/a.png", "png");
        WebBundle bundled = WebBundle.open(context);
        assertEquals("b1", bundled.assetTag());
        assertEquals("web/assets/a.png", bundled.assetPathFor("/assets/a.png?v=1"));
        assertNull(bundled.assetPathFor("/index.html"));
    }

    @Test
    public void manifestsNameTheAssetPathsOnce() throws Exception {
        try (Harness.Stub stub = Harness.Stub.start()) {
            // The sample site's manifests list these three asset paths, in this order.
            assertEquals(List.of("/assets/img/logo.svg", "/assets/ui/theme.css", "/assets/maps/plain.json"),
                    AssetManifest.fetchAll(stub.url, false));
            assertNull(AssetManifest.get(stub.url + "/data/none.json", false));
            // Works because the server serves the copied folder live; without local-assets.json,
            // fetchAll returns no paths at all.
            new File(stub.site.toFile(), "data/local-assets.json").delete();
            assertTrue(AssetManifest.fetchAll(stub.url, false).isEmpty());
        }
    }
}
