package com.draneren.iptv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cobros y planes por medio de pago: Yape, PayPal y Culqi. */
public class Pay {
    public static final String YAPE = "yape";
    public static final String CULQI = "culqi";
    public static final String PAYPAL = "paypal";
    public static final String[] METHODS = {YAPE, PAYPAL, CULQI};

    /** Nombre visible del medio de pago. */
    public static String label(String m) {
        return PAYPAL.equals(m) ? "PayPal" : CULQI.equals(m) ? "Visa / Mastercard" : "Yape / Plin";
    }

    /** Esta activo ese medio de pago en la config remota. */
    public static boolean isOn(String m) {
        return PAYPAL.equals(m) ? Remote.paypalOn
                : CULQI.equals(m) ? Remote.culqiOn : Remote.payOn;
    }

    public static class Plan {
        public String id = "", name = "";
        public int days, devices;
        public long price;
    }

    /** Medio de pago de una venta; sin method se toma como Yape. */
    static String methodOf(Payment pay) {
        return pay.method == null || pay.method.isEmpty() ? YAPE : pay.method;
    }

    public static List<Plan> plans() {
        return plans(YAPE);
    }

    /** JSON crudo de los planes de un medio de pago. */
    static String rawPlans(String m) {
        String s = PAYPAL.equals(m) ? Remote.plansPaypal
                : CULQI.equals(m) ? Remote.plansCulqi : Remote.plans;
        return s == null || s.isEmpty() ? "[]" : s;
    }

    /** Fija los planes de un medio de pago. */
    public static void setPlans(String m, List<Plan> ps) {
        String j = plansJson(ps);
        if (PAYPAL.equals(m)) Remote.plansPaypal = j;
        else if (CULQI.equals(m)) Remote.plansCulqi = j;
        else Remote.plans = j;
    }

    /** Planes de un medio de pago. */
    public static List<Plan> plans(String m) {
        List<Plan> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(rawPlans(m));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Plan p = new Plan();
                p.id = o.optString("id");
                p.name = o.optString("name");
                p.days = o.optInt("days");
                p.devices = o.optInt("devices");
                p.price = o.optLong("price");
                out.add(p);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static String plansJson(List<Plan> plans) {
        org.json.JSONArray a = new org.json.JSONArray();
        try {
            for (Plan p : plans) {
                a.put(new JSONObject().put("id", p.id).put("name", p.name)
                        .put("days", p.days).put("devices", p.devices).put("price", p.price));
            }
        } catch (Exception ignored) {}
        return a.toString();
    }

    public static String money(long cents) {
        return String.format(java.util.Locale.ROOT, "S/ %d.%02d", cents / 100, cents % 100);
    }

    /** Precio con la moneda del medio de pago: PayPal en USD. */
    public static String money(long cents, String m) {
        String s = money(cents);
        return PAYPAL.equals(m) ? "US$" + s.substring(2) : s;
    }

    /** Precio en forma corta para listas: "US$ 15" o "S/ 40". */
    public static String price(long cents, String m) {
        return money(cents, m).replace(".00", "");
    }

    /** Monto (centimos) de un mensaje de pago; -1 si no lo encuentra. */
    public static long parseAmount(String text) {
        return parseAmount(text, YAPE);
    }

    public static long parseAmount(String text, String m) {
        if (text == null) return -1;
        String num = null;
        if (PAYPAL.equals(m)) {
            // El signo va antes del numero ("$7.00") o la moneda despues
            // ("7.00 USD"), tambien por su nombre en varios idiomas.
            Matcher sign = Pattern.compile("(?:US\\$|USD|\\$)\\s*([0-9][0-9.,]*)").matcher(text);
            if (sign.find()) num = sign.group(1);
            else {
                Matcher name = Pattern.compile("([0-9][0-9.,]*)\\s*(?:US\\$|USD|\\$|dólares|dollari|dollars)",
                        Pattern.CASE_INSENSITIVE).matcher(text);
                if (name.find()) num = name.group(1);
            }
        } else {
            Matcher m2 = Pattern.compile("S/\\.?\\s*([0-9][0-9.,]*)").matcher(text);
            if (m2.find()) num = m2.group(1);
            else {
                Matcher m3 = Pattern.compile("([0-9][0-9.,]*)\\s*(?:soles|PEN)", Pattern.CASE_INSENSITIVE).matcher(text);
                if (m3.find()) num = m3.group(1);
            }
        }
        if (num == null) return -1;
        String t = num.replaceAll("[.,]$", "");
        int dec = Math.max(t.lastIndexOf('.'), t.lastIndexOf(','));
        String whole, frac;
        if (dec >= 0 && t.length() - dec - 1 <= 2) {
            whole = t.substring(0, dec).replaceAll("[.,]", "");
            frac = (t.substring(dec + 1) + "0").substring(0, 2);
        } else {
            whole = t.replaceAll("[.,]", "");
            frac = "00";
        }
        try {
            return Long.parseLong(whole.isEmpty() ? "0" : whole) * 100 + Long.parseLong(frac);
        } catch (Exception e) {
            return -1;
        }
    }

    public static class Payment {
        public String id = "", uid = "", user = "", payer = "", kind = "", pass = "";
        public String planName = "", status = "", note = "", method = "";
        public int days, devices;
        public long amount, created, paidAt;
    }

    static JSONObject doc(Map<String, Object> f) throws Exception {
        return Remote.toDoc(f);
    }

    static Payment parse(JSONObject d) {
        Payment p = new Payment();
        String name = d.optString("name");
        p.id = name.substring(name.lastIndexOf('/') + 1);
        JSONObject f = d.optJSONObject("fields");
        if (f == null) f = new JSONObject();
        p.uid = Remote.s(f, "uid");
        p.user = Remote.s(f, "user");
        p.payer = Remote.s(f, "payer");
        p.kind = Remote.s(f, "kind");
        p.method = Remote.s(f, "method");
        p.pass = Remote.s(f, "pass");
        p.planName = Remote.s(f, "planName");
        p.status = Remote.s(f, "status");
        p.note = Remote.s(f, "note");
        p.days = (int) Remote.n(f, "days");
        p.devices = (int) Remote.n(f, "devices");
        p.amount = Remote.n(f, "amount");
        p.created = Remote.n(f, "created");
        p.paidAt = Remote.n(f, "paidAt");
        return p;
    }

    static Map<String, Object> fields(Payment p) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("uid", p.uid);
        f.put("user", p.user);
        f.put("payer", p.payer);
        f.put("kind", p.kind);
        f.put("method", p.method);
        f.put("pass", p.pass);
        f.put("planName", p.planName);
        f.put("days", (long) p.days);
        f.put("devices", (long) p.devices);
        f.put("amount", p.amount);
        f.put("status", p.status);
        f.put("created", p.created);
        f.put("paidAt", p.paidAt);
        f.put("note", p.note);
        return f;
    }

    /** Registra el cobro pendiente de un cliente existente. */
    public static Payment create(String token, String uid, String user, String payer) throws Exception {
        return create(token, uid, user, payer, YAPE);
    }

    public static Payment create(String token, String uid, String user, String payer, String method) throws Exception {
        Payment p = new Payment();
        p.method = method;
        p.id = "p" + System.currentTimeMillis() + new Random().nextInt(1000);
        p.uid = uid;
        p.user = user;
        p.payer = payer.trim();
        p.status = "pending";
        p.created = System.currentTimeMillis();
        Api.http("PATCH", Api.docUrl("payments/" + p.id), token, doc(fields(p)));
        return p;
    }

    /** Registra la venta de un cliente NUEVO con su medio de pago. */
    public static Payment createNew(String token, String uid, String user, String pass, String payer, Plan plan) throws Exception {
        return createNew(token, uid, user, pass, payer, plan, YAPE);
    }

    public static Payment createNew(String token, String uid, String user, String pass, String payer,
                                    Plan plan, String method) throws Exception {
        Payment p = new Payment();
        p.method = method;
        p.id = "n" + System.currentTimeMillis() + new Random().nextInt(1000);
        p.uid = uid;
        p.user = user;
        p.pass = pass;
        p.payer = payer.trim();
        p.kind = "new";
        p.planName = plan.name;
        p.days = plan.days;
        p.devices = plan.devices;
        p.amount = plan.price;
        p.status = "pending";
        p.created = System.currentTimeMillis();
        Api.http("PATCH", Api.docUrl("payments/" + p.id), token, doc(fields(p)));
        return p;
    }

    public static Plan planFor(long amountCents) {
        return planFor(YAPE, amountCents);
    }

    public static Plan planFor(String m, long amountCents) {
        for (Plan p : plans(m)) if (p.price == amountCents) return p;
        return null;
    }

    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s,
                Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * El mensaje incluye el usuario exacto (mayus/acentos se ignoran, pero los
     * simbolos son parte del usuario: ana.z no es ana). Tolera la puntuacion
     * que pone el remitente alrededor; no busca la palabra suelta dentro de
     * identificadores mas largos (ana25 no es ana).
     */
    static boolean hasUser(String text, String usuario) {
        if (usuario == null || usuario.length() < 3) return false;
        String u = norm(usuario).trim();
        for (String tok : norm(text).split("[^a-z0-9._-]+"))
            if (tok.replaceAll("^[._-]+|[._-]+$", "").equals(u)) return true;
        return false;
    }

    /**
     * Coincidencia suave del nombre del pagador registrado con el mensaje.
     * Se quitan montos y palabras comunes; el primer nombre debe estar
     * completo y basta que otro nombre coincida entero o por una abreviatura
     * (una inicial o un prefijo de 3 o mas letras).
     */
    static boolean nameMatches(String registrado, String text) {
        // Quitar montos ("S/ 7.00") para que las cifras no cuenten como nombres.
        String t = norm(text).replaceAll("s/\\.?\\s*[0-9][0-9.,]*", " ")
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\b(yape|yapeo|te|de|del|la|las|los|el|por|un|una|pago|envio|enviado|recibiste|cod|codigo|seguridad|es|monto|confirmacion)\\b", " ")
                .trim();
        String[] tw = t.split("\\s+");
        String[] rw = norm(registrado).replaceAll("[^a-z0-9 ]", " ").trim().split("\\s+");
        if (rw.length == 0 || rw[0].length() < 2) return false;
        Set<String> set = new HashSet<>(Arrays.asList(tw));
        if (!set.contains(rw[0])) return false; // primer nombre siempre
        if (rw.length < 2) return true;
        for (int i = 1; i < rw.length; i++) {
            if (rw[i].length() < 2) continue;
            for (String w : tw) {
                if (w.equals(rw[i])) return true;
                boolean abrev = (w.length() == 1 || w.length() >= 3) && !w.matches("[0-9]+");
                if (abrev && w.length() < rw[i].length() && rw[i].startsWith(w) && !w.equals(rw[0]))
                    return true;
            }
        }
        return false;
    }

    public static Payment get(String token, String id) throws Exception {
        return parse(Api.http("GET", Api.docUrl("payments/" + id), token, null));
    }

    public static List<Payment> list(String token) throws Exception {
        List<Payment> out = new ArrayList<>();
        JSONObject res = Api.http("GET", Api.docUrl("payments") + "?pageSize=300", token, null);
        JSONArray docs = res.optJSONArray("documents");
        for (int i = 0; docs != null && i < docs.length(); i++) out.add(parse(docs.getJSONObject(i)));
        Collections.sort(out, (a, b) -> Long.compare(b.created, a.created));
        return out;
    }

    public static void save(String token, Payment p) throws Exception {
        Api.http("PATCH", Api.docUrl("payments/" + p.id), token, doc(fields(p)));
    }

    /**
     * Aplica la duracion y capacidad de un pago a la cuenta. Si la cuenta
     * sigue activa, el nuevo periodo empieza al vencer el actual.
     */
    static void applyPurchase(Api.Account a, Payment pm, long now) {
        a.settle();
        if ("upgrade".equals(pm.kind)) {
            // Mejora de capacidad inmediata sobre el periodo activo, sin tocar la fecha.
            if (pm.devices > a.maxDevices) a.maxDevices = pm.devices;
            a.nextDevices = 0;
            a.switchAt = 0L;
            return;
        }
        boolean active = a.expires > now;
        long start = active ? a.expires : now;
        // 0 = el pago no indica capacidad: se mantiene la actual.
        int devices = pm.devices > 0 ? pm.devices : a.maxDevices;
        if (!active) {
            a.maxDevices = devices;
            a.nextDevices = 0;
            a.switchAt = 0;
        } else if ("renewup".equals(pm.kind)) {
            // Recompra + mejora: la capacidad se aplica desde hoy.
            if (devices > a.maxDevices) a.maxDevices = devices;
            a.nextDevices = 0;
            a.switchAt = 0;
        } else if (a.switchAt > 0 && a.nextDevices > 0) {
            // Ya habia un cambio de capacidad programado: el periodo nuevo
            // trae la capacidad mas alta de ambos. No mueve fechas.
            a.nextDevices = Math.max(a.nextDevices, devices);
        } else if (devices != a.maxDevices) {
            // Cambio de capacidad solo desde el siguiente periodo.
            a.nextDevices = devices;
            a.switchAt = start;
        }
        a.expires = start + pm.days * DAY;
        if (pm.days > 0) a.planDays = pm.days;
    }

    // ===== Mejora de perfiles (upgrade) =====

    /** Precio (centimos) de un plan base para exactamente X perfiles; -1 si no existe. */
    static long tablePrice(String m, int days, int devices) {
        for (Plan p : plans(m)) if (p.days == days && p.devices == devices) return p.price;
        return -1;
    }

    public static final long DAY = 86400000L;
    /** Tiempo que un cobro pendiente espera su aviso de pago. */
    public static final long HOLD_MS = 30L * 60_000L;

    /** Dias que le quedan a la cuenta, redondeados hacia arriba; 0 si ya vencio. */
    public static int daysLeft(Api.Account a) {
        return daysLeft(a, System.currentTimeMillis());
    }

    static int daysLeft(Api.Account a, long now) {
        long ms = a.expires - now;
        if (ms <= 0) return 0;
        return (int) Math.ceil(ms / (double) DAY);
    }

    /**
     * Precio de mejora para llegar a "devices", prorrateado por los dias
     * restantes de la cuenta segun la diferencia entre los planes del mismo
     * periodo (o del de 30 dias). Si hay un cambio pendiente no se cobra otra
     * mejora. Redondea al alza al paso del medio (PayPal 5, el resto 10) y
     * evita coincidir con un precio de plan. -1 si no aplica.
     */
    public static long upgradePrice(Api.Account a, int devices, String m) {
        return upgradePrice(a, devices, m, System.currentTimeMillis());
    }

    static long upgradePrice(Api.Account a, int devices, String m, long now) {
        int cur = a.effMax();
        int days = daysLeft(a, now);
        if (devices <= cur || days < 1) return -1;       // sin subir o a menos de 1 dia
        if (a.switchAt > 0 && a.nextDevices > 0) return -1; // ya hay cambio pendiente
        // Periodo del plan vigente; si no esta en la tabla se usa el de 30 dias.
        int per = (a.planDays == 7 || a.planDays == 30 || a.planDays == 60) ? a.planDays : 30;
        long pc = tablePrice(m, per, cur), pn = tablePrice(m, per, devices);
        if (pc < 0 || pn < 0) {
            per = 30;
            pc = tablePrice(m, 30, cur);
            pn = tablePrice(m, 30, devices);
        }
        if (pc < 0 || pn < 0 || pn <= pc) return -1;
        // Prorrateo diario sobre los dias restantes.
        double raw = (pn - pc) / (double) per * days;
        long step = PAYPAL.equals(m) ? 5 : 10;
        long up = (long) Math.ceil(raw / step - 1e-9) * step;
        if (up < step) up = step;
        Set<Long> reserved = new HashSet<>();
        for (Plan plan : plans(m)) reserved.add(plan.price);
        if (!PAYPAL.equals(m)) {
            reserved.add(500L);
            reserved.add(700L);
            reserved.add(1200L);
        }
        while (reserved.contains(up)) up += step; // evita chocar con un precio base
        return up;
    }

    static Plan tablePlan(String m, int days, int devices) {
        for (Plan p : plans(m)) if (p.days == days && p.devices == devices) return p;
        return null;
    }

    /**
     * Precio de una recompra que ademas sube los perfiles desde hoy: precio
     * del plan mas la mejora sobre la capacidad efectiva, sin chocar con un
     * precio de plan. -1 si el plan no trae mas perfiles o no hay mejora.
     */
    public static long renewUpPrice(Api.Account a, Plan plan, String m) {
        return renewUpPrice(a, plan, m, System.currentTimeMillis());
    }

    static long renewUpPrice(Api.Account a, Plan plan, String m, long now) {
        if (plan == null || plan.devices <= a.effMax()) return -1;
        long up = upgradePrice(a, plan.devices, m, now);
        if (up <= 0) return -1;
        long step = PAYPAL.equals(m) ? 5 : 10;
        long total = plan.price + up;
        Set<Long> reserved = new HashSet<>();
        for (Plan p : plans(m)) reserved.add(p.price);
        if (!PAYPAL.equals(m)) {
            reserved.add(500L);
            reserved.add(700L);
            reserved.add(1200L);
        }
        while (reserved.contains(total)) total += step;
        return total;
    }

    /** Crea el cobro de recompra + mejora con perfiles desde hoy. */
    public static Payment createRenewUp(String token, Api.Account a, String payer,
                                        Plan plan, String m) throws Exception {
        long amount = renewUpPrice(a, plan, m);
        if (amount <= 0)
            throw new Exception(I18n.t("Esta mejora no está disponible ahora."));
        Payment p = new Payment();
        p.method = m;
        p.id = "w" + System.currentTimeMillis() + new Random().nextInt(1000);
        p.uid = a.uid;
        p.user = a.user;
        p.payer = payer.trim();
        p.kind = "renewup";
        p.days = plan.days;
        p.devices = plan.devices;
        p.amount = amount;
        p.planName = plan.name + " · " + I18n.t("perfiles desde hoy");
        p.status = "pending";
        p.created = System.currentTimeMillis();
        Api.http("PATCH", Api.docUrl("payments/" + p.id), token, doc(fields(p)));
        return p;
    }

    /** Crea el cobro de mejora hasta el vencimiento actual. */
    public static Payment createUpgrade(String token, Api.Account a, String payer,
                                        int devices, String m) throws Exception {
        long amount = upgradePrice(a, devices, m);
        if (amount <= 0)
            throw new Exception(I18n.t("Esta mejora no está disponible ahora."));
        Payment p = new Payment();
        p.method = m;
        p.id = "m" + System.currentTimeMillis() + new Random().nextInt(1000);
        p.uid = a.uid;
        p.user = a.user;
        p.payer = payer.trim();
        p.kind = "upgrade";
        p.devices = devices;
        p.days = 0;
        p.amount = amount;
        p.planName = I18n.t("Mejora a") + " " + devices + " " + I18n.t("perfiles")
                + " · " + I18n.t("hasta el") + " " + Session.date(a.expires);
        p.status = "pending";
        p.created = System.currentTimeMillis();
        Api.http("PATCH", Api.docUrl("payments/" + p.id), token, doc(fields(p)));
        return p;
    }

    /**
     * Aprueba un pago: aplica la compra a la cuenta o, si es una venta nueva
     * y la cuenta aun no existe, la crea. Despues marca el pago como pagado.
     */
    public static Api.Account approve(String token, Payment p) throws Exception {
        // Aprobar la misma venta dos veces agregaria los dias dos veces.
        try {
            if ("paid".equals(get(token, p.id).status))
                throw new Exception(I18n.t("Este pago ya estaba aprobado"));
        } catch (Api.ApiException ex) { if (ex.code != 404) throw ex; } // doc nuevo
        Api.Account a;
        try {
            a = Api.getAccount(token, p.uid);
            applyPurchase(a, p, System.currentTimeMillis());
            Api.saveAccount(token, a,
                    "expires", "maxDevices", "planDays", "nextDevices", "switchAt");
        } catch (Api.ApiException ex) {
            if (ex.code != 404 || !"new".equals(p.kind)) throw ex;
            a = new Api.Account();
            a.uid = p.uid;
            a.user = p.user;
            a.pass = p.pass;
            a.note = label(methodOf(p)) + (p.payer.isEmpty() ? "" : " · " + p.payer);
            a.created = System.currentTimeMillis();
            a.expires = a.created + p.days * DAY;
            a.maxDevices = Math.max(1, p.devices);
            a.planDays = p.days;
            Api.saveAccount(token, a);
        }
        p.status = "paid";
        p.paidAt = System.currentTimeMillis();
        save(token, p);
        return a;
    }

    /**
     * Procesa el aviso de un pago del medio indicado: lo asocia a un cobro
     * pendiente por el usuario exacto o el nombre del pagador y lo aprueba si
     * el monto coincide; si no, lo guarda sin identificar. Devuelve el mensaje
     * o null para filtrar notificaciones que no son pagos.
     */
    public static String handleNotification(String token, String text) throws Exception {
        return handleNotification(token, text, YAPE);
    }

    public static String handleNotification(String token, String text, String method) throws Exception {
        String m = method == null || method.isEmpty() ? YAPE : method;
        long amount = parseAmount(text, m);
        if (amount <= 0) return null;
        Remote.loadConfig(token);
        Plan plan = planFor(m, amount);
        long now = System.currentTimeMillis();
        List<Payment> pending = new ArrayList<>(), waiters = new ArrayList<>();
        for (Payment p : list(token)) {
            if (!"pending".equals(p.status) || p.uid.isEmpty()
                    || now - p.created > HOLD_MS || !m.equals(methodOf(p))) continue;
            pending.add(p);
            if (nameMatches(p.payer, text)) waiters.add(p);
        }
        // El usuario exacto es la identidad mas segura. No sirve igualdad
        // parcial: ana.z81 y ana.z no son la misma cuenta.
        List<Payment> userNamed = new ArrayList<>();
        for (Payment p : pending) if (hasUser(text, p.user)) userNamed.add(p);
        Payment pay = null;
        if (userNamed.size() == 1) {
            pay = userNamed.get(0);
        } else if (userNamed.isEmpty() && plan != null) {
            // Recompra sin cobro pendiente: vale si una unica cuenta tiene
            // ese usuario exacto en el mensaje.
            List<Api.Account> named = new ArrayList<>();
            try {
                for (Api.Account a : Api.listAccounts(token))
                    if (hasUser(text, a.user)) named.add(a);
            } catch (Exception ignored) {}
            if (named.size() == 1) {
                Payment r = new Payment();
                r.id = "r" + now;
                r.uid = named.get(0).uid;
                r.user = named.get(0).user;
                r.kind = "renew";
                r.method = m;
                r.status = "pending";
                r.created = now;
                pay = r;
            }
        }
        // Sin usuario exacto: vale un unico cobro cuyo pagador coincide por nombre.
        if (pay == null && userNamed.isEmpty() && waiters.size() == 1) pay = waiters.get(0);
        // Mejoras: el monto debe coincidir con el precio esperado, recalculado
        // a la fecha del cobro.
        boolean isRenewUp = pay != null && "renewup".equals(pay.kind);
        boolean isUpgrade = pay != null && ("upgrade".equals(pay.kind) || isRenewUp);
        Api.Account upAcc = null;
        long upExpect = -1;
        if (isUpgrade || isRenewUp) {
            try {
                upAcc = Api.getAccount(token, pay.uid);
                upExpect = isRenewUp
                        ? renewUpPrice(upAcc, tablePlan(m, pay.days, pay.devices), m, pay.created)
                        : upgradePrice(upAcc, pay.devices, m, pay.created);
            } catch (Exception ignored) {}
        }
        // Se acredita solo si el monto corresponde a un plan y, en ventas
        // nuevas, al monto del cobro.
        boolean amountOk = pay != null && (isUpgrade
                ? pay.amount == amount && upExpect == amount
                : plan != null && (!"new".equals(pay.kind) || pay.amount == amount));
        boolean knownAmount = false;
        for (Payment p : pending) if (p.amount == amount) knownAmount = true;
        if (plan == null && !knownAmount && userNamed.isEmpty()
                && waiters.isEmpty()) return null; // no es un pago
        if (amountOk && isUpgrade) {
            pay.note = text.length() > 300 ? text.substring(0, 300) : text;
            Api.Account a = approve(token, pay);
            return (isRenewUp ? "🔁⬆️ " : "⬆️ ") + pay.user + " · " + label(m) + " " + money(amount, m)
                    + " · " + a.maxDevices + " " + I18n.t("perfiles") + " "
                    + I18n.t("hasta el") + " " + Session.date(a.expires);
        }
        if (amountOk) {
            pay.planName = plan.name;
            pay.days = plan.days;
            pay.devices = plan.devices;
            pay.amount = amount;           // queda registrado el monto real
            if ("new".equals(pay.kind)) pay.note = I18n.t("Cuenta creada");
            pay.note = text.length() > 300 ? text.substring(0, 300) : text;
            Api.Account a = approve(token, pay);
            return ("new".equals(pay.kind) ? "🆕 " + I18n.t("Cuenta creada") + ": " : "✅ ")
                    + pay.user + " · " + label(m) + " " + money(amount, m) + " · " + plan.name
                    + " → " + Session.date(a.expires);
        } else {
            // Un pago que no se puede acreditar queda guardado en vez de
            // desaparecer; el vendedor lo aprueba despues desde el panel.
            Payment u = new Payment();
            u.id = "u" + now;
            u.status = "unmatched";
            u.method = m;
            u.amount = amount;
            u.created = now;
            if (plan != null) {
                u.planName = plan.name;
                u.days = plan.days;
                u.devices = plan.devices;
            }
            if (pay != null) {
                u.uid = pay.uid;
                u.user = pay.user;
                u.kind = pay.kind;
                u.pass = pay.pass;
                u.payer = pay.payer;
            }
            if (isUpgrade) {
                u.planName = pay.planName;
                u.devices = pay.devices;
            if (isRenewUp) u.days = pay.days; else u.days = 0;
            }
            u.note = text.length() > 300 ? text.substring(0, 300) : text;
            save(token, u);
            return "⚠️ " + I18n.t("Pago sin identificar") + ": " + label(m) + " "
                    + money(amount, m) + " ("
                    + (isUpgrade
                    ? I18n.t("pagó un monto distinto al de su mejora")
                    : plan == null
                    ? I18n.t("el monto no coincide con ningún plan")
                    : pending.isEmpty()
                    ? I18n.t("nadie estaba en la pantalla de pago")
                    : userNamed.size() > 1 || waiters.size() > 1
                    ? I18n.t("hay varios clientes con ese nombre pagando a la vez")
                    : pay == null
                    ? I18n.t("el nombre del pago no coincide con nadie que esté pagando")
                    : I18n.t("pagó un monto distinto al del plan que eligió"))
                    + "). " + I18n.t("Apruébalo desde el panel.");
        }
    }

    // ===== QR de Yape (imagen en base64) =====

    public static String loadQr(String token) {
        try {
            return Remote.s(Api.http("GET", Api.docUrl("config/yapeqr"),
                    token, null).getJSONObject("fields"), "image");
        } catch (Exception e) { return ""; }
    }

    public static void saveQr(String token, String base64) throws Exception {
        Map<String, Object> f = new java.util.LinkedHashMap<>();
        f.put("image", base64);
        Api.http("PATCH", Api.docUrl("config/yapeqr"), token, doc(f));
    }

    public static Bitmap decode(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) { return null; }
    }
}
