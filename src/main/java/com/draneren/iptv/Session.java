package com.draneren.iptv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Session {
    public static Context appCtx;

    public static String email;
    public static String idToken;
    public static String uid;
    public static long tokenTime;
    public static Api.Account account;
    public static boolean expired;

    // sesión de revendedor
    public static Api.Reseller reseller;

    public static boolean isReseller() { return reseller != null; }
    public static boolean hasPanel()   { return isAdmin() || isReseller(); }

    public static final long ONLINE_MS = 100000;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static boolean hasSaved(Context c) { return sp(c).contains("email"); }
    public static String savedUser(Context c) { return Api.toUser(sp(c).getString("email", "")); }
    public static boolean isAdmin()           { return Api.isAdminEmail(email); }

    /** id estable del equipo (para el conteo de dispositivos). */
    public static String deviceId(Context c) {
        if (appCtx == null) appCtx = c.getApplicationContext();
        String id = Settings.Secure.getString(
                c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "desconocido";
    }

    // ── nombre del dispositivo ──
    // Android no da el "nombre comercial" oficial (eso lo pone cada marca). Se usa la
    // forma corta del modelo: códigos Amazon (AFTMM), el nombre real de la marca (POCO X5
    // Pro 5G) o el nombre que el usuario le puso al equipo.

    // Tabla de códigos Amazon → nombre
    private static final String[][] KNOWN = {
        {"AFTMM", "Fire TV Stick 4K"}, {"AFTKA", "Fire TV Stick 4K Max"},
        {"AFTKM", "Fire TV Stick 4K"}, {"AFTSSS", "Fire TV Stick"},
        {"AFTSS", "Fire TV Stick Lite"}, {"AFTT", "Fire TV Stick"},
        {"AFTMA", "Fire TV Cube"}, {"AFTR", "Fire TV Cube"},
        {"AFTGAZL", "Fire TV Cube"}, {"AFTKRT", "Fire TV Stick 4K Max"},
    };

    /** Ícono según el equipo: TV → 📺, PC/Chromebook → 💻, tablet → 📱📱, celular → 📱. */
    public static String deviceIcon(Context c) {
        try {
            UiModeManager ui = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
            PackageManager pm = c.getPackageManager();
            boolean tv = (ui != null && ui.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
                    || pm.hasSystemFeature("android.software.leanback")
                    || pm.hasSystemFeature("android.hardware.type.television");
            if (tv) return "📺";
            // ChromeOS / PC: rasgo fijo del dispositivo, se detecta por features
            if (pm.hasSystemFeature("android.hardware.type.pc")
                    || pm.hasSystemFeature("org.chromium.arc")) return "💻";
            android.content.res.Configuration cfg = c.getResources().getConfiguration();
            if (cfg.smallestScreenWidthDp >= 600) return "📱📱"; // tablet
        } catch (Exception ignored) {}
        return "📱"; // celular (o no se pudo determinar → neutral)
    }

    private static String cap(String s) {
        s = s == null ? "" : s.trim();
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /** Lee una propiedad del sistema (no oficial pero accesible). */
    private static String prop(String key) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Object v = sp.getMethod("get", String.class).invoke(null, key);
            return v == null ? "" : ((String) v).trim();
        } catch (Exception e) { return ""; }
    }

    /** Modelo corto del equipo (lo más parecido al "Nombre del dispositivo" de Android). */
    private static String shortModel() {
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();

        // 1) Códigos Amazon oficiales (Fire TV)
        for (String[] k : KNOWN)
            if (model.equalsIgnoreCase(k[0])) return k[1];

        // 2) Nombre comercial que la marca guarda como propiedad del sistema
        String[] marketKeys = {
            "ro.product.marketname", "ro.product.vendor.marketname", "ro.vendor.product.marketname",
            "ro.product.odm.marketname", "ro.config.marketing_name", "ro.vendor.oplus.market.name",
            "ro.oppo.market.name",
        };
        for (String key : marketKeys) {
            String v = prop(key);
            if (!v.isEmpty() && v.length() <= 28) return v;
        }

        // 3) Nombre que el usuario le puso al equipo
        try {
            String name = Settings.Global.getString(appCtx.getContentResolver(), "device_name");
            if (name != null && !name.trim().isEmpty()
                    && name.trim().length() <= 24 && !name.contains("'"))
                return name.trim();
        } catch (Exception ignored) {}

        // 4) Solo como último recurso, el modelo técnico de fábrica
        return model;
    }

    /** "📱 Poco X5 Pro 5G" — fabricante + modelo. */
    public static String deviceName() {
        String brand = cap(Build.MANUFACTURER);
        String model = shortModel();

        // Fire TV reporta "Amazon"; el marketname ya trae el nombre (sin marca delante)
        if (brand.equalsIgnoreCase("Amazon") && model.startsWith("Fire")) brand = "";

        // Evita repetir la marca (Poco Poco X5)
        String ml = model.toLowerCase();
        for (String b : new String[]{"poco", "redmi", "galaxy", "fire", "pixel", "iphone", "honor", "realme", "oneplus"}) {
            if (ml.startsWith(b) && !brand.equalsIgnoreCase("Samsung") && !brand.equalsIgnoreCase("Google")) {
                brand = ""; break;
            }
        }
        if (!brand.isEmpty() && ml.startsWith(brand.toLowerCase())) brand = "";

        // "POCO X5 Pro 5G" → "Poco X5 Pro 5G" (la marca va en capitalización tipo nombre)
        if (ml.startsWith("poco")) model = "Poco" + model.substring(4);
        // "Galaxy A35 5G" → "Samsung A35 5G"
        if (ml.startsWith("galaxy ")) { brand = "Samsung"; model = model.substring(7).trim(); }

        String full = (brand.isEmpty() ? "" : brand + " ") + model;
        full = full.trim();
        if (full.isEmpty()) full = "Android";

        return (appCtx != null ? deviceIcon(appCtx) : "📱") + " " + full;
    }

    public static String date(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy", new Locale("es"))
                .format(new Date(millis));
    }

    /** Inicia sesión (usuario o correo). Devuelve null si ok, o mensaje de error. */
    public static String login(Context c, String user, String pass) {
        String em = Api.toEmail(user);
        try {
            JSONObject r = Api.signIn(em, pass);
            idToken = r.getString("idToken");
            uid = r.getString("localId");
            email = em;
            tokenTime = System.currentTimeMillis();
        } catch (Exception e) {
            // Sin internet pero ya se entró antes con las mismas credenciales y aún no vence el
            // acceso guardado → entra con la última validación.
            if (e instanceof IOException && em.equals(sp(c).getString("email", ""))
                    && pass.equals(sp(c).getString("pass", ""))
                    && sp(c).getLong("okUntil", 0) > System.currentTimeMillis()) {
                email = em;
                return null;
            }
            return Api.friendly(e);
        }
        // el administrador no necesita entitlement
        Remote.loadConfig(idToken);
        if (isAdmin()) {
            save(c, em, pass, 4611686018427387903L);
            return null;
        }
        if (Remote.maintenance)
            return Remote.maintenanceText.isEmpty()
                    ? I18n.t("Estamos haciendo mejoras. Vuelve a intentarlo en un rato 🙏")
                    : Remote.brand(c, Remote.maintenanceText);
        try {
            Api.Account a;
            try {
                a = Api.getAccount(idToken, uid);
            } catch (Api.ApiException ae) {
                if (ae.code != 404) throw ae;
                // no es cliente: ¿es revendedor?
                try {
                    Api.Reseller rs = Api.getReseller(idToken, uid);
                    if (rs.blocked) return I18n.t("Cuenta bloqueada");
                    reseller = rs;
                    account = null;
                    save(c, em, pass, 4611686018427387903L);
                    return null;
                } catch (Api.ApiException rse) {
                    if (rse.code == 404 || rse.code == 403)
                        return I18n.t("Esta cuenta no está activa. Si acabas de pagar, espera la confirmación o contacta con el administrador.");
                    throw rse;
                }
            }
            boolean admFree = a.owner.isEmpty() && !Remote.resellerEdition(c);
            if (a.blocked)  return !admFree ? I18n.t("Cuenta bloqueada") : I18n.t("Tu cuenta está bloqueada. Contacta con el administrador.");
            if (a.expired()) {
                account = a; expired = true;
                save(c, em, pass, 0);   // llegar a vencer SÍ es motivo para revalidar al abrir
                return !admFree ? I18n.t("Cuenta vencida") : I18n.t("Tu acceso venció el ") + date(a.expires) + I18n.t(". Contacta con el administrador para renovarlo.");
            }
            expired = false;
            // límite de dispositivos: este equipo ya figura, o queda slot libre
            String devId = deviceId(c);
            if (!a.devices.containsKey(devId) && a.devices.size() >= a.effMax())
                return I18n.t("Límite de dispositivos alcanzado (") + a.devices.size()
                        + "/" + a.effMax()
                        + I18n.t("). Cierra sesión en otro dispositivo para entrar aquí.");
            touch(a, devId);
            Api.saveAccount(idToken, a, "devices");
            account = a;
            save(c, em, pass, a.expires);
            return null;
        } catch (Exception e) {
            return Api.friendly(e);
        }
    }

    private static void save(Context c, String em, String pass, long okUntil) {
        sp(c).edit().putString("email", em).putString("pass", pass)
                .putLong("okUntil", okUntil).apply();
    }

    /**
     * Revalida la cuenta contra el servidor. Devuelve null si sigue siendo válida, o un mensaje
     * si fue eliminada / bloqueada / venció (para cerrar la sesión). NUNCA expulsa por un fallo
     * de red: un apagón no se ve igual al bloqueo de un administrador.
     */
    public static String verify(Context c) {
        if (email == null || isAdmin()) return null;
        try {
            // Solo se vuelve a canjear la contraseña guardada por un token si no hay token
            // o si tiene más de 50 minutos.
            if (idToken == null || System.currentTimeMillis() - tokenTime > 3000L * 1000L) {
                JSONObject r = Api.signIn(email, sp(c).getString("pass", ""));
                idToken = r.getString("idToken");
                uid = r.getString("localId");
                tokenTime = System.currentTimeMillis();
            }
            Remote.loadConfig(idToken); // si el admin puso mantenimiento después, lo ve sin cerrar la app
            if (Remote.maintenance)
                return Remote.maintenanceText.isEmpty()
                        ? I18n.t("Estamos haciendo mejoras. Vuelve a intentarlo en un rato 🙏")
                        : Remote.brand(c, Remote.maintenanceText);
            if (isReseller()) {
                try {
                    Api.Reseller rs = Api.getReseller(idToken, uid);
                    if (rs.blocked) return I18n.t("Cuenta bloqueada");
                    reseller = rs;
                    return null;
                } catch (Api.ApiException rse) {
                    if (rse.code == 404) return I18n.t("Esta cuenta ya no existe.");
                    throw rse;
                }
            }
            Api.Account a;
            try {
                a = Api.getAccount(idToken, uid);
            } catch (Api.ApiException ae) {
                if (ae.code == 404) return I18n.t("Esta cuenta ya no existe. Contacta con el administrador.");
                throw ae;
            }
            boolean admFree = a.owner.isEmpty() && !Remote.resellerEdition(c);
            if (a.blocked)  return !admFree ? I18n.t("Cuenta bloqueada") : I18n.t("Tu cuenta ha sido bloqueada. Contacta con el administrador.");
            if (a.expired()) { account = a; expired = true; }
            if (a.expired() && !admFree) return I18n.t("Cuenta vencida");
            if (a.expired()) return I18n.t("Tu acceso venció el ") + date(a.expires) + I18n.t(". Contacta con el administrador para renovarlo.");
            // El administrador desconectó este dispositivo (borró su entrada en devices)
            if (!a.devices.containsKey(deviceId(c)))
                return I18n.t("El administrador desconectó este dispositivo. Vuelve a entrar con tu usuario.");
            // actualiza la presencia de este dispositivo; ignora cortes de red
            if (touch(a, deviceId(c))) { try { Api.saveAccount(idToken, a, "devices"); } catch (Exception ignore) {} }
            account = a;
            sp(c).edit().putLong("okUntil", a.expires).apply(); // última validación OK (para la gracia)
            return null;
        } catch (Api.ApiException ae) {
            String m = Api.friendly(ae);
            if (m.contains("incorrectos") || m.contains("desactivada"))
                return I18n.t("Tu contraseña cambió o la cuenta fue eliminada. Vuelve a entrar.");
            return null; // otro fallo (no autorizado / servidor) → sin afirmar nada
        } catch (Exception e) { return null; } // sin red → se mantiene la sesión
    }

    /** entrada marcada como viendo hace < 100 s. */
    public static boolean isWatching(Object[] entry) {
        return entry != null && entry.length > 3 && entry[3] instanceof Long
                && (long) entry[3] > 0
                && System.currentTimeMillis() - (long) entry[3] < ONLINE_MS;
    }

    /** marca el dispositivo como inactivo (y sin reproducir) al salir. */
    public static void markIdle(Context c, final boolean idle) {
        final String dev = deviceId(c), tk = idToken, uid2 = uid;
        if (tk == null || uid2 == null) return;
        new Thread(() -> {
            try {
                Api.Account a = Api.getAccount(tk, uid2);
                Object[] e = a.devices.get(dev);
                if (e == null) return;
                Object lastSeen = idle ? Long.valueOf(System.currentTimeMillis() - 101000L) : e[1];
                a.devices.put(dev, new Object[]{e[0], lastSeen, e.length > 2 ? e[2] : "", 0L});
                Api.saveAccount(tk, a, "devices");
            } catch (Exception ignore) {}
        }).start();
    }

    public static volatile boolean watching = false; // este equipo está reproduciendo

    /** marca este dispositivo: online + actualiza el historial de sesiones. true si corresponde escribir. */
    static boolean touch(Api.Account a, String devId) {
        long now = System.currentTimeMillis();
        long sec = now / 1000;                        // epoch en segundos
        Object[] e = a.devices.get(devId);
        long prev = e != null ? (long) e[1] : 0;
        String log = "";                              // historial de sesiones: "ini-fin,ini-fin,..."
        if (e != null && e.length > 2 && e[2] != null) log = (String) e[2];
        boolean fresh = log.isEmpty() || now - prev > 300000L;
        if (fresh) {                                  // sesión nueva: registra inicio = fin = ahora
            log = log.isEmpty() ? sec + "-" + sec : log + "," + sec + "-" + sec;
            String[] p = log.split(",");
            if (p.length > 20) {                      // deja las últimas 20 sesiones
                log = TextUtils.join(",", Arrays.copyOfRange(p, p.length - 20, p.length));
            }
        } else {                                      // misma sesión: extiende el fin=ahora (última)
            int dash = log.lastIndexOf('-');
            log = log.substring(0, dash + 1) + sec;
        }
        boolean prevWatch = isWatching(e);
        a.devices.put(devId, new Object[]{deviceName(), now, log, Session.watching ? now : 0L});
        return fresh || prevWatch != Session.watching || now - prev > 30000;
    }

    /** vuelve a iniciar sesión con las credenciales guardadas. */
    public static String relogin(Context c) {
        return login(c, sp(c).getString("email", ""), sp(c).getString("pass", ""));
    }

    public static void logout(Context c) {
        // la radio no puede seguir sonando de fondo tras cerrar sesión
        RadioService.stop(c);
        // retira este dispositivo de "dispositivos conectados"
        final String dev = deviceId(c);
        Api.Account a = account; final String tk = idToken;
        if (a != null && tk != null) new Thread(() -> {
            try { a.devices.remove(dev); Api.saveAccount(tk, a, "devices"); }
            catch (Exception ignore) {}
        }).start();
        sp(c).edit().clear().apply();
        idToken = null; uid = null; email = null; account = null; reseller = null;
    }
}
