/*
 * Builds the admin panel in code as a column of buttons. Each button opens a dialog flow for
 * accounts, resellers, promos, remote settings, the Yape QR image, payments or install stats.
 * Every network load or save goes through bg, which runs the call on a new thread with
 * Session.idToken, then returns to the UI thread to show either an error toast or the next dialog.
 * Image picks leave through startActivityForResult and come back in onActivityResult, told apart
 * by request code. A new promo waits in newPromo between its form and that result.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Panel del administrador: clientes, revendedores, promos, configuración, QR de Yape, pagos
 *  y estadísticas de instalación. */
public class AdminActivity extends Activity {
    /**
     * Request codes for the two image pickers; onActivityResult uses them to decide whether the
     * decoded image becomes the Yape QR or the pending promo's picture.
     */
    static final int PICK_QR = 1, PICK_PROMO = 2;
    /**
     * Milliseconds in one day, used to extend an account by 30 days.
     */
    static final long DAY = 86400000L;
    private LinearLayout box;
    /**
     * Set by promoForm just before launching the picker and cleared in onActivityResult once its
     * image is attached, so a second PICK_PROMO result finds null and is ignored.
     */
    private Remote.Promo newPromo;   // promo en espera de su imagen

    /** Trabajo en segundo plano que devuelve un mensaje (o null) y luego la acción en pantalla. */
    interface Job<T> { T run() throws Exception; }
    interface Then<T> { void on(T r); }

    /**
     * Runs job on a fresh thread, then hops back with runOnUiThread. Any exception becomes an
     * Api.friendly message shown as a long toast, and then is not called; otherwise then receives
     * the result, even when it is null. Callers that only write return an empty string because Job
     * must yield a value.
     */
    static <T> void bg(Activity a, Job<T> job, Then<T> then) {
        new Thread(() -> {
            T r = null; String err = null;
            try { r = job.run(); } catch (Exception e) { err = Api.friendly(e); }
            final T fr = r; final String ferr = err;
            a.runOnUiThread(() -> {
                if (ferr != null) Toast.makeText(a, "⚠️ " + ferr, Toast.LENGTH_LONG).show();
                else then.on(fr);
            });
        }).start();
    }

    <T> void bg(Job<T> job, Then<T> then) { bg(this, job, then); }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Non-admins leave before any view is built, so none of the actions below are offered.
        if (!Session.isAdmin()) { finish(); return; }
        // 16 dp converted to pixels with the screen density, e.g. 32 px at density 2.0.
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundResource(R.drawable.screen_bg);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(p, p, p, p);
        sv.addView(box);
        setContentView(sv);
        TextView t = new TextView(this);
        t.setText("🛠 " + I18n.t("Administración"));
        t.setTextSize(26); t.setTextColor(0xFFFFFFFF);
        box.addView(t);
        item("👥 " + I18n.t("Clientes"), this::clients);
        item("🤝 " + I18n.t("Revendedores"), () -> ResellerAdmin.open(this));
        item("🎁 " + I18n.t("Promos"), this::promos);
        // The config form reads the static Remote fields, so it is built only after
        // Remote.loadConfigKeepLists returns; if that load throws, only the error toast appears.
        item("⚙️ " + I18n.t("Configuración"), () -> bg(() -> { Remote.loadConfigKeepLists(Session.idToken); return ""; }, r -> config()));
        // The picked image comes back through onActivityResult with request code PICK_QR.
        item("📷 " + I18n.t("QR de Yape"), () -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_QR));
        item("💳 " + I18n.t("Pagos"), this::payments);
        // Stats.load runs in the background and the counters it returns are shown together in one
        // message dialog.
        item("📊 " + I18n.t("Instalaciones"), () -> bg(() -> Stats.load(Session.idToken), s -> new AlertDialog.Builder(this)
                .setTitle("📊 " + I18n.t("Instalaciones"))
                .setMessage(I18n.t("Total") + ": " + s.total + "\n📺 TV: " + s.tv + "\n📱📱 Tablet: " + s.tablet
                        + "\n📱 " + I18n.t("Celular") + ": " + s.phone + "\n" + I18n.t("Hoy") + ": " + s.today
                        + "\n" + I18n.t("7 días") + ": " + s.week + "\n" + I18n.t("30 días") + ": " + s.month)
                .setPositiveButton("OK", null).show()));
    }

    /**
     * Appends a full-width outlined button, 10 dp below the previous one, that runs r on click.
     */
    private void item(String label, Runnable r) {
        Button bt = new Button(this);
        bt.setText(label); bt.setAllCaps(false);
        bt.setTextColor(0xFFFFFFFF);
        bt.setBackgroundResource(R.drawable.btn_outline);
        bt.setOnClickListener(v -> r.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = (int) (10 * getResources().getDisplayMetrics().density);
        box.addView(bt, lp);
    }

    /**
     * Vertical container for dialog forms with 20 dp side padding and a third of that on top, e.g.
     * 20 px and 6 px at density 1.0.
     */
    private LinearLayout form() {
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (20 * getResources().getDisplayMetrics().density);
        f.setPadding(p, p / 3, p, 0);
        return f;
    }

    /**
     * Adds an EditText with hint and starting text to f and returns it so the caller can read it
     * when the dialog is confirmed.
     */
    private EditText field(LinearLayout f, String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setText(value);
        f.addView(e);
        return e;
    }

    private CheckBox check(LinearLayout f, String label, boolean on) {
        CheckBox c = new CheckBox(this);
        c.setText(label); c.setChecked(on);
        f.addView(c);
        return c;
    }

    // ───── clientes ─────
    void clients() {
        // Loads all accounts, then builds one label per account in the same order, so the tapped
        // index w picks list.get(w).
        bg(() -> Api.listAccounts(Session.idToken), list -> {
            String[] labels = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Api.Account a = list.get(i);
                // Blocked wins over expired, so a blocked, expired account shows ⛔. The tail shows
                // the device count against a.effMax(), e.g. 📱 2/3.
                labels[i] = (a.blocked ? "⛔ " : a.expired() ? "⌛ " : "✅ ") + a.user + "  ·  "
                        + I18n.t("Vence el") + " " + Session.date(a.expires) + "  ·  📱 " + a.devices.size() + "/" + a.effMax();
            }
            new AlertDialog.Builder(this).setTitle("👥 " + I18n.t("Clientes") + " (" + list.size() + ")")
                    .setItems(labels, (d, w) -> client(list.get(w)))
                    .setNegativeButton(I18n.t("Cerrar"), null).show();
        });
    }

    void client(Api.Account a) {
        // Menu positions matter: 0 extends, 1 toggles blocking, 2 opens devices and 3 deletes,
        // matching the w checks below.
        String[] ops = {"➕ 30 " + I18n.t("días"), a.blocked ? "🔓 " + I18n.t("Desbloquear") : "⛔ " + I18n.t("Bloquear"),
                "📱 " + I18n.t("Dispositivos") + " (" + a.devices.size() + ")", "🗑 " + I18n.t("Eliminar")};
        new AlertDialog.Builder(this).setTitle(a.user).setItems(ops, (d, w) -> {
            if (w == 0) {
                // Extends from whichever is later, now or the current expiry. An already expired
                // account gets now plus 30 days; one expiring in 5 days ends up 35 days from now.
                // The field is changed locally before the save and keeps its new value even if the
                // save fails.
                a.expires = Math.max(a.expires, System.currentTimeMillis()) + 30 * DAY;
                // The third argument names the field being saved: expires here, blocked and
                // devices in the other branches.
                bg(() -> { Api.saveAccount(Session.idToken, a, "expires"); return ""; },
                        r -> toast("✅ " + a.user + " · " + I18n.t("Vence el") + " " + Session.date(a.expires)));
            } else if (w == 1) {
                // Flips the flag on the local object first, so the toast reads the new value.
                a.blocked = !a.blocked;
                bg(() -> { Api.saveAccount(Session.idToken, a, "blocked"); return ""; },
                        r -> toast((a.blocked ? "⛔ " : "🔓 ") + a.user));
            } else if (w == 2) devices(a);
            else new AlertDialog.Builder(this).setTitle(I18n.t("¿Eliminar") + " " + a.user + "?")
                    .setPositiveButton(I18n.t("Eliminar"), (d2, w2) -> bg(() -> {
                        // Deletion goes by uid and only after a second confirmation dialog.
                        Api.deleteAccount(Session.idToken, a.uid); return ""; }, r -> toast("🗑 " + a.user)))
                    .setNegativeButton(I18n.t("Cancelar"), null).show();
        }).setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    /** Tocar un dispositivo lo desconecta de la cuenta. */
    void devices(Api.Account a) {
        // Copies the keys once so label i and the removal on tap refer to the same device, since
        // the map itself has no index.
        List<String> ids = new ArrayList<>(a.devices.keySet());
        String[] labels = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            Object[] e = a.devices.get(ids.get(i));
            // Each device entry is an Object array: e[0] is shown as text and e[1] is cast to Long
            // and printed as a date; Session.isWatching decides the ▶ mark.
            labels[i] = (Session.isWatching(e) ? "▶ " : "") + e[0] + "  ·  " + Session.date((Long) e[1]);
        }
        new AlertDialog.Builder(this).setTitle("📱 " + a.user).setItems(labels, (d, w) -> {
            // Removes the device from the local map, then saves the whole devices field.
            a.devices.remove(ids.get(w));
            bg(() -> { Api.saveAccount(Session.idToken, a, "devices"); return ""; },
                    r -> toast(I18n.t("Dispositivo desconectado")));
        }).setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    // ───── promos ─────
    void promos() {
        bg(() -> Remote.loadPromos(Session.idToken, false), list -> {
            // Slot 0 is the New promo entry, so promo i sits at label i + 1 and a tap w maps back
            // to list.get(w - 1).
            String[] labels = new String[list.size() + 1];
            labels[0] = "➕ " + I18n.t("Nueva promo");
            for (int i = 0; i < list.size(); i++)
                labels[i + 1] = (list.get(i).active ? "🟢 " : "⚪ ") + list.get(i).title + "  ·  👆 " + list.get(i).clicks;
            new AlertDialog.Builder(this).setTitle("🎁 " + I18n.t("Promos")).setItems(labels, (d, w) -> {
                if (w == 0) { promoForm(); return; }
                Remote.Promo p = list.get(w - 1);
                new AlertDialog.Builder(this).setTitle(p.title)
                        .setItems(new String[]{p.active ? I18n.t("Desactivar") : I18n.t("Activar"), "🗑 " + I18n.t("Eliminar")}, (d2, w2) -> {
                            // Toggles active locally and saves the whole promo; the other choice
                            // deletes it by id.
                            if (w2 == 0) { p.active = !p.active;
                                bg(() -> { Remote.savePromo(Session.idToken, p); return ""; }, r -> toast("✅ " + p.title)); }
                            else bg(() -> { Remote.deletePromo(Session.idToken, p.id); return ""; }, r -> toast("🗑 " + p.title));
                        }).show();
            }).setNegativeButton(I18n.t("Cerrar"), null).show();
        });
    }

    void promoForm() {
        LinearLayout f = form();
        EditText title = field(f, I18n.t("Título"), "");
        EditText url = field(f, I18n.t("Enlace (opcional)"), "");
        EditText order = field(f, I18n.t("Orden"), "0");
        // Numeric keyboard for the order; text that still fails Long.parseLong leaves order as new
        // Remote.Promo set it.
        order.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle("➕ " + I18n.t("Nueva promo")).setView(f)
                .setPositiveButton(I18n.t("Elegir imagen"), (d, w) -> {
                    // The promo is built when the admin taps Elegir imagen but is only saved once
                    // an image arrives in onActivityResult; cancelling the picker saves nothing.
                    newPromo = new Remote.Promo();
                    newPromo.title = title.getText().toString().trim();
                    newPromo.url = url.getText().toString().trim();
                    try { newPromo.order = Long.parseLong(order.getText().toString().trim()); } catch (Exception ignored) { }
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PROMO);
                }).setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or an empty result stops here with no message.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Bitmap bmp = null;
        // Decoding failures are swallowed and leave bmp null, which the next line reports.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) { bmp = BitmapFactory.decodeStream(in); }
        catch (Exception ignored) { }
        if (bmp == null) { toast(I18n.t("No se pudo abrir la imagen")); return; }
        // Encoded once here on the UI thread, before the background save uses it.
        final String img = Remote.encode(bmp);
        if (req == PICK_QR)
            bg(() -> { Pay.saveQr(Session.idToken, img); return ""; }, r -> toast("✅ " + I18n.t("QR de Yape guardado")));
        else if (req == PICK_PROMO && newPromo != null) {
            // Takes the pending promo and clears the field before the background save starts.
            final Remote.Promo p = newPromo; p.image = img; newPromo = null;
            bg(() -> { Remote.savePromo(Session.idToken, p); return ""; }, r -> toast("✅ " + p.title));
        }
    }

    // ───── configuración ─────
    /** Planes como líneas "nombre | días | perfiles | precio". */
    static String plansText(String m) {
        StringBuilder sb = new StringBuilder();
        // Prices are stored in hundredths; Pay.money formats each one, and its first three
        // characters are dropped before the line is written.
        for (Pay.Plan p : Pay.plans(m))
            sb.append(p.name).append(" | ").append(p.days).append(" | ").append(p.devices).append(" | ")
                    .append(Pay.money(p.price).substring(3)).append('\n');
        // trim drops the last newline; an empty plan list gives an empty string.
        return sb.toString().trim();
    }

    /**
     * Reverse of plansText: each line "name | days | devices | price" becomes one plan for method
     * m.
     */
    static List<Pay.Plan> parsePlans(String m, String text) {
        List<Pay.Plan> out = new ArrayList<>();
        for (String line : text.split("\n")) {
            String[] c = line.split("\\|");
            // Lines with fewer than four pipe-separated parts, blank ones included, are skipped;
            // parts after the fourth are ignored.
            if (c.length < 4) continue;
            Pay.Plan p = new Pay.Plan();
            // Ids are the method key plus the plan's position among kept lines, so skipped lines
            // leave no gaps.
            p.id = m + out.size();
            p.name = c[0].trim();
            // Non-numeric days, devices or price throw NumberFormatException, which config() shows
            // as a toast.
            p.days = Integer.parseInt(c[1].trim());
            p.devices = Integer.parseInt(c[2].trim());
            // Price in hundredths, with comma or dot accepted: "15,90" becomes 15.9 × 100 = 1590.
            p.price = Math.round(Double.parseDouble(c[3].trim().replace(',', '.')) * 100);
            out.add(p);
        }
        return out;
    }

    void config() {
        LinearLayout f = form();
        // Each field starts from the current Remote value or, for plans, from plansText.
        EditText notice = field(f, I18n.t("Aviso para los clientes"), Remote.noticeText);
        CheckBox maint = check(f, I18n.t("Mantenimiento"), Remote.maintenance);
        EditText maintText = field(f, I18n.t("Texto de mantenimiento"), Remote.maintenanceText);
        EditText code = field(f, I18n.t("Última versión (código)"), String.valueOf(Remote.latestCode));
        EditText name = field(f, I18n.t("Última versión (nombre)"), Remote.latestName);
        EditText url = field(f, I18n.t("Enlace de descarga"), Remote.latestUrl);
        EditText number = field(f, I18n.t("Número de Yape"), Remote.yapeNumber);
        EditText yname = field(f, I18n.t("Titular de Yape"), Remote.yapeName);
        CheckBox yape = check(f, "Yape / Plin", Remote.payOn);
        EditText py = field(f, I18n.t("Planes") + " Yape: " + I18n.t("nombre | días | perfiles | precio"), plansText(Pay.YAPE));
        CheckBox paypal = check(f, "PayPal", Remote.paypalOn);
        EditText pl = field(f, "paypal.me/…", Remote.paypalLink);
        EditText pp = field(f, I18n.t("Planes") + " PayPal", plansText(Pay.PAYPAL));
        CheckBox culqi = check(f, "Visa / Mastercard", Remote.culqiOn);
        EditText cl = field(f, I18n.t("Enlace de pago con tarjeta"), Remote.culqiLink);
        EditText pc = field(f, I18n.t("Planes") + " " + I18n.t("tarjeta"), plansText(Pay.CULQI));
        ScrollView sv = new ScrollView(this);
        sv.addView(f);
        new AlertDialog.Builder(this).setTitle("⚙️ " + I18n.t("Configuración")).setView(sv)
                .setPositiveButton(I18n.t("Guardar"), (d, w) -> {
                    String n = notice.getText().toString().trim();
                    // A new notice id, the current time, is set only when the notice text changed;
                    // saving unchanged text keeps the old id.
                    if (!n.equals(Remote.noticeText)) { Remote.noticeText = n; Remote.noticeId = System.currentTimeMillis(); }
                    Remote.maintenance = maint.isChecked();
                    Remote.maintenanceText = maintText.getText().toString().trim();
                    // An unparsable version code keeps the previous Remote.latestCode.
                    try { Remote.latestCode = Long.parseLong(code.getText().toString().trim()); } catch (Exception ignored) { }
                    Remote.latestName = name.getText().toString().trim();
                    Remote.latestUrl = url.getText().toString().trim();
                    Remote.yapeNumber = number.getText().toString().trim();
                    Remote.yapeName = yname.getText().toString().trim();
                    Remote.payOn = yape.isChecked(); Remote.paypalOn = paypal.isChecked(); Remote.culqiOn = culqi.isChecked();
                    Remote.paypalLink = pl.getText().toString().trim();
                    Remote.culqiLink = cl.getText().toString().trim();
                    // Plans are parsed and set per method in this order. If one throws, the toast
                    // shows its message and saveConfig is skipped, while the Remote fields above
                    // and any plan lists already set keep their new values in memory.
                    try {
                        Pay.setPlans(Pay.YAPE, parsePlans(Pay.YAPE, py.getText().toString()));
                        Pay.setPlans(Pay.PAYPAL, parsePlans(Pay.PAYPAL, pp.getText().toString()));
                        Pay.setPlans(Pay.CULQI, parsePlans(Pay.CULQI, pc.getText().toString()));
                    } catch (Exception e) { toast("⚠️ " + I18n.t("Planes") + ": " + e.getMessage()); return; }
                    // Only here is the whole configuration sent.
                    bg(() -> { Remote.saveConfig(Session.idToken); return ""; }, r -> toast("✅ " + I18n.t("Configuración guardada")));
                }).setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    // ───── pagos ─────
    void payments() {
        // Loads payments and labels each by status: paid ✅, pending ⏳, anything else ⚠️, with ?
        // for a missing user.
        bg(() -> Pay.list(Session.idToken), list -> {
            String[] labels = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Pay.Payment p = list.get(i);
                labels[i] = ("paid".equals(p.status) ? "✅ " : "pending".equals(p.status) ? "⏳ " : "⚠️ ")
                        + (p.user.isEmpty() ? "?" : p.user) + "  ·  " + Pay.label(Pay.methodOf(p)) + " "
                        + Pay.money(p.amount, p.method) + (p.payer.isEmpty() ? "" : "  ·  " + p.payer);
            }
            new AlertDialog.Builder(this).setTitle("💳 " + I18n.t("Pagos")).setItems(labels, (d, w) -> {
                Pay.Payment p = list.get(w);
                // Paid payments and ones with no uid do nothing on tap.
                if ("paid".equals(p.status) || p.uid.isEmpty()) return;
                // Approval runs Pay.approve in the background; the account it returns supplies the
                // new expiry shown in the toast.
                new AlertDialog.Builder(this).setTitle(I18n.t("¿Aprobar el pago de") + " " + p.user + "?")
                        .setMessage(p.planName + "\n" + p.note)
                        .setPositiveButton(I18n.t("Aprobar"), (d2, w2) -> bg(() -> Pay.approve(Session.idToken, p),
                                a -> toast("✅ " + p.user + " · " + I18n.t("Vence el") + " " + Session.date(a.expires))))
                        .setNegativeButton(I18n.t("Cancelar"), null).show();
            }).setNegativeButton(I18n.t("Cerrar"), null).show();
        });
    }
}
