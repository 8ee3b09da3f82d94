/*
 * Shared plumbing for the Robolectric tests. It starts a stub game server as a separate JVM
 * process on a temporary copy of a sample site, and injects a generated web-client bundle into the
 * application's AssetManager. It also fakes WebView requests and certificate errors, and captures
 * each script the WebView evaluates so tests can wait for page events. WithStub gives every
 * subclass one server for the whole class, so tests in that class share one site folder. Page,
 * await and until drive the main looper by hand between short sleeps, giving work on other threads
 * time to post results. The build must set the system properties stub.server and stub.site.
 */
package io.github.quavalio.strongholdprotocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the stand-in game server, a bundled client as input, and the page's view of events. */
public final class Harness {
    private Harness() {}

    /** A test class with its own stand-in game server. */
    public abstract static class WithStub {
        static Stub stub;

        @BeforeClass
        public static void startStub() throws Exception {
            stub = Stub.start();
        }

        @AfterClass
        public static void stopStub() {
            stub.close();
        }
    }

    /** The stand-in game server (stubs/GameServer.java) serving a copy of the sample folder. */
    static final class Stub implements AutoCloseable {
        final Process process;
        final String url;
        /**
         * Root of the served folder; the server reads it live, so a test that edits or deletes a
         * file here changes what later requests return.
         */
        final Path site;

        Stub(Path site) throws Exception {
            this.site = site;
            // Runs the same JVM the tests use (found via java.home) on the server source named by
            // stub.server, with the site folder as its only argument.
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            process = new ProcessBuilder(java, System.getProperty("stub.server"), site.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line == null || !line.startsWith("listening on ")) fail("stub server: " + line);
            url = line.substring("listening on ".length());
        }

        /** A stub on a fresh copy of the sample folder, which the test may change. */
        static Stub start() throws Exception {
            // Every call gets its own temporary copy, so a test that deletes or rewrites served
            // files leaves the sample folder untouched.
            Path copy = Files.createTempDirectory("site");
            copy(Paths.get(System.getProperty("stub.site")), copy);
            return new Stub(copy);
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /**
     * Files.walk yields each directory before its contents, so parents exist before files are
     * copied in. The first path is `from` itself, which maps to `to`, and createDirectories
     * accepts a `to` that already exists; Files.copy without options throws if a target file
     * already exists.
     */
    static void copy(Path from, Path to) throws Exception {
        try (var walk = Files.walk(from)) {
            // The cast to Iterable lets the stream feed a for-each loop while try-with-resources
            // still closes it.
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    /**
     * Builds a minimal fake WebView request to hand to WebViewClient callbacks: a GET with no
     * headers, a user gesture, not a redirect, for the given URL and frame.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Whether the client lets a certificate error on {@code url} proceed (else it must cancel). */
    static boolean proceeds(WebViewClient client, WebView web, String url) {
        // Slot 0 records proceed and slot 1 records cancel; an array because the anonymous handler
        // can only capture effectively final locals.
        boolean[] answered = new boolean[2];
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void proceed() { answered[0] = true; }
            @Override public void cancel() { answered[1] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
        // Exactly one answer is required, and synchronously: neither call or both calls fail the
        // test.
        assertTrue(answered[0] != answered[1]);
        return answered[0];
    }

    static void delete(File f) {
        File[] kids = f.listFiles();
        // listFiles returns null for a plain file, so recursion stops there; results of
        // File.delete are ignored.
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    /**
     * Adds a bundled game client to the app's assets: web/bundle.json plus the given files
     * (name, content pairs) under assets/web/.
     */
    static void bundle(Context context, String bundleJson, String... files) throws Exception {
        // The zip uses an APK-like layout, with assets/ at the top, so the AssetManager serves its
        // entries under asset names starting with web/.
        File zip = File.createTempFile("bundle", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/web/bundle.json"));
            out.write(bundleJson.getBytes(StandardCharsets.UTF_8));
            // Varargs come as name/content pairs; a trailing name without content is ignored. For
            // example, ("assets/a.png", "png") becomes the entry assets/web/assets/a.png.
            for (int i = 0; i + 1 < files.length; i += 2) {
                out.putNextEntry(new ZipEntry("assets/web/" + files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        AssetManager assets = context.getAssets();
        // addAssetPath is not public API, so it is called reflectively. It adds the zip to the
        // live AssetManager, so WebBundle.open(context) called afterwards sees the bundle.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
    }

    static final String RUNTIME = "0".repeat(64);

    /**
     * Writes a bundle.json for version 0.1.13, code 113, build b0113, protocol 3. The assets block
     * appears only for a non-null tag, so bundleJson("b1") adds {"tag":"b1","files":1,"bytes":9}.
     * The tag is spliced in unescaped and must not contain quotes.
     */
    static String bundleJson(String assetTag) {
        return "{\"version\":\"0.1.13\",\"versionCode\":113,\"build\":\"b0113\",\"runtimeId\":\"" + RUNTIME
                + "\",\"protocol\":3,\"files\":2,\"bytes\":300"
                + (assetTag == null ? "" : ",\"assets\":{\"tag\":\"" + assetTag + "\",\"files\":1,\"bytes\":9}")
                + "}";
    }

    /** Runs the main looper task by task, recording each script the WebView evaluates. */
    static final class Page {
        final List<String> scripts = new ArrayList<>();
        private final WebView web;
        /**
         * Taken at construction, so a script evaluated before the Page existed is not recorded.
         */
        private String last;

        Page(WebView web) {
            this.web = web;
            last = shadowOf(web).getLastEvaluatedJavascript();
        }

        /**
         * Robolectric exposes only the last evaluated script, so checking after every task catches
         * at most one script per task. The same script repeated back to back is recorded once.
         */
        private void record() {
            String now = shadowOf(web).getLastEvaluatedJavascript();
            if (now != null && !now.equals(last)) scripts.add(now);
            last = now;
        }

        /**
         * Runs queued main-looper tasks one at a time until idle, recording after each one.
         */
        void pump() {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            record();
            while (!looper.isIdle()) {
                looper.runOneTask();
                record();
            }
        }

        /** The events passed to {@code fn} so far, parsed. */
        List<JSONObject> events(String fn) throws Exception {
            // Rescans the whole recorded history each time, so the list holds every matching event
            // since the Page was made, not only new ones.
            pump();
            List<JSONObject> out = new ArrayList<>();
            for (String js : scripts) if (js.startsWith("(window." + fn)) out.add(argument(js));
            return out;
        }

        /** Waits for an event to {@code fn} with the given kind and state (null: any). */
        JSONObject await(String fn, String kind, String state) throws Exception {
            // Each pass of the 30-second loop pumps the looper, checks events, then sleeps 20 ms
            // so work on other threads can progress.
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                for (JSONObject e : events(fn)) {
                    // Returns the earliest recorded match. Kind must match exactly, and a null
                    // state accepts any state.
                    if (kind.equals(e.optString("kind")) && (state == null || state.equals(e.optString("state")))) return e;
                }
                Thread.sleep(20);
            }
            // The failure message lists every recorded script; the return after fail is never
            // reached because fail throws.
            fail("no " + kind + "/" + state + " event; saw " + scripts);
            return null;
        }
    }

    /** The one argument of {@code (window.fn||function(){})("...")}, parsed as the page would. */
    static JSONObject argument(String js) throws Exception {
        // Takes the text between "})(" and the last ')'. For
        // (window.f||function(){})("{\"kind\":\"app\"}") this is a quoted JS string; wrapping it
        // in [ ] lets JSONArray unescape it, and the result is then parsed as the event object.
        String literal = js.substring(js.indexOf("})(") + 3, js.lastIndexOf(')'));
        return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
    }

    /** Back is offered to the page's handler first: "true" keeps the activity, "false" finishes it. */
    static void assertBackOfferedFirst(Activity activity, WebView web, String handler) {
        // The first back press must evaluate a script naming the handler. Answering "true" through
        // the captured callback means the page handled it, so the activity stays.
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(handler));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        // A second press answered "false" lets the activity finish.
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    /**
     * The condition is checked before any idling, so a condition that is already true returns at
     * once. Otherwise the main looper is idled between 20 ms sleeps until the condition holds or
     * 30 seconds pass.
     */
    static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Sends raw HTTP to 127.0.0.1:port and returns everything the server answers until it closes. */
    static String http(int port, String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A 15-second read timeout makes a silent server fail the test instead of hanging it.
            // readAll reads until the server closes, so the request must lead it to close the
            // connection.
            socket.setSoTimeout(15_000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new String(WebBundle.readAll(socket.getInputStream()), StandardCharsets.UTF_8);
        }
    }

    static String get(String url) throws Exception {
        try (InputStream in = new java.net.URL(url).openStream()) {
            return new String(WebBundle.readAll(in), StandardCharsets.UTF_8);
        }
    }
}
