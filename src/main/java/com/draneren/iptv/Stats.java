/*
 * Counts app installs, one per device, and reads the totals back. reportInstall runs once per app
 * data set: on a background thread it creates a document in the "installs" collection whose id is
 * a hash of the device id, and it sets the "installReported" flag in the "iptv" preferences once
 * the server has the document. load pages through every install document, asking only for the "t"
 * and "d" fields, and tallies them into a Summary by device kind and by recency.
 */
package com.draneren.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contador de instalaciones (1 por dispositivo, vía REST, en background).
 * Cada instalación escribe installs/{hash del deviceId}: create falla con 409
 * si ya existe → nunca se cuenta dos veces aunque reabras la app.
 */
public class Stats {
    /**
     * The saved flag skips all network work on later launches. Any exception inside the thread is
     * swallowed before the flag is written, so the next call tries again.
     */
    public static void reportInstall(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("iptv", Context.MODE_PRIVATE);
        if (sp.getBoolean("installReported", false)) return;
        new Thread(() -> {
            try {
                // The same device always hashes to the same document id, so a repeated create for
                // it is answered with 409 instead of adding a second document.
                String id = hash(Session.deviceId(ctx));
                // UTC time with a literal Z suffix, in the form yyyy-MM-ddTHH:mm:ssZ.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                String dev = Session.deviceIcon(ctx);
                // Kind mapping: "📺" becomes tv, "📱📱" becomes tablet, and any other icon becomes
                // phone.
                JSONObject fields = new JSONObject()
                        .put("t", new JSONObject().put("timestampValue", f.format(new Date())))
                        .put("v", new JSONObject().put("stringValue", Remote.appVersionName(ctx)))
                        .put("d", new JSONObject().put("stringValue",
                                "📺".equals(dev) ? "tv" : "📱📱".equals(dev) ? "tablet" : "phone"))
                        .put("m", new JSONObject().put("stringValue",
                                (Build.MANUFACTURER + " " + Build.MODEL).trim()));
                try {
                    Api.http("POST", Api.docUrl("installs") + "?documentId=" + id, null,
                            new JSONObject().put("fields", fields));
                } catch (Api.ApiException e) {
                    // Only 409 counts as success. Any other status is rethrown to the outer catch,
                    // which leaves the flag unset.
                    if (e.code != 409) throw e; // 409 = ya contado
                }
                // Reached after a fresh create or a 409, so both outcomes stop future reports.
                sp.edit().putBoolean("installReported", true).apply();
            } catch (Exception ignored) { }
        }).start();
    }

    /** ID estable y opaco por dispositivo (el hash evita exponer el deviceId). */
    private static String hash(String s) throws Exception {
        // A fixed prefix is hashed together with the device id.
        byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(("oreicl-install:" + s).getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // Keeps the first 12 of the 32 digest bytes, each as two lowercase hex digits, which gives
        // a 24-character id.
        for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
        return sb.toString();
    }

    /**
     * tv, tablet and phone can add up to less than total, because documents without fields count
     * only toward total.
     */
    public static class Summary {
        public int total, tv, tablet, phone, today, week, month;
    }

    /** Lee todas las instalaciones, página a página. */
    public static Summary load(String idToken) throws Exception {
        Summary s = new Summary();
        // Captured once, so every document is measured against the same instant.
        long now = System.currentTimeMillis();
        // No time zone is set, so "today" is the device's local calendar day, while f parses
        // stored times as UTC.
        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = dayFmt.format(new Date());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String page = null;
        do {
            // Up to 300 documents per request, masked to "t" and "d". The page token is
            // URL-encoded before it is appended.
            JSONObject r = Api.http("GET", Api.docUrl("installs") + "?pageSize=300"
                    + "&mask.fieldPaths=t&mask.fieldPaths=d"
                    + (page != null ? "&pageToken=" + URLEncoder.encode(page, "UTF-8") : ""),
                    idToken, null);
            JSONArray docs = r.optJSONArray("documents");
            if (docs != null) for (int i = 0; i < docs.length(); i++) {
                JSONObject fields = docs.getJSONObject(i).optJSONObject("fields");
                s.total++;
                if (fields == null) continue;
                // A missing "d" becomes "", which falls into the phone count.
                String d = fields.optJSONObject("d") != null
                        ? fields.getJSONObject("d").optString("stringValue") : "";
                if (d.equals("tv")) s.tv++;
                else if (d.equals("tablet")) s.tablet++;
                else s.phone++;
                try {
                    // substring(0, 19) cuts fractional seconds and the zone, so ".123456Z" tails
                    // still match the pattern. A missing or malformed "t" throws and is ignored,
                    // and the document then counts in total and kind but not in today, week or
                    // month.
                    Date dt = f.parse(fields.getJSONObject("t").getString("timestampValue")
                            .substring(0, 19));
                    long ms = dt.getTime();
                    String day = dayFmt.format(new Date(ms));
                    if (day.equals(today)) s.today++;
                    // These are rolling windows of 86400000 ms per day, not calendar weeks. The 7L
                    // and 30L keep the product in long.
                    if (now - ms < 7L * 86400000) s.week++;
                    if (now - ms < 30L * 86400000) s.month++;
                } catch (Exception ignored) { }
            }
            // A missing token gives null. An empty token is also treated as the last page.
            page = r.optString("nextPageToken", null);
            if (page != null && page.isEmpty()) page = null;
        } while (page != null);
        return s;
    }
}
