/*
 * Talks to Firebase Auth and Firestore over plain REST calls. load reads firebase.json from the
 * assets into static fields, and those fields build every URL, so it must run before any request.
 * http and httpRaw send JSON through HttpURLConnection and turn any status of 400 or more into an
 * ApiException. Account and Reseller convert between Firestore's typed-value documents and plain
 * fields. The remaining methods read, list, query, patch and delete those documents, or build
 * write objects that commit sends together in one batch.
 */
package com.draneren.iptv;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Acceso directo a Firebase (REST, sin SDK): Auth y Firestore, con el crédito de
 *  revendedor en cuartos de mes ("2,5" = 2 meses y medio). */
public class Api {
    /**
     * These are static settings that load fills in. Until then they are empty, so isConfigured
     * returns false and any URL would carry an empty key and project.
     */
    public static String apiKey = "", projectId = "", adminHash = "";
    // dirección base de Auth y Firestore; "baseUrl" en firebase.json las cambia (servidor local)
    public static String authBase = "https://identitytoolkit.googleapis.com", storeBase = "https://firestore.googleapis.com";
    /**
     * toEmail appends this suffix to a bare username so Firebase Auth receives an e-mail address,
     * and toUser removes it again for display.
     */
    public static final String USER_DOMAIN = "@usuarios.iptvplayer.app";

    /**
     * Any failure, such as a missing asset or invalid JSON, is swallowed and leaves the earlier
     * values in place, so the return value only says whether the key and project ended up usable.
     */
    public static boolean load(Context ctx) {
        try {
            JSONObject j = new JSONObject(M3U.readAll(ctx.getAssets().open("firebase.json")));
            apiKey = j.optString("apiKey").trim();
            projectId = j.optString("projectId").trim();
            // SHA-256 del e-mail admin (nunca el e-mail en claro dentro del APK)
            adminHash = j.optString("adminHash").trim().toLowerCase();
            String base = j.optString("baseUrl").trim();
            // A single baseUrl replaces both hosts at once. When the key is absent or empty, the
            // Google endpoints stay in use.
            if (!base.isEmpty()) authBase = storeBase = base;
        } catch (Exception e) {}
        return isConfigured();
    }
    public static boolean isConfigured() {
        // An apiKey that begins with "PEGA" counts as not configured, exactly like an empty one.
        return !apiKey.isEmpty() && !projectId.isEmpty() && !apiKey.startsWith("PEGA");
    }

    /** ¿Este e-mail es el admin? Comparación por hash SHA-256. */
    public static boolean isAdminEmail(String email) {
        // With no hash configured, no e-mail is ever treated as the admin.
        if (email == null || adminHash.isEmpty()) return false;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(email.trim().toLowerCase().getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // "%02x" writes each byte as two lowercase hex digits, giving 64 characters that
            // compare directly with the lowercased adminHash.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString().equals(adminHash);
        } catch (Exception e) { return false; }
    }
    /** nombre de usuario -> correo interno que Firebase exige */
    public static String toEmail(String usuario) {
        String u = usuario.trim().toLowerCase();
        return u.contains("@") ? u : u + USER_DOMAIN;
    }
    /** correo interno -> el nombre de usuario que se muestra */
    public static String toUser(String email) {
        // The suffix test is case-sensitive, and any other address is returned unchanged.
        return email.endsWith(USER_DOMAIN) ? email.substring(0, email.length() - USER_DOMAIN.length()) : email;
    }

    /**
     * code holds the HTTP status and reason holds the text used as the exception message, which
     * friendly later inspects.
     */
    public static class ApiException extends Exception {
        public final int code; public final String reason;
        ApiException(int c, String r) { super(r); code = c; reason = r; }
    }

    /** Petición que devuelve el cuerpo tal cual (para runQuery). */
    static String httpRaw(String method, String url, String token, String body) throws Exception {
        // Unlike http, this passes the method straight through and does not parse JSON. On error,
        // the reason is the first 200 characters of the raw response body.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) { c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); } }
        int code = c.getResponseCode();
        // For error statuses the body comes from the error stream. That stream can be null, and
        // the text then stays empty.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = is == null ? "" : M3U.readAll(is);
        if (code >= 400) throw new ApiException(code, text.length() > 200 ? text.substring(0, 200) : text);
        return text;
    }

    static JSONObject http(String method, String url, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection's setRequestMethod rejects "PATCH", so the override header is the only
        // way a PATCH request can be sent.
        if (method.equals("PATCH")) {                       // PATCH viaja como POST con cabecera de override
            c.setRequestMethod("POST"); c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else c.setRequestMethod(method);
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }
        }
        int code = c.getResponseCode();
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = is == null ? "" : M3U.readAll(is);
        if (code >= 400) {
            String reason = "HTTP " + code;
            // The reason is error.message when present, then error.status, and otherwise "HTTP
            // <code>" when the body is not JSON. Firebase codes such as EMAIL_EXISTS therefore
            // reach friendly inside this message.
            try { JSONObject e = new JSONObject(text).getJSONObject("error");
                  reason = e.optString("message", e.optString("status", reason)); } catch (Exception ignored) {}
            throw new ApiException(code, reason);
        }
        // An empty body, as DELETE usually returns, becomes an empty object, so callers never
        // receive null.
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    // ───── Firebase Auth ─────
    public static JSONObject signIn(String email, String pass) throws Exception {
        // The API key travels as a query parameter and no bearer token is sent. returnSecureToken
        // asks Auth to include an ID token in the reply.
        return http("POST", authBase + "/v1/accounts:signInWithPassword?key=" + apiKey,
            null, new JSONObject().put("email", email).put("password", pass).put("returnSecureToken", true));
    }
    public static JSONObject signUp(String email, String pass) throws Exception {
        return http("POST", authBase + "/v1/accounts:signUp?key=" + apiKey,
            null, new JSONObject().put("email", email).put("password", pass).put("returnSecureToken", true));
    }
    /**
     * The user is identified by the idToken in the body, not by an Authorization header.
     */
    public static void changePassword(String idToken, String newPass) throws Exception {
        http("POST", authBase + "/v1/accounts:update?key=" + apiKey, null,
            new JSONObject().put("idToken", idToken).put("password", newPass).put("returnSecureToken", false));
    }
    public static void deleteAuthUser(String idToken) throws Exception {
        // Deletes the Auth user that the given idToken belongs to. Any Firestore documents for
        // that user are left as they are.
        http("POST", authBase + "/v1/accounts:delete?key=" + apiKey, null,
            new JSONObject().put("idToken", idToken));
    }

    public static String friendly(Exception e) {
        // The checks run in order and the first match wins. Without a match the raw message is
        // returned, or "" when the message is null.
        String m = e.getMessage() == null ? "" : e.getMessage();
        if (m.contains("INVALID_LOGIN_CREDENTIALS") || m.contains("INVALID_PASSWORD") || m.contains("EMAIL_NOT_FOUND")) return "Usuario o contraseña incorrectos";
        if (m.contains("USER_DISABLED")) return "Cuenta desactivada";
        if (m.contains("EMAIL_EXISTS")) return "Ese usuario ya existe";
        if (m.contains("WEAK_PASSWORD")) return "La contraseña debe tener al menos 6 caracteres";
        if (m.contains("TOO_MANY_ATTEMPTS")) return "Demasiados intentos. Espera unos minutos";
        if (m.contains("OPERATION_NOT_ALLOWED")) return "Activa 'Correo/contraseña' en Firebase → Authentication";
        // The "permission" test is case-sensitive and matches any message containing that word.
        if (m.contains("PERMISSION_DENIED") || m.contains("permission")) return "Permiso denegado: revisa las reglas de Firestore";
        // This branch covers connection failures and timeouts, because SocketTimeoutException and
        // UnknownHostException are both subclasses of IOException.
        if (e instanceof IOException) return "Sin conexión a internet";
        return m;
    }

    // ───── Firestore ─────
    static String docUrl(String path) {
        // The path is relative to the documents root. For example, "accounts/abc" becomes
        // ".../documents/accounts/abc".
        return storeBase + "/v1/projects/" + projectId + "/databases/(default)/documents/" + path;
    }

    /**
     * Mirrors one document under accounts/. The expires, created and switchAt values are
     * milliseconds compared against System.currentTimeMillis().
     */
    public static class Account {
        public String uid = "", user = "", pass = "", note = "", owner = "", ownerName = "";
        public long expires, created; public int maxDevices = 1;
        // cambio de plan: se agenda y, llegada la fecha switchAt, pasa a nextDevices
        public int planDays, nextDevices; public long switchAt;
        public boolean blocked;
        /** dispositivo -> {nombre, last, log, watch} */
        public LinkedHashMap<String, Object[]> devices = new LinkedHashMap<>();
        /**
         * effMax only reads state: with maxDevices 1, nextDevices 3 and switchAt already passed,
         * it returns 3 while maxDevices stays 1 until settle runs.
         */
        public int effMax() {   // el límite que rige ahora considerando el cambio agendado
            return (switchAt > 0 && nextDevices > 0 && System.currentTimeMillis() >= switchAt) ? nextDevices : maxDevices;
        }
        /**
         * The copy happens before the clear, because clearing first would lose nextDevices. A due
         * switch whose nextDevices is 0 only drops the schedule. The changes live only in memory
         * until the account is saved.
         */
        public void settle() {
            if (switchAt > 0 && nextDevices > 0 && System.currentTimeMillis() >= switchAt) maxDevices = nextDevices;
            if (switchAt > 0 && System.currentTimeMillis() >= switchAt) { switchAt = 0; nextDevices = 0; }
        }

        static Account fromDoc(JSONObject doc) throws Exception {
            Account a = new Account();
            // The document name is the full resource path, and the uid is its last segment.
            String name = doc.getString("name"); a.uid = name.substring(name.lastIndexOf('/') + 1);
            JSONObject f = doc.optJSONObject("fields"); if (f == null) f = new JSONObject();
            a.user = str(f, "user"); a.pass = str(f, "pass"); a.note = str(f, "note");
            a.owner = str(f, "owner"); a.ownerName = str(f, "ownerName");
            a.expires = num(f, "expires"); a.created = num(f, "created");
            // A missing or zero maxDevices is read as 1.
            a.maxDevices = (int) Math.max(1, num(f, "maxDevices"));
            a.planDays = (int) num(f, "planDays");
            a.nextDevices = (int) num(f, "nextDevices");
            a.switchAt = num(f, "switchAt");
            // Blocked is false unless the field holds booleanValue true.
            a.blocked = f.has("blocked") && f.getJSONObject("blocked").optBoolean("booleanValue");
            JSONObject dm = f.optJSONObject("devices");
            if (dm != null && dm.optJSONObject("mapValue") != null) {
                JSONObject dd = dm.getJSONObject("mapValue").optJSONObject("fields");
                // Each device key maps to a nested mapValue. A device without inner fields gets ""
                // for its name and log and 0 for last and watch.
                if (dd != null) for (Iterator<String> it = dd.keys(); it.hasNext(); ) {
                    String uid = it.next(); JSONObject one = dd.getJSONObject(uid).getJSONObject("mapValue").optJSONObject("fields");
                    if (one == null) one = new JSONObject();
                    a.devices.put(uid, new Object[]{ str(one, "name"), num(one, "last"), str(one, "log"), num(one, "watch") });
                }
            }
            return a;
        }
        /**
         * Builds the inverse of fromDoc. When owner is empty, neither owner field is sent, so a
         * masked write that names "owner" removes it from the stored document.
         */
        JSONObject toDoc() throws Exception {
            JSONObject f = new JSONObject();
            f.put("user", sv(user)).put("pass", sv(pass)).put("note", sv(note));
            if (!owner.isEmpty()) f.put("owner", sv(owner)).put("ownerName", sv(ownerName));
            f.put("expires", iv(expires)).put("created", iv(created)).put("maxDevices", iv(maxDevices));
            f.put("planDays", iv(planDays)).put("nextDevices", iv(nextDevices)).put("switchAt", iv(switchAt));
            f.put("blocked", new JSONObject().put("booleanValue", blocked));
            JSONObject dd = new JSONObject();
            for (Map.Entry<String, Object[]> e : devices.entrySet()) {
                Object[] d = e.getValue();
                // d[1] must be a Long for this cast. Arrays shorter than four elements, or null
                // entries, fall back to "" and 0 for log and watch.
                JSONObject one = new JSONObject().put("name", sv((String) d[0])).put("last", iv((Long) d[1]));
                one.put("log", sv(d.length > 2 && d[2] != null ? (String) d[2] : ""));
                one.put("watch", iv(d.length > 3 && d[3] != null ? (Long) d[3] : 0));
                dd.put(e.getKey(), new JSONObject().put("mapValue", new JSONObject().put("fields", one)));
            }
            f.put("devices", new JSONObject().put("mapValue", new JSONObject().put("fields", dd)));
            return new JSONObject().put("fields", f);
        }
        /**
         * An account counts as expired only when expires lies strictly before the current time.
         */
        public boolean expired() { return expires < System.currentTimeMillis(); }

        /**
         * A missing field, or one that is not a stringValue, reads as "".
         */
        static String str(JSONObject f, String k) { JSONObject v = f.optJSONObject(k); return v != null ? v.optString("stringValue", "") : ""; }
        static long num(JSONObject f, String k) {
            JSONObject v = f.optJSONObject(k); if (v == null) return 0;
            // Firestore sends int64 values as decimal strings. A doubleValue is truncated toward
            // zero, so 2.9 becomes 2.
            if (v.has("integerValue")) return Long.parseLong(v.optString("integerValue", "0"));
            if (v.has("doubleValue")) return (long) v.optDouble("doubleValue");
            return 0;
        }
        static JSONObject sv(String s) throws Exception { return new JSONObject().put("stringValue", s == null ? "" : s); }
        /**
         * Writes the number as a string, which is how Firestore's JSON encodes integerValue.
         */
        static JSONObject iv(long n) throws Exception { return new JSONObject().put("integerValue", String.valueOf(n)); }
    }

    public static Account getAccount(String jwt, String uid) throws Exception {
        return Account.fromDoc(http("GET", docUrl("accounts/" + uid), jwt, null));
    }

    /** Listado de cuentas con paginación. */
    public static List<Account> listAccounts(String jwt) throws Exception {
        // Requests pages of up to 300 documents and follows nextPageToken until it is missing or
        // empty, adding every page to one list.
        List<Account> out = new ArrayList<>(); String page = null;
        do {
            JSONObject r = http("GET", docUrl("accounts") + "?pageSize=300" + (page != null ? "&pageToken=" + page : ""), jwt, null);
            JSONArray arr = r.optJSONArray("documents");
            for (int i = 0; arr != null && i < arr.length(); i++) out.add(Account.fromDoc(arr.getJSONObject(i)));
            page = r.optString("nextPageToken", null);
            if (page != null && page.isEmpty()) page = null;
        } while (page != null);
        return out;
    }

    /** PATCH acotado: solo los campos nombrados. */
    public static void saveAccount(String jwt, Account a, String... fields) throws Exception {
        StringBuilder u = new StringBuilder(docUrl("accounts/" + a.uid));
        for (int i = 0; i < fields.length; i++)
            u.append(i == 0 ? "?" : "&").append("updateMask.fieldPaths=").append(fields[i]);
        http("PATCH", u.toString(), jwt, a.toDoc());
    }

    /** Cuentas cuyo campo owner es ownerUid, en una sola consulta runQuery (hasta 1000). */
    public static List<Account> listAccountsOf(String jwt, String ownerUid) throws Exception {
        // Filters accounts where owner equals ownerUid, capped at 1000 results and with no further
        // paging.
        JSONObject body = new JSONObject().put("structuredQuery", new JSONObject()
            .put("from", new JSONArray().put(new JSONObject().put("collectionId", "accounts")))
            .put("where", new JSONObject().put("fieldFilter", new JSONObject()
                .put("field", new JSONObject().put("fieldPath", "owner"))
                .put("op", "EQUAL")
                .put("value", new JSONObject().put("stringValue", ownerUid))))
            .put("limit", 1000));
        String raw = httpRaw("POST", storeBase + "/v1/projects/"
            + projectId + "/databases/(default)/documents:runQuery", jwt, body.toString());
        // runQuery replies with a JSON array instead of an object, which is why httpRaw is used
        // here. Rows without a "document", such as a bare readTime row when nothing matches, are
        // skipped.
        JSONArray rows = new JSONArray(raw); List<Account> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject doc = rows.getJSONObject(i).optJSONObject("document");
            if (doc != null) out.add(Account.fromDoc(doc));
        }
        return out;
    }

    // ───── escrituras por lote atómico ─────
    /** Envía un lote de writes en una sola petición commit. */
    public static void commit(String jwt, JSONArray writes) throws Exception {
        // Takes the write objects built by accountWrite and creditsWrite. Firestore applies a
        // commit's writes all together or not at all.
        http("POST", storeBase + "/v1/projects/"
            + projectId + "/databases/(default)/documents:commit", jwt,
            new JSONObject().put("writes", writes));
    }
    /**
     * Write objects need the full resource name without a host, unlike docUrl.
     */
    static String docName(String path) {
        return "projects/" + projectId + "/databases/(default)/documents/" + path;
    }
    /** write de cuenta: con createIfAbsent solo se aplica si el documento no existe;
     *  con campos nombrados lleva máscara de campos. */
    public static JSONObject accountWrite(Account a, boolean createIfAbsent, String... fields) throws Exception {
        JSONObject doc = a.toDoc().put("name", docName("accounts/" + a.uid));
        JSONObject w = new JSONObject().put("update", doc);
        if (fields.length > 0) {
            JSONArray m = new JSONArray();
            for (String f : fields) m.put(f);
            w.put("updateMask", new JSONObject().put("fieldPaths", m));
        }
        // With the exists:false precondition, the commit fails whenever the account already
        // exists, and because the batch is atomic, every other write in it fails too.
        if (createIfAbsent) w.put("currentDocument", new JSONObject().put("exists", false));
        return w;
    }
    /** fija el saldo (en cuartos) del revendedor; exige que su documento exista */
    public static JSONObject creditsWrite(String uid, long quarters) throws Exception {
        // Only quarters is sent and masked, so the user, note, used and other reseller fields keep
        // their stored values.
        JSONObject doc = new JSONObject().put("name", docName("resellers/" + uid))
            .put("fields", new JSONObject().put("quarters",
                new JSONObject().put("integerValue", String.valueOf(quarters))));
        return new JSONObject().put("update", doc)
            .put("updateMask", new JSONObject().put("fieldPaths", new JSONArray().put("quarters")))
            .put("currentDocument", new JSONObject().put("exists", true));
    }

    public static class Reseller {
        public String uid = "", user = "", pass = "", note = "";
        public long quarters;                               // cuartos de mes: 10 = 2,5 meses
        public long created, used; public boolean blocked;
        // precio en cuartos por nivel 1..5 (ONE = 1 mes, TWO = 2 meses)
        public static final int[] MONTHS = {1, 2};
        /**
         * Indexed by level 1..5, with index 0 unused. For example, one month at level 3 costs 8
         * quarters and two months cost 12.
         */
        private static final long[] ONE = {0, 4, 6, 8, 10, 12}, TWO = {0, 7, 10, 12, 14, 16};
        public String credits() { return fmt(quarters); }
        public static String fmt(long q) {
            String[] f = {"", ",25", ",5", ",75"};
            // Whole months come from q / 4 and the fraction from q % 4. For example, 10 gives 2
            // and remainder 2, so the result is "2,5", and 4 gives "1".
            return (q / 4) + f[(int) (q % 4)];
        }
        public static long costQuarters(int months, int level) {
            // Levels outside 1..5 get Long.MAX_VALUE / 4 as their cost, so no stored balance can
            // cover it.
            if (level < 1 || level > 5) return Long.MAX_VALUE / 4;   // sin nivel: no se puede renovar
            // Two months uses the TWO table. Any other month count multiplies the one-month price,
            // so 3 months at level 2 costs 6 × 3 = 18 quarters.
            return months == 2 ? TWO[level] : ONE[level] * months;
        }
        static Reseller fromDoc(JSONObject doc) {
            Reseller r = new Reseller();
            // With a missing name, lastIndexOf returns -1 and the uid becomes "".
            String name = doc.optString("name"); r.uid = name.substring(name.lastIndexOf('/') + 1);
            JSONObject f = doc.optJSONObject("fields"); if (f == null) f = new JSONObject();
            r.user = Account.str(f, "user"); r.pass = Account.str(f, "pass"); r.note = Account.str(f, "note");
            r.quarters = Account.num(f, "quarters"); r.created = Account.num(f, "created"); r.used = Account.num(f, "used");
            r.blocked = f.has("blocked") && f.optJSONObject("blocked").optBoolean("booleanValue");
            return r;
        }
        /**
         * All fields are written, and saveReseller sends them without a mask, so the stored
         * document is replaced by exactly these fields.
         */
        JSONObject toDoc() throws Exception {
            JSONObject f = new JSONObject();
            f.put("user", Account.sv(user)).put("pass", Account.sv(pass)).put("note", Account.sv(note));
            f.put("quarters", Account.iv(quarters)).put("created", Account.iv(created)).put("used", Account.iv(used));
            f.put("blocked", new JSONObject().put("booleanValue", blocked));
            return new JSONObject().put("fields", f);
        }
    }

    public static Reseller getReseller(String jwt, String uid) throws Exception {
        return Reseller.fromDoc(http("GET", docUrl("resellers/" + uid), jwt, null));
    }
    public static List<Reseller> listResellers(String jwt) throws Exception {
        List<Reseller> out = new ArrayList<>();
        // Fetches a single page of up to 300 resellers, and nextPageToken is not followed.
        JSONObject r = http("GET", docUrl("resellers") + "?pageSize=300", jwt, null);
        JSONArray arr = r.optJSONArray("documents");
        for (int i = 0; arr != null && i < arr.length(); i++) out.add(Reseller.fromDoc(arr.getJSONObject(i)));
        return out;
    }
    public static void saveReseller(String jwt, Reseller r) throws Exception {
        http("PATCH", docUrl("resellers/" + r.uid), jwt, r.toDoc());
    }
    public static void deleteReseller(String jwt, String uid) throws Exception {
        // Removes only the Firestore document. The Auth user is untouched, since that needs
        // deleteAuthUser.
        http("DELETE", docUrl("resellers/" + uid), jwt, null);
    }
    public static void deleteAccount(String jwt, String uid) throws Exception {
        http("DELETE", docUrl("accounts/" + uid), jwt, null);
    }
}
