package com.draneren.iptv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Datos que viven en Firestore: las listas de canales, el aviso, mantenimiento,
 * si hay versión nueva, las promos y la configuración de pagos.
 */
public class Remote {

    /**
     * Download link that updateUrl offers instead of latestUrl in the reseller edition.
     */
    public static final String TRIVER_APK = "https://app-reseller.example/TriVer.apk";
    /**
     * Cached by the first resellerEdition call; null means it has not been read yet.
     */
    private static String edition; // edición de esta compilación, leída de assets/edition.txt

    /** Envuelve un valor en el formato de Firestore según su tipo. */
    static JSONObject toValue(Object v) throws Exception {
        JSONObject o = new JSONObject();
        // Integer and Long both become integerValue holding a decimal string, so 5L gives
        // {"integerValue":"5"}; any other type is stored as stringValue via toString, and null as
        // an empty string.
        if (v instanceof Boolean) o.put("booleanValue", (boolean) v);
        else if (v instanceof Integer) o.put("integerValue", String.valueOf((int) v));
        else if (v instanceof Long) o.put("integerValue", String.valueOf((long) v));
        else o.put("stringValue", v == null ? "" : v.toString());
        return o;
    }
    /** Arma el cuerpo {fields:{...}} de un documento. */
    static JSONObject toDoc(Map<String, Object> m) throws Exception {
        JSONObject f = new JSONObject();
        // Each map entry becomes one field; callers pass a LinkedHashMap so the body keeps their
        // field order.
        for (Map.Entry<String, Object> e : m.entrySet()) f.put(e.getKey(), toValue(e.getValue()));
        return new JSONObject().put("fields", f);
    }
    /** Lee en modo tolerante: un campo que falte vale vacío en vez de tirar. */
    static String s(JSONObject f, String k) {
        JSONObject v = f.optJSONObject(k);
        // A missing field, or a field of another type without stringValue, yields an empty string.
        return v == null ? "" : v.optString("stringValue", "");
    }
    static long n(JSONObject f, String k) {
        JSONObject v = f.optJSONObject(k);
        // A missing field gives 0; otherwise the integerValue string is parsed, so "12" gives 12,
        // and a field lacking integerValue counts as "0".
        return v == null ? 0 : Long.parseLong(v.optString("integerValue", "0"));
    }
    static boolean b(JSONObject f, String k, boolean dflt) {
        JSONObject v = f.optJSONObject(k);
        // dflt is returned both when the field is missing and when it has no booleanValue.
        return v == null ? dflt : v.optBoolean("booleanValue", dflt);
    }

    // Estado global de config/app — todos arrancan vacíos / por defecto.
    public static String noticeText = "";
    public static long   noticeId = 0;
    public static boolean maintenance = false;
    public static String  maintenanceText = "";
    public static boolean blockOld = false;
    public static String  blockOldText = "";
    public static long   latestCode = 0;         // versionCode más nuevo
    public static String latestName = "";
    public static String latestUrl = "";
    public static String latestNotes = "";
    /**
     * Channel lists kept as raw JSON array text; the loaders turn an empty field into "[]".
     */
    public static String lists = "[]";           // JSON array
    // Pagos: también se guardan aparte en config/pay.
    public static String yapeNumber = "";
    public static String yapeName = "";
    /**
     * Plans are JSON array text as well, with "[]" as the empty value.
     */
    public static String plans = "[]";
    /**
     * Each switch opens one payment method; anyPay is true when at least one is on.
     */
    public static boolean payOn, paypalOn, culqiOn;  // interruptores: qué métodos están abiertos
    public static String paypalLink = "";
    public static String culqiLink = "";
    public static String plansPaypal = "[]";
    public static String plansCulqi = "[]";
    // Promos cargadas
    public static List<Promo> promos = new ArrayList<>();

    /** ¿Hay siquiera un método de pago encendido? */
    public static boolean anyPay() { return payOn || paypalOn || culqiOn; }

    /** ¿Esta compilación es la edición revendedor? Lo dice assets/edition.txt; si falta, es "main". */
    public static boolean resellerEdition(Context c) {
        // The file is read once and trimmed, so "reseller" followed by a newline still matches; a
        // missing or unreadable file counts as the main edition.
        if (edition == null) {
            try (InputStream in = c.getAssets().open("edition.txt")) {
                edition = M3U.readAll(in).trim();
            } catch (Exception e) {
                edition = "main";
            }
        }
        return "reseller".equals(edition);
    }

    /** ¿Le toca pagar? Solo quien no es admin ni revendedor, en la edición pública, con algún
     *  método de pago encendido y sin dueño en su cuenta. */
    public static boolean canPay(Context c) {
        // Every condition must hold: not admin, not reseller, public edition, at least one payment
        // switch on, and either no account or an account whose owner is empty.
        return !Session.isAdmin() && !Session.isReseller()
                && !resellerEdition(c) && anyPay()
                && (Session.account == null || Session.account.owner.isEmpty());
    }

    /** Nombre de la app para los rótulos según la edición. */
    public static String appName(Context c) {
        return resellerEdition(c) ? "TriVer" : "Oreicl";
    }

    /** Reemplaza el nombre de la app y su web en la edición revendedor. */
    public static String brand(Context c, String s) {
        if (s == null || !resellerEdition(c)) return s;
        // null and main-edition text come back unchanged; in the reseller edition both the app
        // name and the web host are replaced wherever they occur.
        return s.replace("Oreicl", "TriVer").replace("app-main.example", "app-reseller.example");
    }

    /** URL de descarga que se ofrece en el aviso de versión; la edición revendedor va a su propio APK. */
    public static String updateUrl(Context c) {
        // An empty latestUrl stays empty in both editions, so the reseller download is only
        // offered when an update is published.
        return resellerEdition(c) && !latestUrl.isEmpty() ? TRIVER_APK : latestUrl;
    }

    /** Carga con tolerancia: si un campo aún no existe en Firestore, lo deja
     *  con su valor neutro en vez de tirar. */
    public static void loadConfig(String idToken) {
        // If a read fails partway, fields assigned before the failure keep their new values and
        // the rest keep their old ones.
        try {
            JSONObject d = Api.http("GET", Api.docUrl("config/app"), idToken, null);
            JSONObject f = d.optJSONObject("fields");
            // A document without fields leaves every current value untouched.
            if (f == null) return;
            noticeText = s(f, "noticeText");
            noticeId = n(f, "noticeId");
            // El mantenimiento usa las claves nuevas ("maintenance2"/"maintenanceText2").
            maintenance = b(f, "maintenance2", false);
            maintenanceText = s(f, "maintenanceText2");
            // Las claves viejas quedan en blockOld.
            blockOld = b(f, "maintenance", false);
            blockOldText = s(f, "maintenanceText");
            latestCode = n(f, "latestCode");
            latestName = s(f, "latestName");
            latestUrl = s(f, "latestUrl");
            latestNotes = s(f, "latestNotes");
            yapeNumber = s(f, "yapeNumber");
            yapeName = s(f, "yapeName");
            String pl = s(f, "plans");
            // An empty field is stored as "[]" so later JSON parsing of plans always gets an
            // array.
            plans = pl.isEmpty() ? "[]" : pl;
            payOn = b(f, "payOn", false);
            paypalOn = b(f, "paypalOn", false);
            culqiOn = b(f, "culqiOn", false);
            paypalLink = s(f, "paypalLink");
            culqiLink = s(f, "culqiLink");
            String plp = s(f, "plansPaypal");
            String plc = s(f, "plansCulqi");
            plansPaypal = plp.isEmpty() ? "[]" : plp;
            plansCulqi = plc.isEmpty() ? "[]" : plc;
            String l = s(f, "lists");
            lists = l.isEmpty() ? "[]" : l;
        } catch (Exception ignored) { /* sin config todavía: se queda lo que había */ }
    }

    /** Recarga la config pero conserva las listas actuales. */
    public static void loadConfigKeepLists(String idToken) {
        // lists is captured before the reload and written back after, so even a successful load
        // cannot replace lists held in memory.
        String keep = lists;
        loadConfig(idToken);
        lists = keep;
    }

    /** Carga las promos. activeOnly=true filtra a las activas; false suma también las
     *  desactivadas. */
    public static List<Promo> loadPromos(String idToken, boolean activeOnly) {
        List<Promo> out = new ArrayList<>();
        try {
            // Asks for one page of at most 50 documents, and only that page is read.
            JSONObject d = Api.http("GET", Api.docUrl("promos") + "?pageSize=50", idToken, null);
            JSONArray arr = d.optJSONArray("documents");
            // A response without documents skips the loop and returns an empty list.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject doc = arr.getJSONObject(i);
                JSONObject f = doc.optJSONObject("fields");
                if (f == null) continue;
                Promo p = new Promo();
                String docName = doc.getString("name");        // projects/.../promos/<id>
                // The promo id is the last path segment of the document name.
                p.id = docName.substring(docName.lastIndexOf('/') + 1);
                p.title = s(f, "title");
                p.url = s(f, "url");
                p.image = s(f, "image");
                p.order = n(f, "order");
                p.clicks = n(f, "clicks");
                // A promo without an active field counts as active.
                p.active = b(f, "active", true);
                if (activeOnly && !p.active) continue;
                // image holds base64 image bytes as produced by encode; if decoding fails bmp
                // stays null and the promo is still listed.
                try { byte[] bytes = Base64.decode(p.image, Base64.DEFAULT);
                      p.bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); } catch (Exception ignored) {}
                out.add(p);
            }
        } catch (Exception ignored) {}
        // Collections.sort is stable, so promos with equal order keep the server's order; after a
        // request failure the promos gathered so far, possibly none, are still sorted and
        // returned.
        Collections.sort(out, (a, c) -> Long.compare(a.order, c.order));
        return out;
    }

    /** Guarda config/app y, aparte, los campos de pago en config/pay. */
    public static void saveConfig(String idToken) throws Exception {
        // long and boolean values autobox to Long and Boolean, which toValue turns into
        // integerValue and booleanValue.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("noticeText", noticeText);
        m.put("noticeId", noticeId);
        m.put("maintenance2", maintenance);   // clave nueva: ver loadConfig
        m.put("maintenanceText2", maintenanceText);
        // The old keys receive blockOld, the same mapping loadConfig reads, so a save followed by
        // a reload gives the same values back.
        m.put("maintenance", blockOld);
        m.put("maintenanceText", blockOldText);
        m.put("latestCode", latestCode);
        m.put("latestName", latestName);
        m.put("latestUrl", latestUrl);
        m.put("latestNotes", latestNotes);
        m.put("lists", lists);
        m.put("yapeNumber", yapeNumber);
        m.put("yapeName", yapeName);
        m.put("plans", plans);
        m.put("payOn", payOn);
        m.put("paypalOn", paypalOn);
        m.put("culqiOn", culqiOn);
        m.put("paypalLink", paypalLink);
        m.put("culqiLink", culqiLink);
        m.put("plansPaypal", plansPaypal);
        m.put("plansCulqi", plansCulqi);
        // config/app is written first; if this request throws, config/pay is not written.
        Api.http("PATCH", Api.docUrl("config/app"), idToken, toDoc(m));
        // config/pay repeats only the payment fields, which loadPay reads on their own.
        Map<String, Object> pay = new LinkedHashMap<>();
        pay.put("yapeNumber", yapeNumber);
        pay.put("yapeName", yapeName);
        pay.put("plans", plans);
        pay.put("payOn", payOn);
        pay.put("paypalOn", paypalOn);
        pay.put("culqiOn", culqiOn);
        pay.put("paypalLink", paypalLink);
        pay.put("culqiLink", culqiLink);
        pay.put("plansPaypal", plansPaypal);
        pay.put("plansCulqi", plansCulqi);
        Api.http("PATCH", Api.docUrl("config/pay"), idToken, toDoc(pay));
    }

    /** Lee solo la configuración de pagos de config/pay. */
    public static boolean loadPay() {
        try {
            // Sent without a token; a document without fields makes getJSONObject throw and the
            // method returns false, as for any network or parse failure.
            JSONObject f = Api.http("GET", Api.docUrl("config/pay"), null, null).getJSONObject("fields");
            yapeNumber = s(f, "yapeNumber");
            yapeName = s(f, "yapeName");
            String pl = s(f, "plans");
            plans = pl.isEmpty() ? "[]" : pl;
            payOn = b(f, "payOn", false);
            paypalOn = b(f, "paypalOn", false);
            culqiOn = b(f, "culqiOn", false);
            paypalLink = s(f, "paypalLink");
            culqiLink = s(f, "culqiLink");
            String plp = s(f, "plansPaypal");
            String plc = s(f, "plansCulqi");
            plansPaypal = plp.isEmpty() ? "[]" : plp;
            plansCulqi = plc.isEmpty() ? "[]" : plc;
            return true;
        } catch (Exception e) { return false; }
    }

    public static void savePromo(String idToken, Promo p) throws Exception {
        // An empty id becomes "p" plus the current time in milliseconds and is written back into
        // p, so the caller keeps the id that PATCH creates.
        if (p.id.isEmpty()) p.id = "p" + System.currentTimeMillis();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", p.title);
        m.put("url", p.url);
        m.put("image", p.image);
        m.put("order", p.order);
        m.put("clicks", p.clicks);
        m.put("active", p.active);
        Api.http("PATCH", Api.docUrl("promos/" + p.id), idToken, toDoc(m));
    }

    public static void deletePromo(String idToken, String id) throws Exception {
        Api.http("DELETE", Api.docUrl("promos/" + id), idToken, null);
    }

    /** Suma +1 al click de una promo vía commit con FieldTransform increment, así
     *  no se pisa con otro update. */
    public static void click(String idToken, String promoId) {
        // Runs on its own thread and swallows every error, so the caller never waits and a failed
        // count never reaches it.
        new Thread(() -> {
            try {
                // Firestore applies the increment to the stored value, so two simultaneous clicks
                // add 2 instead of one write overwriting the other.
                JSONObject ft = new JSONObject()
                    .put("document", "projects/" + Api.projectId
                        + "/databases/(default)/documents/promos/" + promoId)
                    .put("fieldTransforms", new JSONArray()
                        .put(new JSONObject()
                            .put("fieldPath", "clicks")
                            .put("increment", new JSONObject().put("integerValue", "1"))));
                JSONObject body = new JSONObject().put("writes", new JSONArray().put(new JSONObject().put("transform", ft)));
                Api.http("POST", Api.storeBase + "/v1/projects/"
                    + Api.projectId + "/databases/(default)/documents:commit", idToken, body);
            } catch (Exception ignored) {}
        }).start();
    }

    /** Comprime imagen para guardar como base64 JPEG. */
    public static String encode(Bitmap bmp) {
        int max = 1200;
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Only width is limited, keeping the aspect ratio: 2400x1800 becomes 1200x900
        // (1800*1200/2400); a tall image 1200 wide or narrower keeps its size.
        if (w > max) { bmp = Bitmap.createScaledBitmap(bmp, max, h * max / w, true); }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int q = 82;
        bmp.compress(Bitmap.CompressFormat.JPEG, q, baos);
        // While the JPEG is over 450000 bytes, quality drops by 10: 82, 72, 62, 52, 42, then 32,
        // where the loop stops because 32 is not above 40; the last result is returned even if
        // still larger.
        while (baos.size() > 450_000 && q > 40) {
            q -= 10; baos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, q, baos);
        }
        // NO_WRAP leaves out line breaks so the result fits in one string field.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /** Lee un archivo de assets a base64. */
    public static String assetBase64(Context ctx, String name) throws Exception {
        InputStream in = ctx.getAssets().open(name);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Reads in 16 KB chunks until read returns -1 at end of stream.
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
    }

    /** versionCode instalado. */
    public static long appVersion(Context ctx) {
        try {
            // Returns 0 when the package lookup fails.
            return versionCodeOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0));
        } catch (Exception e) { return 0; }
    }
    private static long versionCodeOf(PackageInfo pi) {
        // The long version code exists from API 28; older releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
    }
    /** versionName instalado. */
    public static String appVersionName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /** Modelo simple para Promos; se ordenan por order ascendente. */
    public static class Promo {
        /**
         * Empty defaults let savePromo test id.isEmpty() and send no null fields.
         */
        public String id = "", title = "", url = "", image = "";
        public long order = 0;
        public long clicks = 0;          // se incrementa con click()
        public boolean active = true;    // desactivada sin borrar
        /**
         * Filled only by loadPromos; savePromo stores image, never this bitmap.
         */
        public Bitmap bmp;  // decodificada al cargar
    }
}
