/*
 * Decides whether an asset cache directory holds a full, verified resource set, and persists the
 * metadata that proves it. Two JSON files in the root, .manifests.json holding the two asset
 * manifests and .inventory.json mapping relative paths to byte lengths, are written by save() and
 * checked by complete(). complete() remembers a success per root, keyed on the modification times
 * of the pack mark and both JSON files, so repeated checks from server threads stay cheap.
 * migrate() can adopt a sibling directory installed under the current or legacy tag by renaming it
 * into an empty cache root.
 */
package io.github.quavalio.strongholdprotocol;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class ResourceFiles {
    /**
     * Root path to the timestamp stamp of its last successful check; concurrent because server
     * worker threads call complete() in parallel.
     */
    private static final Map<String, String> verified = new ConcurrentHashMap<>();

    static JSONObject read(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return new JSONObject(new String(WebBundle.readAll(in), "UTF-8"));
        } catch (Exception e) {
            // A missing, unreadable or malformed file all give null.
            return null;
        }
    }

    static void write(File file, JSONObject data) throws Exception {
        // Writes to a ".part" file and renames it over the target, so a reader never sees half a
        // file; a failed rename throws.
        File tmp = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data.toString().getBytes("UTF-8"));
        }
        if (!tmp.renameTo(file)) throw new IOException("Cannot commit resource metadata");
    }

    static boolean valid(File root, JSONObject inventory) {
        if (inventory == null || inventory.length() == 0) return false;
        Iterator<String> it = inventory.keys();
        while (it.hasNext()) {
            String path = it.next();
            // Every key must sit under "assets/" without ".." or backslashes, so no entry can
            // point outside root.
            if (!path.startsWith("assets/") || path.contains("..") || path.contains("\\")) return false;
            File file = new File(root, path);
            // A missing or non-numeric length gives -1, which no file matches; {"assets/a.png":
            // 1024} requires a regular file of exactly 1024 bytes.
            long length = inventory.optLong(path, -1);
            if (!file.isFile() || file.length() != length) return false;
        }
        return true;
    }

    static boolean complete(File root) {
        File pack = new File(root, AssetPack.MARK_NAME);
        File inventory = new File(root, ".inventory.json");
        File manifests = new File(root, ".manifests.json");
        if (!pack.isFile() || !inventory.isFile() || !manifests.isFile()) return false;
        String stamp = pack.lastModified() + ":" + inventory.lastModified() + ":" + manifests.lastModified();
        // If none of the three files changed since the last success, the per-file checks are
        // skipped.
        if (stamp.equals(verified.get(root.getPath()))) return true;
        JSONObject data = read(manifests);
        // The directory name must also equal its installed tag, and both manifests must be
        // present.
        boolean ok = root.getName().equals(AssetPack.installedTag(root)) && valid(root, read(inventory)) && data != null
                && data.optJSONObject("/data/assets.json") != null && data.optJSONObject("/data/local-assets.json") != null;
        // Only successes are remembered, so a failed root is fully rechecked on the next call.
        if (ok) verified.put(root.getPath(), stamp);
        return ok;
    }

    static void save(File root, JSONObject manifests, JSONObject inventory) throws Exception {
        if (manifests == null || manifests.optJSONObject("/data/assets.json") == null
                || manifests.optJSONObject("/data/local-assets.json") == null || inventory == null
                || !valid(root, inventory)) throw new IOException("Incomplete resources");
        write(new File(root, ".manifests.json"), manifests);
        write(new File(root, ".inventory.json"), inventory);
    }

    static byte[] manifest(File root, String path) {
        // Only these two paths are served from stored manifests; any other path gives null.
        if (!path.equals("/data/assets.json") && !path.equals("/data/local-assets.json")) return null;
        JSONObject data = read(new File(root, ".manifests.json"));
        JSONObject value = data == null ? null : data.optJSONObject(path);
        try {
            return value == null ? null : value.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    static void migrate(Context context, AssetCache cache, AssetPack.Meta meta) {
        // Nothing to do without metadata, when the cache is for another build, or when it is
        // already complete.
        if (meta == null || !meta.tag.equals(cache.build()) || complete(cache.root())) return;
        File parent = cache.root().getParentFile();
        File[] items = parent.listFiles();
        if (items == null) return;
        for (File item : items) {
            if (item.equals(cache.root())) continue;
            String tag = AssetPack.installedTag(item);
            // A sibling qualifies if its installed tag equals the current tag or a non-empty
            // legacy tag.
            if (!meta.tag.equals(tag) && (meta.legacyTag.isEmpty() || !meta.legacyTag.equals(tag))) continue;
            if (!valid(item, meta.inventory)) continue;
            try {
                String[] old = cache.root().list();
                // Moves a sibling in only when the cache root exists, is empty and can be deleted;
                // then it writes metadata and the install mark, and any exception ends the
                // migration.
                if (old != null && old.length == 0 && cache.root().delete() && item.renameTo(cache.root())) {
                    save(cache.root(), meta.manifests, meta.inventory);
                    AssetPack.markInstalled(cache.root(), meta);
                    return;
                }
            } catch (Exception ignored) {
                return;
            }
        }
    }
}
