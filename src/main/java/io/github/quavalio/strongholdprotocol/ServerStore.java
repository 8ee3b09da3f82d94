/*
 * Persists connection choices in a private SharedPreferences file: the last server URL, the last
 * build tag, an auto-connect flag, up to eight recent servers with the newest first, and origins
 * allowed to use self-signed certificates. The two lists are stored as JSON array strings and
 * parsed again on every read, which drops empty and duplicate entries. If the stored text does not
 * parse as JSON, the read gives an empty list. Every write goes through apply().
 */
package io.github.quavalio.strongholdprotocol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class ServerStore {
    private static final String FILE = "sp.shell";
    private static final String K_LAST = "last";
    private static final String K_RECENTS = "recents";
    private static final String K_INSECURE = "allowSelfSigned";
    private static final String K_LAST_BUILD = "lastBuild";
    private static final String K_AUTO = "auto";
    private static final int MAX_RECENTS = 8;

    private final SharedPreferences sp;

    ServerStore(Context context) {
        // The application context is used, so the store holds no reference to the caller's
        // Activity or other short-lived context.
        this.sp = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    String last() {
        return sp.getString(K_LAST, null);
    }

    void setLast(String url) {
        sp.edit().putString(K_LAST, url).apply();
    }

    String lastBuild() {
        return sp.getString(K_LAST_BUILD, null);
    }

    void setLastBuild(String tag) {
        // A null or empty tag is ignored, so the previous build stays stored.
        if (tag != null && !tag.isEmpty()) sp.edit().putString(K_LAST_BUILD, tag).apply();
    }

    boolean autoConnect() {
        return sp.getBoolean(K_AUTO, false);
    }

    void setAutoConnect(boolean on) {
        sp.edit().putBoolean(K_AUTO, on).apply();
    }

    List<String> recents() {
        List<String> out = new ArrayList<>();
        String raw = sp.getString(K_RECENTS, null);
        if (raw == null) return out;
        try {
            JSONArray array = new JSONArray(raw);
            for (int index = 0; index < array.length(); index++) {
                String value = array.optString(index, null);
                // Duplicates keep their first, most recent position.
                if (value != null && !value.isEmpty() && !out.contains(value)) out.add(value);
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    void remember(String url) {
        if (url == null || url.isEmpty()) return;
        // Moves the URL to the front: [a, b, c] plus b gives [b, a, c]; adding a ninth distinct
        // URL drops the oldest.
        List<String> list = recents();
        list.remove(url);
        list.add(0, url);
        while (list.size() > MAX_RECENTS) list.remove(list.size() - 1);
        save(list);
    }

    void forget(String url) {
        List<String> list = recents();
        // Saves only when the URL was present.
        if (list.remove(url)) save(list);
    }

    boolean allowSelfSigned(String origin) {
        if (origin == null || origin.isEmpty()) return false;
        for (String item : insecureOrigins()) {
            // Origins compare case-insensitively.
            if (origin.equalsIgnoreCase(item)) return true;
        }
        return false;
    }

    void setAllowSelfSigned(String origin, boolean allowed) {
        if (origin == null || origin.isEmpty()) return;
        List<String> list = new ArrayList<>();
        for (String item : insecureOrigins()) {
            // Every case variant of the origin is removed before it is re-added, so toggling
            // leaves at most one entry.
            if (!item.equalsIgnoreCase(origin)) list.add(item);
        }
        if (allowed) list.add(origin);
        sp.edit().putString(K_INSECURE, new JSONArray(list).toString()).apply();
    }

    private List<String> insecureOrigins() {
        List<String> list = new ArrayList<>();
        String raw = sp.getString(K_INSECURE, null);
        if (raw == null) return list;
        try {
            JSONArray array = new JSONArray(raw);
            for (int index = 0; index < array.length(); index++) {
                String value = array.optString(index, null);
                if (value != null && !value.isEmpty() && !list.contains(value)) list.add(value);
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    private void save(List<String> list) {
        sp.edit().putString(K_RECENTS, new JSONArray(list).toString()).apply();
    }
}
