/*
 * End-to-end checks of the in-app update flow. A GameActivity is opened against the class's stub
 * server, whose healthz file advertises version 0.1.14 above the bundled 0.1.13 client. Each test
 * drives the ShellBridge methods the page calls and waits for events named by
 * UpdateCenter.EVENT_FN, with kinds such as "server" and "app". All tests share one server and
 * site folder, so the test that edits healthz restores it in a finally block.
 */
package io.github.quavalio.strongholdprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends Harness.WithStub {
    private static final String EVENT = UpdateCenter.EVENT_FN;
    private static final String APK = "strongholdprotocol-0.1.14.apk";
    /**
     * Kept in a field so the install test can pause and resume the same activity.
     */
    private ActivityController<GameActivity> controller;

    private GameActivity open(Intent intent) throws Exception {
        // The bundle has no asset tag, so bundle.json carries no assets block.
        Harness.bundle(RuntimeEnvironment.getApplication(), Harness.bundleJson(null));
        controller = Robolectric.buildActivity(GameActivity.class, intent);
        return GameActivityTest.openLocal(controller);
    }

    private static Intent server() {
        return new Intent().putExtra(GameActivity.EXTRA_SERVER, stub.url);
    }

    /**
     * Reads the same file the server serves, so offers built here match what the activity
     * receives.
     */
    private static JSONObject healthz() throws Exception {
        return new JSONObject(Files.readString(stub.site.resolve("healthz")));
    }

    private static byte[] published() throws Exception {
        return Files.readAllBytes(stub.site.resolve("update/" + APK));
    }

    @Test
    public void checkShowsTheOfferAndRefreshReprobesTheServer() throws Exception {
        GameActivity activity = open(server());
        ShellBridge host = GameActivityTest.host(activity);
        // checkUpdate answers synchronously with a JSON status. The sample offer is available,
        // required, known, downloadable and not yet downloaded.
        JSONObject status = new JSONObject(host.checkUpdate());
        assertTrue(status.getBoolean("available"));
        assertTrue(status.getBoolean("required"));
        assertFalse(status.getBoolean("unknown"));
        assertTrue(status.getBoolean("downloadable"));
        assertFalse(status.getBoolean("downloaded"));
        assertEquals("0.1.14", status.getString("version"));
        assertEquals(APK, status.getJSONObject("apk").getString("name"));

        Path file = stub.site.resolve("healthz");
        String original = Files.readString(file);
        // Bumping the served build to b0115 makes the "server" event prove that refreshUpdate
        // probed the server again. The finally block restores the file for the other tests.
        Files.writeString(file, original.replace("\"build\":\"b0114\"", "\"build\":\"b0115\""));
        try {
            // Created before the refresh, so only scripts from then on are recorded.
            Harness.Page page = new Harness.Page(GameActivityTest.web(activity));
            host.refreshUpdate();
            JSONObject server = page.await(EVENT, "server", null);
            assertEquals("b0115", server.getString("build"));
            assertEquals("t1", server.getString("tag"));
        } finally {
            Files.writeString(file, original);
        }
    }

    @Test
    public void downloadResumesAndChecksTheApk() throws Exception {
        GameActivity activity = open(server());
        // Parsed from the published JSON, so fileFor and partFor name the same files the activity
        // uses.
        AppUpdate.Decision offer = AppUpdate.parse(healthz().getJSONObject("update").toString());
        File apk = AppUpdate.fileFor(activity, offer);
        File part = AppUpdate.partFor(apk);
        apk.getParentFile().mkdirs();
        // Binds the part file to a version:runtimeId:apkBytes:sha1 key and its source URL, so the
        // download is expected to continue from the 300 bytes already there.
        GithubDownloads.bindPart(part, offer.versionName + ":" + offer.runtimeId + ":" + offer.apkBytes
                + ":" + offer.sha1, stub.url + AppUpdate.UPDATE_DIR + APK);
        try (FileOutputStream out = new FileOutputStream(part)) {
            // The first 300 bytes of the real APK; the finished file must equal the whole
            // published APK, and the part file must be gone.
            out.write(Arrays.copyOf(published(), 300));
        }

        Harness.Page page = new Harness.Page(GameActivityTest.web(activity));
        GameActivityTest.host(activity).startUpdateDownload();
        page.await(EVENT, "app", "done");
        assertArrayEquals(published(), Files.readAllBytes(apk.toPath()));
        assertFalse(part.exists());
        assertTrue(new JSONObject(GameActivityTest.host(activity).checkUpdate()).getBoolean("downloaded"));
        // A download for code 114 does not count as completed for an offer raised to 115.
        offer.versionCode = 115;
        assertNull(AppUpdate.completed(activity, offer));

        // An offer whose sha1 the published file doesn't match.
        JSONObject update = healthz().getJSONObject("update");
        update.getJSONObject("apk").put("sha1", "0".repeat(40));
        // A second activity gets the altered offer, tag and runtimeId through extras; its download
        // must end in the "corrupt" state.
        GameActivity other = open(server().putExtra(GameActivity.EXTRA_TAG, "t1")
                .putExtra(GameActivity.EXTRA_UPDATE, update.toString())
                .putExtra(GameActivity.EXTRA_RUNTIME, update.getString("runtimeId")));
        page = new Harness.Page(GameActivityTest.web(other));
        GameActivityTest.host(other).startUpdateDownload();
        page.await(EVENT, "app", "corrupt");
    }

    @Test
    public void installAsksForThePermissionThenHandsTheApkToTheInstaller() throws Exception {
        GameActivity activity = open(server());
        ShellBridge host = GameActivityTest.host(activity);
        Harness.Page page = new Harness.Page(GameActivityTest.web(activity));
        // Downloads first, so there is an APK to install.
        host.startUpdateDownload();
        page.await(EVENT, "app", "done");

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Without permission to request installs, installUpdate answers "permission" and does not
        // start an installer.
        packages.setCanRequestPackageInstalls(false);
        assertEquals("permission", host.installUpdate());

        File apk = new File(AppUpdate.dir(activity), APK);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(ApkProvider.uriFor(apk), AppUpdate.APK_MIME);
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "com.android.packageinstaller.InstallStart";
        // Registers an installer for ACTION_VIEW of the APK content URI, so Robolectric's package
        // manager can resolve the intent.
        packages.addResolveInfoForIntent(view, installer);
        packages.setCanRequestPackageInstalls(true);
        // Once permission is granted, pausing and resuming makes the pending install go ahead and
        // launch the installer.
        controller.pause().resume();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://" + ApkProvider.AUTHORITY + "/" + APK, started.getDataString());
        assertEquals(AppUpdate.APK_MIME, started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider must stream exactly the published bytes and report its display name and
        // size in a query.
        try (InputStream in = activity.getContentResolver().openInputStream(started.getData())) {
            assertArrayEquals(published(), WebBundle.readAll(in));
        }
        try (Cursor cursor = activity.getContentResolver().query(started.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(APK, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(published().length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // With the installer launched, a further call reports "installing".
        assertEquals("installing", host.installUpdate());
    }
}
