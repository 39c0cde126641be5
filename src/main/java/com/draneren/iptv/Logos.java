package com.draneren.iptv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Carga y cachea logos de canales en segundo plano con detectores de fallo:
 *  a qué logo caer cuando la URL del proveedor no carga. URLs de Wikipedia
 *  que apuntan a un SVG se piden como miniatura PNG en 1280px. Avatar de
 *  iniciales para los canales sin logo. */
public class Logos {

    // LruCache por bytes, capacidad 28 MB
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(28 * 1024 * 1024) {
                // Sizes entries by their pixel bytes, so the 28 MB capacity bounds bitmap memory
                // rather than the number of logos.
                @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
            };
    /**
     * Holds URLs whose download or decode produced no bitmap, in their original form rather than
     * the rewritten fetch form. It is read by load and loadOne and filled from the main-thread
     * callback.
     */
    private static final Set<String> failed = new HashSet<>();
    /**
     * At most four downloads run at once, and further requests queue behind them.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Posts results back to the UI thread, since views may only be changed there.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    // Pares degradado a juego con la UI
    private static final int[][] PALETTE = {
        {0xFF6A5CFF, 0xFF22E4FF}, {0xFFFF3FB4, 0xFF6A5CFF}, {0xFF00C2A8, 0xFF2E9BFF},
        {0xFFFF8A00, 0xFFFF3F6C}, {0xFF2E9BFF, 0xFF7B5CFF}, {0xFF14B86E, 0xFF0AA4C8},
        {0xFFB15CFF, 0xFFFF5C8A}, {0xFF3D5AFE, 0xFF00B8D4},
    };

    /** Carga url en el ImageView; si falla o viene vacía, al placeholder. */
    public static void load(final ImageView iv, final View placeholder, final String url) {
        // With no alternate URL, a failure just leaves the placeholder visible.
        load(iv, placeholder, url, null, null);
    }

    /** Prueba primero primaryUrl; si falla (404/timeout) o viene vacía, pinta
     *  altUrl y ejecuta onFallback. */
    public static void load(final ImageView iv, final View placeholder,
                            final String primaryUrl, final String altUrl, final Runnable onFallback) {
        // Si la principal viene vacía o ya está marcada como rota, saltarla:
        // cada intento fallido tarda el timeout.
        if ((primaryUrl == null || primaryUrl.isEmpty() || failed.contains(primaryUrl))
                && altUrl != null && !altUrl.isEmpty()) {
            // The alternate goes through with null alt and callback, so it cannot chain to another
            // fallback.
            load(iv, placeholder, altUrl, null, null);
            // The caller learns that the alternate is being shown, even before it has loaded.
            if (onFallback != null) onFallback.run();
            return;
        }
        loadOne(iv, placeholder, primaryUrl, altUrl, onFallback);
    }

    /**
     * Prepares the view, then either serves a cached bitmap or queues a background fetch. Only the
     * latest URL tagged on the view gets painted.
     */
    private static void loadOne(final ImageView iv, final View placeholder, final String url,
                                final String altUrl, final Runnable onFallback) {
        // The tag marks which URL this view now wants. Async callbacks compare against it because
        // list cells are reused while downloads are still running.
        iv.setTag(url);
        // Clears any tint and padding left by tile before a real logo is shown.
        resetImg(iv);
        iv.setImageDrawable(null);
        placeholder.setVisibility(View.VISIBLE);
        // Empty or known-bad URLs stop here with the placeholder visible and no network attempt.
        if (url == null || url.isEmpty() || failed.contains(url)) return;
        Bitmap hit = cache.get(url);
        // A cache hit is painted at once, and the placeholder is hidden but keeps its layout
        // space.
        if (hit != null) { iv.setImageBitmap(hit); placeholder.setVisibility(View.INVISIBLE); return; }
        pool.execute(() -> {
            Bitmap b = null;
            try {
                // The request goes to the rewritten URL from fetchUrl, while caching and failure
                // tracking use the original url.
                HttpURLConnection c = (HttpURLConnection) new URL(fetchUrl(url)).openConnection();
                // User-Agent propio
                c.setRequestProperty("User-Agent", "Oreicl/1.0 (Android; https://logos.example)");
                c.setConnectTimeout(8000); c.setReadTimeout(15000);
                c.setInstanceFollowRedirects(true);
                InputStream in = c.getInputStream();
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[16 * 1024];
                int n;
                // Hasta 8 MB de descarga
                try { while ((n = in.read(chunk)) > 0 && bos.size() < 8 * 1024 * 1024) bos.write(chunk, 0, n); }
                finally { in.close(); c.disconnect(); }
                byte[] data = bos.toByteArray();
                // Decodificar con reducción de escala para no agotar la memoria
                // con muchas imágenes grandes. Objetivo ~360 px.
                final int target = 360;
                BitmapFactory.Options bo = new BitmapFactory.Options();
                bo.inJustDecodeBounds = true;
                // This pass only fills outWidth and outHeight; no pixels are allocated.
                BitmapFactory.decodeByteArray(data, 0, data.length, bo);
                int sample = 1;
                while (Math.max(bo.outWidth, bo.outHeight) / (sample * 2) >= target) sample *= 2;
                BitmapFactory.Options bo2 = new BitmapFactory.Options();
                bo2.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bo2.inSampleSize = sample;
                b = BitmapFactory.decodeByteArray(data, 0, data.length, bo2);
                if (b != null) {
                    // The sampled decode can still exceed the target. Continuing the example,
                    // 500×375 gives r=0.72 and a 360×270 result. Smaller images keep r=1 and are
                    // never upscaled.
                    float r = Math.min(1f, (float) target / Math.max(b.getWidth(), b.getHeight()));
                    if (r < 1f) b = Bitmap.createScaledBitmap(b,
                            Math.max(1, (int) (b.getWidth() * r)),
                            Math.max(1, (int) (b.getHeight() * r)), true);
                }
            } catch (Throwable e) { /* cae al avatar */ }
            final Bitmap out = b;
            main.post(() -> {
                // Callback on the main thread, so failed, the cache and the view are all touched
                // there.
                if (out == null) {
                    failed.add(url);
                    // It falls back only if the view still wants this URL, so a recycled cell is
                    // not overwritten.
                    if (altUrl != null && !altUrl.isEmpty() && url.equals(iv.getTag())) {
                        load(iv, placeholder, altUrl, null, null);
                        if (onFallback != null) onFallback.run();
                    }
                    return;
                }
                // Cached even when the view has moved on, so a later request for the same URL
                // hits.
                cache.put(url, out);
                if (url.equals(iv.getTag())) {
                    iv.setImageBitmap(out);
                    placeholder.setVisibility(View.INVISIBLE);
                }
            });
        });
    }

    /** Wikipedia/Wikimedia sirve los SVG como XML: no sirven para un logo en la
     *  UI. Se pide la versión PNG generada en 1280px del mismo fichero
     *  (/thumb/&lt;dir&gt;/&lt;Nombre.svg&gt;/1280px-&lt;Nombre.svg&gt;.png). */
    static String fetchUrl(String url) {
        // Only a URL that ends right at a .svg file directly under a one-hex/two-hex directory
        // matches; query strings or fragments make it fail. For example, .../commons/a/ab/Logo.svg
        // becomes .../commons/thumb/a/ab/Logo.svg/1280px-Logo.svg.png.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^(https://upload\\.wikimedia\\.org/wikipedia/[a-z]+)/([0-9a-f]/[0-9a-f]{2})/"
                        + "([^/?#]+\\.svg)$", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(url);
        // Any other URL is fetched unchanged.
        if (!m.find()) return url;
        return m.group(1) + "/thumb/" + m.group(2) + "/" + m.group(3)
                + "/1280px-" + m.group(3) + ".png";
    }

    /** Iniciales del avatar desde el nombre del canal. */
    public static String initials(String name) {
        // Non-letter, non-digit characters become spaces, so punctuation splits tokens instead of
        // joining them.
        String n = Numbering.norm(name == null ? "" : name)
                .replaceAll("[^\\p{L}\\p{N} ]", " ").trim();
        // A name with no usable characters gets the fixed label TV.
        if (n.isEmpty()) return "TV";
        String[] toks = n.split("\\s+");
        StringBuilder sb = new StringBuilder();
        // The first letter is appended before the digit check, but that branch returns without
        // using sb.
        sb.append(Character.toUpperCase(toks[0].charAt(0)));
        // Primer token corto con cifra (p.ej. "M6"): va entero
        if (toks[0].matches(".*\\d.*") && toks[0].length() <= 3)
            return toks[0].toUpperCase(Locale.ROOT);
        // Stops once two characters are collected. Tokens canal, tv, sur give C, skip tv, then S,
        // for CS.
        for (int i = 1; i < toks.length && sb.length() < 2; i++) {
            if (toks[i].matches("\\d+")) {
                // A numeric token adds up to two digits and ends the loop. For canal, 24, horas
                // the result is C24, three characters.
                sb.append(toks[i], 0, Math.min(2, toks[i].length())); break;
            }
            // A trailing tv still counts, because it has no following token.
            if (toks[i].equals("tv") && i + 1 < toks.length) continue; // "tv" intermedio no cuenta
            sb.append(Character.toUpperCase(toks[i].charAt(0)));
        }
        // A single-word name such as noticias takes its second letter too, giving NO. A one-letter
        // word stays one character.
        if (sb.length() == 1 && toks[0].length() > 1)
            sb.append(Character.toUpperCase(toks[0].charAt(1)));
        return sb.toString();
    }

    /** Pinta el avatar (degradado por hash del nombre + iniciales) en el TextView. */
    public static void avatar(final TextView tv, final String name) {
        // The hash picks one of the eight pairs, so the same name always gets the same gradient.
        int[] pair = PALETTE[Math.abs((name == null ? "" : name).hashCode()) % PALETTE.length];
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, pair);
        // 14 dp corner radius, converted to pixels with the screen density.
        d.setCornerRadius(14f * tv.getResources().getDisplayMetrics().density);
        tv.setBackground(d);
        tv.setText(initials(name));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(17f);
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    }

    /** Pinta un emoji grande en el TextView, sin fondo. */
    public static void emoji(final TextView tv, final String emoji) {
        // Clears any gradient left by avatar or tile on a reused TextView.
        tv.setBackground(null);
        tv.setText(emoji);
        tv.setTextSize(30f);
        tv.setTypeface(Typeface.DEFAULT);
    }

    /** Pinta un icono monocromo sobre un cuadrado con el degradado de la
     *  paleta elegido por idx. */
    public static void tile(final TextView tv, final ImageView iv, int iconRes, int idx) {
        // Consecutive idx values cycle through the eight pairs.
        int[] pair = PALETTE[Math.abs(idx) % PALETTE.length];
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, pair);
        float dp = tv.getResources().getDisplayMetrics().density;
        d.setCornerRadius(14f * dp);
        tv.setBackground(d);
        tv.setText("");
        tv.setVisibility(View.VISIBLE);
        // Clearing the tag makes any pending loadOne callback for this view skip painting.
        iv.setTag(null);
        iv.setImageResource(iconRes);
        // The white tint and 11 dp padding stay on the view until resetImg or loadOne clears them.
        iv.setColorFilter(Color.WHITE);
        int pad = (int) (11f * dp);
        iv.setPadding(pad, pad, pad, pad);
    }

    /** Tarjeta de fondo neutro con una etiqueta de texto grande; vacía el ImageView. */
    public static void neutral(final TextView tv, final ImageView iv, final String label) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFF222B3B);
        d.setCornerRadius(14f * tv.getResources().getDisplayMetrics().density);
        tv.setBackground(d);
        tv.setText(label);
        tv.setTextSize(24f);
        tv.setTypeface(Typeface.DEFAULT);
        tv.setVisibility(View.VISIBLE);
        // Removes tile's tint and padding before clearing the image.
        resetImg(iv);
        iv.setImageDrawable(null);
    }

    /** Devuelve el ImageView a su estado de logo (las tarjetas reciclan vistas). */
    public static void resetImg(final ImageView iv) {
        iv.clearColorFilter();
        iv.setPadding(0, 0, 0, 0);
    }
}
