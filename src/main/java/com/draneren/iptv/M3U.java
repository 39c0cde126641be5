/*
 * Fetches a playlist as text over HTTP(S) or from the app's assets, then turns it into Channel
 * objects line by line. parse keeps one channel under construction: #EXTINF starts it, #EXTVLCOPT
 * lines add headers, and the next line that is not a comment sets its URL and adds it to the
 * result.
 */
package com.draneren.iptv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lectura y parseo de listados #EXTM3U. */
public class M3U {
    /**
     * Matches key="value" pairs such as tvg-logo="x.png"; a value cannot contain a quote.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /** Todo el flujo como texto UTF-8; cierra el flujo. */
    public static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            // All bytes are gathered first and decoded once, so a UTF-8 character split across two
            // reads stays whole.
            return bo.toString("UTF-8");
        }
    }

    /** Descarga el listado: http(s) o "asset:NOMBRE" desde los assets de la app. */
    public static String fetch(Context c, String url) throws Exception {
        if (url == null || url.isEmpty()) throw new java.io.IOException(I18n.t("Sin URL"));
        // Drops the six-character "asset:" prefix to get the asset name.
        if (url.startsWith("asset:")) return readAll(c.getAssets().open(url.substring(6)));
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(15000); h.setReadTimeout(30000);
        h.setInstanceFollowRedirects(true);
        int code = h.getResponseCode();
        // Error statuses throw with the code, e.g. "HTTP 404".
        if (code >= 400) throw new java.io.IOException("HTTP " + code);
        return readAll(h.getInputStream());
    }

    /** Canales de un texto M3U; un texto sin cabecera #EXTM3U da una lista vacía. */
    public static List<Channel> parse(String text) {
        List<Channel> out = new ArrayList<>();
        // Blank space before the header is allowed.
        if (text == null || !text.trim().startsWith("#EXTM3U")) return out;
        Channel cur = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                cur = new Channel();
                // The name is whatever follows the last comma, and attributes are matched only in
                // the part before it.
                int comma = line.lastIndexOf(',');
                cur.name = comma >= 0 ? line.substring(comma + 1).trim() : "";
                Matcher m = ATTR.matcher(comma >= 0 ? line.substring(0, comma) : line);
                while (m.find()) {
                    String k = m.group(1), v = m.group(2).trim();
                    if (k.equals("tvg-logo")) cur.logo = v;
                    else if (k.equals("group-title")) cur.group = v;
                    else if (k.equals("tvg-country")) cur.country = v;
                    else if (k.equals("tvg-language")) cur.langs = v;
                    else if (k.equals("tvg-name") && cur.name.isEmpty()) cur.name = v;
                }
            } else if (line.startsWith("#EXTVLCOPT:")) {
                if (cur == null) cur = new Channel();
                // 11 is the length of "#EXTVLCOPT:"; 16 and 14 are the lengths of the option
                // prefixes below.
                String o = line.substring(11);
                if (o.startsWith("http-user-agent=")) cur.userAgent = o.substring(16);
                else if (o.startsWith("http-referrer=")) cur.referrer = o.substring(14);
            } else if (!line.startsWith("#")) {
                // A URL line without a preceding #EXTINF still yields a channel, named after its
                // URL.
                if (cur == null) cur = new Channel();
                cur.url = line;
                if (cur.name.isEmpty()) cur.name = line;
                out.add(cur);
                // Cleared so the next URL starts a new channel.
                cur = null;
            }
        }
        return out;
    }
}
