/*
 * Translates the app's Spanish UI strings on the device with ML Kit and serves them from an
 * in-memory map. init loads that map from the chosen language's JSON file in internal storage, and
 * t and applyTo look up each string's trimmed core in it, so an empty map leaves all text
 * unchanged. pick either switches to a language whose file already exists or runs translateAll,
 * which downloads the model, translates every bundled source string through the chained next
 * calls, saves the file and restarts. refresh and step translate only strings still missing from a
 * saved language and write the shared map back. protect and unprotect swap protected words for
 * tokens around every translation call.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Traducción de la app en el propio móvil (ML Kit Translation, modelo
 * on-device). El español queda como idioma fuente (las claves están en
 * español): si el idioma elegido es "es" o su traducción aún no se generó,
 * t() devuelve el texto tal cual.
 * Al activar un idioma se descarga su modelo (una vez) y se traducen todas
 * las cadenas, guardándolas en archivos internos.
 */
public class I18n {

    /**
     * Translations keyed by the Spanish source string. t and applyTo read it, step adds to it and
     * saves it, and it lives as long as the process, which restart ends so that init reloads it.
     */
    private static final Map<String, String> map = new HashMap<>();
    /**
     * Active language code. init resets it to "es" when the language's file is missing or cannot
     * be parsed.
     */
    private static String lang = "es";
    /**
     * Application context set by init; prefs and file dereference it, so init must run before any
     * method that uses them.
     */
    private static Context app;

    /**
     * The map is cleared first, so a second call drops the previous language's entries; any read
     * or JSON error falls back to Spanish.
     */
    public static void init(Context c) {
        app = c.getApplicationContext();
        lang = prefs().getString("lang", "es");
        map.clear();
        if (lang.equals("es")) return;
        try {
            File f = file(lang);
            if (f.exists()) {
                JSONObject o = new JSONObject(M3U.readAll(new FileInputStream(f)));
                Iterator<String> it = o.keys();
                while (it.hasNext()) { String k = it.next(); map.put(k, o.getString(k)); }
            } else lang = "es";
        } catch (Exception e) { lang = "es"; }
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences("iptv", Context.MODE_PRIVATE);
    }
    /**
     * For code "it" this gives i18n_it.json in the app's files directory; pick and refresh treat
     * the file's existence as "language already translated".
     */
    private static File file(String code) { return new File(app.getFilesDir(), "i18n_" + code + ".json"); }

    public static String lang() { return lang; }
    /** Locale del idioma elegido en la app. */
    public static java.util.Locale locale() { return new java.util.Locale(lang); }

    /* ---- Protección de marcas/nombres ----------------------------------
     * Estas palabras se SUSTITUYEN por tokens neutros antes de traducir y
     * se REEMPLAZAN por la palabra verdadera después. */
    static final String[] BRANDS = {
            "Oreicl", "TriVer", "Sigilo", "Yape", "Plin", "PayPal", "Culqi",
            "Downloader", "MacroDroid", "Visa", "Mastercard",
            "BuscaPlaca", "Consulta Placa"
    };
    /**
     * Replaces each BRANDS entry, in array order, with a token built from its index, so the entry
     * at index 2 becomes "ZQ2X" before translation.
     */
    static String protect(String s) {
        // Tokens de letras y número: ZQ<índice>X.
        for (int i = 0; i < BRANDS.length; i++)
            s = s.replace(BRANDS[i], "ZQ" + i + "X");
        return s;
    }
    static String unprotect(String t) {
        // The match ignores case and allows spaces the translator may insert, so "zq 3 x" comes
        // back as BRANDS[3]; quoteReplacement keeps the brand text literal in the replacement.
        for (int i = BRANDS.length - 1; i >= 0; i--)
            t = t.replaceAll("(?i)ZQ\\s*" + i + "\\s*X",
                    java.util.regex.Matcher.quoteReplacement(BRANDS[i]));
        return t;
    }
    /** ¿Necesita (re)traducción? Sin traducción guardada, o si la fuente trae
     *  alguna marca que la traducción NO conserva intacta. */
    static boolean needs(String src, String trad) {
        // A source string with no stored translation, or one containing a protected word that its
        // translation lost, is queued for translation again.
        if (trad == null) return true;
        for (String b : BRANDS)
            if (src.contains(b) && !trad.contains(b)) return true;
        return false;
    }

    /** El NÚCLEO de la cadena, sin emoji/puntos/espacios por delante o por
     *  detrás. Así una frase se traduce aunque lleve 🔎 o …; null si no hay
     *  núcleo. */
    static int[] coreRange(String s) {
        // The front scan skips everything up to the first letter or an opening ¿/¡, so leading
        // digits are skipped too; the back scan stops at a letter, digit or closing punctuation.
        // For "🔎 Buscar…" (10 chars) a stops at 3 and b at 8, giving {3, 9} and the core "Buscar".
        int a = 0, b = s.length() - 1;
        while (a <= b) {
            char c = s.charAt(a);
            if (Character.isLetter(c) || c == '¿' || c == '¡') break;
            a++;
        }
        while (b >= a) {
            char c = s.charAt(b);
            if (Character.isLetterOrDigit(c) || "?!.»)".indexOf(c) >= 0) break;
            b--;
        }
        // Null when no letter exists, e.g. "123" or "…", because the front scan passes the end.
        return b >= a ? new int[]{a, b + 1} : null;
    }

    /**
     * With an entry Buscar→Cerca, "🔎 Buscar…" becomes "🔎 Cerca…"; a core without an entry returns
     * the string unchanged, and so does any string while the map is empty.
     */
    public static String t(String s) {
        if (s == null || map.isEmpty()) return s;
        int[] r = coreRange(s);
        if (r == null) return s;
        String core = s.substring(r[0], r[1]);
        String tr = map.get(core);
        return tr != null ? s.substring(0, r[0]) + tr + s.substring(r[1]) : s;
    }

    /** Traduce texto y hints in situ, recorriendo el árbol de vistas. */
    public static void applyTo(View v) {
        // EditText content is skipped because it is user input, but its hint is still translated;
        // every child of a ViewGroup is visited recursively.
        if (map.isEmpty() || v == null) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (!(v instanceof EditText) && tv.getText() != null && tv.getText().length() > 0)
                tv.setText(t(tv.getText().toString()));
            if (tv.getHint() != null) tv.setHint(t(tv.getHint().toString()));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                applyTo(((ViewGroup) v).getChildAt(i));
    }

    /* ---- Selector de idioma (con cualquier idioma de ML Kit) ---- */

    private static String nativeName(String code) {
        // Shows the language's name in that language, e.g. "it" gives "Italiano"; when Locale has
        // no name it falls back to the code itself.
        java.util.Locale l = new java.util.Locale(code);
        String n = l.getDisplayLanguage(l);
        if (n == null || n.isEmpty() || n.equalsIgnoreCase(code)) n = code;
        return n.substring(0, 1).toUpperCase(l) + n.substring(1);
    }

    public static void pick(final Activity a) {
        // Italian, English and Portuguese rank first, the rest sort by native name, and Spanish is
        // removed and re-added so it is always the first item.
        List<String> langs = new ArrayList<>(TranslateLanguage.getAllLanguages());
        langs.remove("es");
        Collections.sort(langs, (x, y) -> {
            int rx = x.equals("it") ? 0 : x.equals("en") ? 1 : x.equals("pt") ? 2 : 3;
            int ry = y.equals("it") ? 0 : y.equals("en") ? 1 : y.equals("pt") ? 2 : 3;
            if (rx != ry) return rx - ry;
            return nativeName(x).compareToIgnoreCase(nativeName(y));
        });
        langs.add(0, "es");
        String[] items = new String[langs.size()];
        for (int i = 0; i < langs.size(); i++) {
            String c = langs.get(i);
            // Each non-Spanish item adds the language's name in the current UI language; the
            // active language gets a check mark.
            String sub = c.equals("es") ? "" : "  ·  " + new java.util.Locale(c).getDisplayLanguage(locale());
            items[i] = (c.equals(lang) ? "✓ " : "") + nativeName(c) + sub;
        }
        new AlertDialog.Builder(a)
                .setTitle("🌐 " + t("Elige tu idioma") + " · Language")
                .setItems(items, (d, which) -> {
                    final String code = langs.get(which);
                    // Picking the active language does nothing; Spanish or a language with a saved
                    // file only needs the preference and a restart, anything else is translated
                    // first.
                    if (code.equals(lang)) return;
                    if (code.equals("es") || file(code).exists()) {
                        prefs().edit().putString("lang", code).commit(); // commit: el restart termina el proceso
                        restart(a);
                    } else translateAll(a, code);
                })
                .setNegativeButton("✕", null).show();
    }

    /** Traduce en segundo plano (sin barra) las cadenas NUEVAS o cuyas
     *  marcas protegidas no quedaron intactas, para un idioma ya traducido. */
    public static void refresh(final Activity a, final Runnable onDone) {
        // Works only for a non-Spanish language with a saved file; if the source asset cannot be
        // read, or nothing is pending, it returns without creating a translator and onDone is not
        // run.
        if (lang.equals("es") || !file(lang).exists()) return;
        List<String> pending = new ArrayList<>();
        try {
            org.json.JSONArray src = new org.json.JSONArray(M3U.readAll(a.getAssets().open("i18n_source.json")));
            for (int i = 0; i < src.length(); i++) {
                String s = src.getString(i);
                if (needs(s, map.get(s))) pending.add(s);
            }
        } catch (Exception e) { return; }
        if (pending.isEmpty()) return;
        // Captured so step can notice that lang changed while translation was running.
        final String target = lang;
        Translator tr = Translation.getClient(new TranslatorOptions.Builder()
                .setSourceLanguage(TranslateLanguage.SPANISH).setTargetLanguage(target).build());
        // On a failed model download the translator is closed and onDone is never run.
        tr.downloadModelIfNeeded(new DownloadConditions.Builder().build())
                .addOnSuccessListener(v -> step(tr, pending, 0, target, onDone))
                .addOnFailureListener(e -> tr.close());
    }
    /**
     * Translates one string per call, and each callback starts the next index; a failed string is
     * skipped. At the end, or once lang differs from target, it closes the translator, writes the
     * whole map to target's file and runs onDone. The map is written to a side file first and
     * renamed over it, so a failed write keeps the earlier file.
     */
    private static void step(Translator tr, List<String> src, int idx, String target, Runnable onDone) {
        // Se para también si el idioma cambió mientras traducíamos.
        if (idx >= src.size() || !target.equals(lang)) {
            tr.close();
            File tmp = new File(file(target) + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(new JSONObject(map).toString().getBytes("UTF-8"));
            } catch (Exception ig) { tmp.delete(); }
            tmp.renameTo(file(target));
            if (onDone != null) onDone.run();
            return;
        }
        String text = src.get(idx);
        tr.translate(protect(text))
                .addOnSuccessListener(r -> { map.put(text, unprotect(r)); step(tr, src, idx + 1, target, onDone); })
                .addOnFailureListener(e -> step(tr, src, idx + 1, target, onDone));
    }

    /**
     * Returns silently if the bundled source list cannot be read; the progress maximum equals the
     * number of source strings.
     */
    private static void translateAll(final Activity a, final String target) {
        // 1) Cadenas fuente.
        final List<String> src = new ArrayList<>();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(M3U.readAll(a.getAssets().open("i18n_source.json")));
            for (int i = 0; i < arr.length(); i++) src.add(arr.getString(i));
        } catch (Exception e) { return; }

        // 2) Diálogo de progreso (con descarga puede tardar: se avisa)
        final ProgressDialog pd = new ProgressDialog(a);
        pd.setTitle("🌐 " + nativeName(target));
        pd.setMessage(t("Descargando el idioma (una sola vez)…") + "\n(~30 MB)");
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(src.size());

        final Translator tr = Translation.getClient(new TranslatorOptions.Builder()
                .setSourceLanguage(TranslateLanguage.SPANISH)
                .setTargetLanguage(target).build());
        // Cancelable SIEMPRE, también durante la descarga del modelo.
        // Cancelar cierra el traductor.
        final boolean[] cancel = {false};
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, t("Cancelar"), (d, w) -> {
            cancel[0] = true;
            try { tr.close(); } catch (Exception ig) { }
        });
        // Stays indeterminate while the model downloads; the success listener switches it to
        // per-string progress.
        pd.setIndeterminate(true); // hasta que termine la descarga del modelo
        pd.show();

        final JSONObject result = new JSONObject();
        // Aviso a los 45 s: el idioma es grande (~30 MB) y por móvil tarda.
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable hint = () -> {
            if (!cancel[0] && pd.isShowing())
                pd.setMessage(t("Sigue descargando… con datos móviles puede tardar unos minutos. Puedes ver el avance en la barra de notificaciones."));
        };
        // The hint fires after 45000 ms unless either download listener removes it first, and it
        // shows nothing once cancelled or dismissed.
        h.postDelayed(hint, 45000);
        tr.downloadModelIfNeeded(new DownloadConditions.Builder().build())
                .addOnSuccessListener(ok -> {
                    h.removeCallbacks(hint);
                    // After a cancel the translator is already closed, so translation never
                    // starts.
                    if (cancel[0]) return;
                    pd.setIndeterminate(false);
                    pd.setMessage(t("Traduciendo la app…"));
                    next(a, tr, src, 0, result, pd, target, cancel);
                })
                .addOnFailureListener(e -> {
                    h.removeCallbacks(hint);
                    if (!cancel[0]) fail(a, tr, pd);
                });
    }

    /**
     * Chained like step, but results go into a separate JSONObject; strings whose translation
     * fails are left out, so t shows them in Spanish.
     */
    private static void next(final Activity a, final Translator tr, final List<String> src, final int idx,
                             final JSONObject result, final ProgressDialog pd,
                             final String target, final boolean[] cancel) {
        if (cancel[0]) return; // cancelado: el Translator ya está cerrado
        if (idx >= src.size()) {
            // Si casi nada quedó traducido, NO guardamos la copia: marcaría
            // el idioma como hecho con la app casi toda en español.
            if (result.length() < src.size() / 4) { fail(a, tr, pd); return; }
            try (FileOutputStream out = new FileOutputStream(file(target))) {
                out.write(result.toString().getBytes("UTF-8"));
            } catch (Exception e) { file(target).delete(); fail(a, tr, pd); return; }
            tr.close();
            pd.dismiss();
            prefs().edit().putString("lang", target).commit(); // commit: el restart termina el proceso
            restart(a);
            return;
        }
        // Progress counts strings finished before the current one, starting at 0.
        pd.setProgress(idx);
        final String text = src.get(idx);
        tr.translate(protect(text))
                .addOnSuccessListener(r -> {
                    try {
                        // put declares a checked JSONException, which is ignored so the chain
                        // continues.
                        result.put(text, unprotect(r));
                    }
                    catch (Exception ig) { }
                    next(a, tr, src, idx + 1, result, pd, target, cancel);
                })
                .addOnFailureListener(e -> next(a, tr, src, idx + 1, result, pd, target, cancel));
    }

    /**
     * Leaves the language preference unchanged, so the app stays in its current language.
     */
    private static void fail(Activity a, Translator tr, ProgressDialog pd) {
        tr.close();
        pd.dismiss();
        Toast.makeText(a, t("No se pudo traducir. Revisa tu conexión e inténtalo de nuevo."), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the launcher activity in a fresh task, closes this task's activities and exits the
     * process, so static state resets and init reloads on launch; without a launch intent the app
     * just closes.
     */
    private static void restart(Activity a) {
        Intent i = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
        if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK); a.startActivity(i); }
        a.finishAffinity();
        Runtime.getRuntime().exit(0);
    }
}
