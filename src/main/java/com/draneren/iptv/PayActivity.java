/*
 * Runs the payment screens for renewing or extending access. onCreate loads the remote config and
 * the account on a background thread, then start asks for the payer's name. The flow branches into
 * three paths: a plain renewal, a renewal that adds profiles starting today (renewUp), or a
 * profile-only upgrade that keeps the expiry date (upgradeTo). Each path sets plan and calls
 * reserve, which creates the payment off the UI thread and passes the QR or an error to the
 * PayBase screens. checkDone judges completion against the startExpires value that reserve saved,
 * and done shows the result and logs in again before opening MainActivity.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Flujo de pago: nombre → elegir método y plan → pagar → esperar confirmación → listo. */
public class PayActivity extends PayBase {
    /**
     * Account shown and used for pricing. The background fetch fills it, or the session account if
     * the fetch fails, so it may be null. The two upgrade paths in reserve fetch it again.
     */
    private Api.Account acc;
    /**
     * Payer name, prefilled from and saved to the "session" preferences under "yapePayer", so the
     * field is filled on later visits.
     */
    private String payer = "";
    /**
     * startExpires is saved in reserve and newExpires is read in checkDone. A value of 0 means
     * unknown: checkDone then relies on payment status alone, and done hides the expiry line.
     */
    private long startExpires, newExpires;
    private int upgradeTo;          // >0: compra adicional de perfiles (mismo vencimiento)
    private boolean renewUp;        // renovar subiendo perfiles (inicia hoy)
    private String doneNote = "";   // mensaje de la pantalla final

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Every network call below needs both the token and the uid, so the screen closes at once
        // without them.
        if (Session.idToken == null || Session.uid == null) { finish(); return; }
        payer = getSharedPreferences("session", MODE_PRIVATE).getString("yapePayer", "");
        loading();
        // Network work stays off the UI thread. start runs on the UI thread only after both the
        // config load and the account fetch have been tried.
        new Thread(() -> {
            Remote.loadConfig(Session.idToken);
            try { acc = Api.getAccount(Session.idToken, Session.uid); Session.account = acc; }
            catch (Exception e) { acc = Session.account; } // sin conexión: sigue con la cuenta en sesión
            runOnUiThread(this::start);
        }).start();
    }

    private void start() {
        header("", I18n.t("Renovar acceso"));
        // Both mode flags are cleared here, because the Volver buttons and the error screen return
        // to start. A choice made before going back must not carry into the next reserve.
        upgradeTo = 0; renewUp = false;
        if (acc != null) { // recordatorio de quién es y cuánto le queda: evita pagar al usuario equivocado
            int max = acc.effMax();
            text("👤 " + acc.user + " · " + max + " " + I18n.t(max == 1 ? "perfil" : "perfiles")
                    + " · " + I18n.t("Vence el") + " " + Session.date(acc.expires), 14, 0xFFDDE3F0, false)
                    .setPadding(0, 0, 0, (int) (d * 8));
        }
        // With no enabled payment method, only the notice and the contact option are shown. The
        // name step is skipped.
        if (methodsOn().isEmpty()) {
            text(I18n.t("Los pagos no están disponibles ahora mismo."), 16, 0xFFFFB4A8, false);
            contact(); return;
        }
        text(I18n.t("Tu nombre y apellido (como sale en tu Yape, PayPal o tarjeta)"), 14, 0xFFDDE3F0, false);
        EditText et = field(I18n.t("Ej: Juan Pérez"), payer,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        text(I18n.t("Así reconocemos tu pago y se activa solo."), 12.5f, 0xFF8B95A8, false)
                .setPadding(0, (int) (d * 4), 0, 0);
        button(I18n.t("Continuar"), true, v -> {
            String name = et.getText().toString().trim();
            // The trimmed name must have at least 3 characters. For example, "  Al " becomes "Al"
            // and is rejected with an error on the field.
            if (name.length() < 3) { et.setError(I18n.t("Escribe tu nombre")); return; }
            payer = name;
            getSharedPreferences("session", MODE_PRIVATE).edit().putString("yapePayer", payer).apply();
            // Without an active account or any priced upgrade step, the renew-or-upgrade choice
            // would have one useful option, so the flow goes straight to method selection.
            if (upgradeMethods().isEmpty()) stepMethod(""); else stepChoice();
        });
        contact();
    }

    /**
     * From PayBase's later steps, back returns to the name screen, which also resets the mode
     * flags.
     */
    @Override protected void onBackStep() { button(I18n.t("Volver"), false, v -> start()); }

    /** Plan elegido: si tiene acceso vigente y el plan trae más perfiles, elige cuándo empiezan. */
    @Override protected void onPlanChosen(Pay.Plan p) {
        // Cleared again because this screen can be re-entered from plan selection after an option
        // was picked.
        renewUp = false; upgradeTo = 0;
        // ¿Solo renueva el tiempo, o también sube perfiles? Si ya tiene acceso sin
        // vencer, elige cuándo empiezan: al vencimiento o hoy, con diferencia.
        if (acc != null && !acc.expired() && p.devices > acc.effMax()) {
            // newEnd is the total for starting the larger plan today. If it is not positive, the
            // "today" card is hidden (see the check below), and only the next-renewal option
            // remains.
            long newEnd = Pay.renewUpPrice(acc, p, method); // total si usa los perfiles HOY
            int max0 = acc.effMax();
            String vence = Session.date(acc.expires);
            // The end date adds the plan's days to the current expiry in milliseconds. For
            // example, 30 days adds 30 × 86,400,000 = 2,592,000,000 ms.
            String finNext = Session.date(acc.expires + p.days * Pay.DAY);
            // Days already left plus the plan's days. For example, 10 left and a 30-day plan gives
            // "40 días".
            int totalDays = Pay.daysLeft(acc) + p.days;
            header("", p.devices + " " + I18n.t("perfiles") + " · " + daysName(p.days));
            infoRow(I18n.t("Ahora tienes") + " " + max0 + " "
                    + I18n.t(max0 == 1 ? "perfil" : "perfiles") + " " + I18n.t("hasta el") + " " + vence);
            text(I18n.t("¿Cuándo empiezan tus") + " " + p.devices + " " + I18n.t("perfiles") + "?",
                    15, 0xFFDDE3F0, true).setPadding(0, (int) (d * 18), 0, 0);
            if (newEnd > 0) {
                // The surcharge shown is the difference between newEnd and the table price. For
                // example, 25 against 20 shows "+5".
                optionCard(R.drawable.ic_bolt, 0xFFFF8A3D, 0xFFE0452B,
                        I18n.t("Inicia desde hoy"), "+" + Pay.price(newEnd - p.price, method) + " "
                        + I18n.t("por usarlos ya"), Pay.price(newEnd, method),
                        "✓ " + p.devices + " " + I18n.t("perfiles por") + " " + totalDays + " "
                        + I18n.t("días"),
                        I18n.t("Hoy") + "  →  " + finNext, v -> {
                    renewUp = true;
                    // A copy carries the newEnd price, so p keeps its table price for the other
                    // card and for going back.
                    Pay.Plan rp = new Pay.Plan(); rp.id = p.id; rp.name = p.name;
                    rp.days = p.days; rp.devices = p.devices; rp.price = newEnd;
                    plan = rp; reserve();
                });
            }
            optionCard(R.drawable.ic_calendar, 0xFF6A5CFF, 0xFF22C4FF,
                    I18n.t("Inicia en tu próxima renovación"), I18n.t("Sin pagar diferencia"),
                    Pay.price(p.price, method), "✓ " + p.devices + " " + I18n.t("perfiles por") + " "
                    + p.days + " " + I18n.t("días"), vence + "  →  " + finNext, v -> {
                // Plain renewal at the table price. renewUp stays false, so reserve takes the
                // standard create path.
                plan = p; reserve();
            });
            button(I18n.t("Volver"), false, v -> stepPlan("")); // re-entra a la selección de plan
            return;
        }
        plan = p; reserve();
    }

    /** Métodos con los que se puede mejorar a más perfiles: los que tienen algún escalón con precio. */
    private List<String> upgradeMethods() {
        List<String> ms = new ArrayList<>();
        // An empty list here makes start skip the choice screen and hides the upgrade paths.
        if (acc == null || acc.expired() || acc.blocked) return ms; // sin acceso vigente: renovar primero
        for (String m : new String[]{"yape", "paypal"}) {
            if (!Pay.isOn(m)) continue;
            // cur restarts from the current profile count for each method, and the pre-increment
            // tests only higher counts up to 3. effMax 1 tests 2 and 3; effMax 3 tests none. The
            // break adds a method once, at its first priced step.
            int cur = acc.effMax();
            while (++cur <= 3) if (Pay.upgradePrice(acc, cur, m) > 0) { ms.add(m); break; }
        }
        return ms;
    }

    private void stepChoice() {
        header("", I18n.t("¿Qué quieres hacer?"));
        int dl = Pay.daysLeft(acc);
        infoRow(I18n.t("Ahora tienes") + " " + acc.effMax() + " "
                + I18n.t(acc.effMax() == 1 ? "perfil" : "perfiles") + " · " + dl + " " + I18n.t("días")
                + " · " + I18n.t("hasta el") + " " + Session.date(acc.expires));
        optionCard(R.drawable.ic_calendar, 0xFF6A5CFF, 0xFF22C4FF,
                I18n.t("Renovar / comprar más tiempo"),
                I18n.t("Se suma a los días que te quedan"), "›", "", "",
                v -> stepMethod(""));
        optionCard(R.drawable.ic_bolt, 0xFFFF8A3D, 0xFFE0452B,
                I18n.t("Mejorar a más perfiles"),
                I18n.t("Pagas solo la diferencia"), "›", "", "", v -> {
            List<String> ms = upgradeMethods();
            // With a single usable method, the method screen is skipped.
            if (ms.size() == 1) { method = ms.get(0); stepUpgrade(); } // único método → directo
            else stepUpgradeMethod();
        });
        button(I18n.t("Volver"), false, v -> start());
    }

    private void stepUpgradeMethod() {
        header("", I18n.t("¿Cómo quieres pagar?"));
        for (String m : upgradeMethods()) {
            if ("yape".equals(m))
                methodCard(R.drawable.pay_yapeplin, 116, 56, 0xFF8E3FC9, "Yape / Plin", "",
                        v -> { method = m; stepUpgrade(); });
            else
                methodCard(R.drawable.pay_paypal, 64, 56, 0xFFE8ECF5, "PayPal", "",
                        v -> { method = m; stepUpgrade(); });
        }
        button(I18n.t("Volver"), false, v -> stepChoice());
    }

    /** Escalones de subida de perfiles: un tap por escalón. */
    private void stepUpgrade() {
        header("", I18n.t("Mejorar a más perfiles"));
        int dl = Pay.daysLeft(acc);
        infoRow(I18n.t("Ahora tienes") + " " + acc.effMax() + " "
                + I18n.t(acc.effMax() == 1 ? "perfil" : "perfiles") + " · " + dl + " " + I18n.t("días")
                + " · " + I18n.t("hasta el") + " " + Session.date(acc.expires));
        // One card per higher profile count up to 3. Counts without a positive price get no card,
        // so effMax 1 can show cards for 2 and 3 or fewer.
        for (int d = acc.effMax() + 1; d <= 3; d++) {
            long a = Pay.upgradePrice(acc, d, method);
            if (a <= 0) continue;
            // The loop variable changes on each pass, so the lambda captures this final copy.
            final int dd = d;
            optionCard(R.drawable.ic_bolt, 0xFFFF8A3D, 0xFFE0452B,
                    d + " " + I18n.t("perfiles"),
                    acc.effMax() + " → " + d + " · " + I18n.t("solo la diferencia"),
                    Pay.price(a, method), "✓ " + d + " " + I18n.t("perfiles desde hoy"),
                    I18n.t("Tu fecha no cambia: vence el") + " " + Session.date(acc.expires), v -> {
                upgradeTo = dd;
                // A synthetic plan with 0 days, since the expiry does not change. Its price is
                // replaced by the payment's amount in reserve.
                plan = new Pay.Plan(); plan.name = I18n.t("Mejora a") + " " + dd + " "
                        + I18n.t("perfiles"); plan.price = a; plan.days = 0; plan.devices = dd;
                reserve();
            });
        }
        button(I18n.t("Volver"), false, v -> stepChoice());
    }

    @Override protected String userName() {
        // Without an account in the session, the user name is derived from the session email.
        return Session.account != null ? Session.account.user : Api.toUser(Session.email);
    }

    @Override protected void reserve() {
        loading();
        new Thread(() -> {
            String qr = ""; String err = null;
            try {
                // Saved before the payment is created, so checkDone can detect that the expiry
                // moved past it. No session account leaves it at 0.
                startExpires = Session.account != null ? Session.account.expires : 0;
                if (upgradeTo > 0) {  // adicional de perfiles
                    // The account is fetched fresh so the upgrade is created against its current
                    // server state rather than the one shown on screen.
                    acc = Api.getAccount(Session.idToken, Session.uid);
                    current = Pay.createUpgrade(Session.idToken, acc, payer, upgradeTo, method);
                    plan.price = current.amount;
                } else if (renewUp) { // renovar sumando perfiles, iniciando hoy
                    acc = Api.getAccount(Session.idToken, Session.uid);
                    // The payment is created from the table plan for the chosen days and devices,
                    // not from the copy that holds newEnd. The displayed price is then set from
                    // the payment's amount.
                    Pay.Plan rp = Pay.tablePlan(method, plan.days, plan.devices);
                    current = Pay.createRenewUp(Session.idToken, acc, payer, rp, method);
                    plan.price = current.amount;
                } else {
                    current = Pay.create(Session.idToken, Session.uid, userName(), payer, method);
                    // Only the plain renewal path names the payment after the plan chosen in this
                    // session.
                    current.planName = plan.name; // el plan elegido en esta sesión
                }
                // Only Yape loads a QR. Other methods pass an empty string to stepPay.
                if ("yape".equals(method)) qr = Pay.loadQr(Session.idToken);
            } catch (Exception e) { err = Api.friendly(e); }
            final String fqr = qr; final String ferr = err;
            runOnUiThread(() -> {
                if (ferr != null) { header("", "⚠️"); text(I18n.t(ferr), 16, 0xFFFFB4A8, false);
                    button(I18n.t("Volver"), true, v -> start()); } // recomienza el flujo
                else stepPay("", fqr);
            });
        }).start();
    }

    @Override protected boolean checkDone() {
        try {
            Pay.Payment p = Pay.get(Session.idToken, current.id); // error de red = seguir esperando
            Api.Account a = Api.getAccount(Session.idToken, Session.uid);
            newExpires = a.expires;
            // If the account has a profile change scheduled for a future date, the note shows that
            // pending count and its date. Otherwise it shows the current effective count.
            doneNote = (a.switchAt > 0 && a.nextDevices > 0 && a.switchAt > System.currentTimeMillis())
                    ? "📅 " + a.nextDevices + " " + I18n.t("perfiles") + " " + I18n.t("desde el") + " "
                        + Session.date(a.switchAt)                       // estado real, no el plan tabulado
                    : "📱 " + a.effMax() + " " + I18n.t(a.effMax() == 1 ? "perfil" : "perfiles");
            if (upgradeTo > 0)  // adicional: el vencimiento no cambia, el tope de perfiles es el indicador
                return "paid".equals(p.status) || a.effMax() >= upgradeTo;
            // A renewal counts as done when the payment is paid or the expiry has moved past the
            // saved value. With startExpires at 0, only the paid status counts.
            return "paid".equals(p.status) || (startExpires > 0 && newExpires > startExpires);
        } catch (Exception e) { return false; }
    }

    @Override protected void done() {
        box.removeAllViews();
        // The waiting screen's views are removed before the result is drawn.
        TextView ok = text("✅", 64, 0xFFFFFFFF, false); ok.setGravity(Gravity.CENTER);
        ok.setPadding(0, (int) (d * 30), 0, 0);
        TextView t = text(I18n.t("¡Pago recibido!"), 28, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        // For an upgrade, the title states the new profile count instead of the generic "payment
        // received".
        if (upgradeTo > 0) t.setText(I18n.t("¡Listo! Ahora tienes") + " " + upgradeTo + " " + I18n.t("perfiles"));
        text(plan.name + (doneNote.isEmpty() ? "" : "\n" + doneNote)
                + (newExpires > 0 ? "\n" + I18n.t("Vence el") + " " + Session.date(newExpires) : ""),
                17, 0xFF8FA4FF, false).setGravity(Gravity.CENTER);
        button(I18n.t("Empezar a ver"), true, v -> {
            // The button is disabled while logging in again, so repeated taps don't start more
            // threads. It is re-enabled only if the relogin returns an error.
            v.setEnabled(false);
            // Inicio limpio: relogin con el registro refrescado.
            new Thread(() -> {
                String err = Session.relogin(this);
                runOnUiThread(() -> { if (err == null) {
                    // Clearing the task removes the payment screens from the back stack, so Back
                    // from MainActivity cannot return to them.
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                } else { v.setEnabled(true); Toast.makeText(this, I18n.t(err), Toast.LENGTH_LONG).show(); } });
            }).start();
        });
    }

    /** Guarda el QR como PNG en la galería para importarlo desde la app de Yape. */
    static void saveQrToGallery(Activity a, Bitmap bmp) {
        try {
            ContentValues cv = new ContentValues();
            // The millisecond timestamp gives each saved image a distinct display name.
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "Oreicl-Yape-QR-" + System.currentTimeMillis() + ".png");
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // On API 29 and later, the image goes into its own Pictures subfolder. Older versions
            // get no relative path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Oreicl");
            Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // try-with-resources closes the output stream even when compression throws.
            try (OutputStream os = a.getContentResolver().openOutputStream(uri)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            Toast.makeText(a, I18n.t("QR guardado en tu galería. En Yape toca Escanear → Galería."), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(a, I18n.t("No se pudo guardar el QR. Haz una captura de pantalla."), Toast.LENGTH_LONG).show();
        }
    }
}
