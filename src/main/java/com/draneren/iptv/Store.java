/*
 * Persists user data as JSON strings in the "iptv" preferences: added lists under "lists",
 * favorites under "favs", recent channels under "recents" and the last channel under "last". Every
 * read parses the whole stored array and every write replaces it. Unreadable JSON yields an empty
 * or partial list instead of an error. Channels go through toJson and fromJson with short keys,
 * and favorites and recents identify a channel by its URL alone.
 */
package com.draneren.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistencia local: listados propios, favoritos, últimos reproducidos. */
public class Store {
    // Referencia global a los canales en reproducción.
    public static List<Channel> playing = new ArrayList<>();

    /**
     * This is the same preferences file in which Stats keeps its "installReported" flag.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("iptv", Context.MODE_PRIVATE);
    }

    // Listados que el usuario añade desde la app. [ ["nombre","url"], ... ]
    public static List<String[]> customLists(Context c) {
        List<String[]> out = new ArrayList<>();
        try {
            // An unreadable array or an entry without "n" or "u" ends the loop, and the entries
            // read before it are still returned.
            JSONArray a = new JSONArray(sp(c).getString("lists", "[]"));
            for (int i = 0; i < a.length(); i++)
                out.add(new String[]{a.getJSONObject(i).getString("n"), a.getJSONObject(i).getString("u")});
        } catch (Exception ignored) { }
        return out;
    }

    public static void saveCustomLists(Context c, List<String[]> l) {
        JSONArray a = new JSONArray();
        // Each entry needs at least two elements. A failure stops the loop, and the entries
        // already added are still saved.
        try { for (String[] e : l) a.put(new JSONObject().put("n", e[0]).put("u", e[1])); }
        catch (Exception ignored) { }
        sp(c).edit().putString("lists", a.toString()).apply();
    }

    // Listado preestablecido.
    public static final String[][] PRESETS = {
            {"🌍 Todos los canales del mundo", "https://iptv-org.github.io/iptv/index.m3u"}
    };

    // ── Favoritos ─────────────────────────────────────────────
    public static List<Channel> favorites(Context c) {
        // On a parse failure, channels read before the bad entry are kept.
        List<Channel> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp(c).getString("favs", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(fromJson(a.getJSONObject(i)));
        } catch (Exception ignored) { }
        return out;
    }

    public static boolean isFavorite(Context c, Channel ch) {
        // Membership is decided by URL only. Every call rereads and parses the whole favorites
        // array.
        for (Channel f : favorites(c)) if (f.url.equals(ch.url)) return true;
        return false;
    }

    public static boolean toggleFavorite(Context c, Channel ch) {
        List<Channel> favs = favorites(c);
        boolean removed = false;
        // The loop walks backwards so remove(i) does not skip the next item, and it removes every
        // entry sharing the URL.
        for (int i = favs.size() - 1; i >= 0; i--)
            if (favs.get(i).url.equals(ch.url)) { favs.remove(i); removed = true; }
        // New favorites are appended at the end of the list.
        if (!removed) favs.add(ch);
        JSONArray a = new JSONArray();
        for (Channel f : favs) a.put(toJson(f));
        sp(c).edit().putString("favs", a.toString()).apply();
        return !removed; // true = ahora es favorito
    }

    public static void setLastPlayed(Context c, Channel ch) {
        // The new channel goes first. Older entries with the same URL are skipped, and copying
        // stops at 12 in total. For example, with 12 stored entries none of which match, the
        // result is the new channel plus the first 11 old ones.
        JSONArray recents = new JSONArray();
        recents.put(toJson(ch));
        try {
            JSONArray old = new JSONArray(sp(c).getString("recents", "[]"));
            for (int i = 0; i < old.length() && recents.length() < 12; i++)
                if (!old.getJSONObject(i).optString("u").equals(ch.url))
                    recents.put(old.getJSONObject(i));
        } catch (Exception ignored) { }
        // "last" is stored separately, and recents falls back to it.
        sp(c).edit().putString("last", toJson(ch).toString())
                .putString("recents", recents.toString()).apply();
    }

    // Últimos reproducidos (hasta 12, sin repetidos)
    public static List<Channel> recents(Context c) {
        List<Channel> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp(c).getString("recents", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(fromJson(a.getJSONObject(i)));
        } catch (Exception ignored) { }
        // The fallback covers an empty or unreadable "recents" when only "last" holds a channel.
        if (out.isEmpty()) { Channel l = lastPlayed(c); if (l != null) out.add(l); }
        return out;
    }

    public static Channel lastPlayed(Context c) {
        try {
            String s = sp(c).getString("last", null);
            // A missing key gives null, and bad JSON is turned into null by the catch.
            return s != null ? fromJson(new JSONObject(s)) : null;
        } catch (Exception e) { return null; }
    }

    // ── Serialización de Channel ──────────────────────────────
    private static JSONObject toJson(Channel ch) {
        JSONObject o = new JSONObject();
        try {
            // org.json's put with a null value leaves the key out, so a null name, group or logo
            // is read back by fromJson as "".
            o.put("n", ch.name).put("u", ch.url).put("g", ch.group).put("l", ch.logo);
            // The optional fields are written only when non-null, and fromJson uses has() to
            // restore null for them rather than "".
            if (ch.userAgent != null) o.put("ua", ch.userAgent);
            if (ch.referrer != null) o.put("rf", ch.referrer);
        } catch (Exception ignored) { }
        return o;
    }

    private static Channel fromJson(JSONObject o) {
        Channel ch = new Channel();
        ch.name = o.optString("n");
        ch.url = o.optString("u");
        ch.group = o.optString("g");
        ch.logo = o.optString("l");
        ch.userAgent = o.has("ua") ? o.optString("ua") : null;
        ch.referrer = o.has("rf") ? o.optString("rf") : null;
        return ch;
    }
}
