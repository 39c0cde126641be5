/*
 * Client sign-up built on PayBase. A form collects the username, password and payer name. create
 * checks that payments are available, registers the login, and stores the returned token and uid
 * in Session before moving to the method step. reserve creates the pending payment and, for yape,
 * fetches a QR; checkDone reads that payment's status, and done signs in and opens MainActivity.
 * Every network call runs on a new thread and reports back through runOnUiThread.
 */
package com.draneren.iptv;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/** Alta de un cliente nuevo: usuario, contraseña y plan. La cuenta de Firebase se crea aquí y
 *  el cobro queda pendiente (Pay.createNew); al aprobarse el pago se crea su acceso. */
public class SignupActivity extends PayBase {
    /**
     * These values survive redraws of the form, so typed text comes back after an error.
     */
    private String user = "", pass = "", payer = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.load(this);
        form("");
    }

    /**
     * Redraws the whole screen; an empty error shows no warning, and a non-empty one is a source
     * string passed through I18n.t.
     */
    private void form(String error) {
        header("", I18n.t("Crear cuenta"));
        EditText u = field(I18n.t("Usuario"), user, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        EditText p = field(I18n.t("Contraseña"), pass, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        text(I18n.t("Tu nombre y apellido (como sale en tu Yape, PayPal o tarjeta)"), 14, 0xFFDDE3F0, false);
        EditText n = field(I18n.t("Ej: Juan Pérez"), payer, NAME_INPUT);
        if (!error.isEmpty()) text("⚠️ " + I18n.t(error), 15, 0xFFFFB4A8, false);
        button(I18n.t("Continuar"), true, v -> {
            user = u.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
            // The password is not trimmed, so leading and trailing spaces count.
            pass = p.getText().toString();
            payer = n.getText().toString().trim();
            // Missing credentials redraw the form with a message, while a payer name under 3
            // characters only marks that field.
            if (user.isEmpty() || pass.isEmpty()) { form("Escribe tu usuario y contraseña"); return; }
            if (payer.length() < 3) { n.setError(I18n.t("Escribe tu nombre")); return; }
            create();
        });
        contact();
    }

    /** Carga los planes y crea el usuario en Firebase; luego el paso de forma de pago. */
    private void create() {
        loading();
        new Thread(() -> {
            String err = null;
            try {
                // Payment settings are checked first, and at least one method must be on;
                // otherwise no login is created.
                if (!Remote.loadPay() || methodsOn().isEmpty()) err = "Los pagos no están disponibles ahora mismo.";
                else {
                    // Fails, for example, on a taken username; Api.friendly turns the exception
                    // into the text the form then shows.
                    JSONObject r = Api.signUp(Api.toEmail(user), pass);
                    Session.idToken = r.getString("idToken");
                    Session.uid = r.getString("localId");
                    Session.email = Api.toEmail(user);
                    Session.tokenTime = System.currentTimeMillis();
                }
            } catch (Exception e) { err = Api.friendly(e); }
            final String ferr = err;
            // On error the form comes back with the message; otherwise the payment-method step
            // follows.
            runOnUiThread(() -> { if (ferr != null) form(ferr); else stepMethod(""); });
        }).start();
    }

    @Override protected void onBackStep() { contact(); }

    @Override protected void reserve() {
        loading();
        new Thread(() -> {
            String qr = "", err = null;
            try {
                // Stores the new pending payment in `current`, which checkDone later reads by id.
                current = Pay.createNew(Session.idToken, Session.uid, user, pass, payer, plan, method);
                // Only yape fetches a QR; other methods pass an empty string to stepPay.
                if ("yape".equals(method)) qr = Pay.loadQr(Session.idToken);
            } catch (Exception e) { err = Api.friendly(e); }
            final String fqr = qr, ferr = err;
            runOnUiThread(() -> {
                if (ferr != null) { header("", "⚠️"); text(I18n.t(ferr), 16, 0xFFFFB4A8, false);
                    // The failure screen goes back to method choice instead of the form, because
                    // the login already exists.
                    button(I18n.t("Volver"), true, v -> stepMethod("")); }
                else stepPay("", fqr);
            });
        }).start();
    }

    @Override protected String userName() { return user; }

    @Override protected boolean checkDone() {
        // Any error counts as not paid yet, so a network failure just means waiting longer.
        try { return "paid".equals(Pay.get(Session.idToken, current.id).status); }
        catch (Exception e) { return false; }
    }

    @Override protected void done() {
        header("", I18n.t("¡Pago recibido!"));
        TextView ok = text("✅ " + I18n.t("Cuenta creada") + ": " + user, 18, 0xFF8FA4FF, false);
        ok.setGravity(Gravity.CENTER);
        button(I18n.t("Empezar a ver"), true, v -> {
            // Disables the button so a second tap cannot start another login; it is re-enabled if
            // login fails.
            v.setEnabled(false);
            new Thread(() -> {
                String err = Session.login(this, user, pass);
                runOnUiThread(() -> {
                    if (err == null) {
                        startActivity(new Intent(this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    } else { v.setEnabled(true); text("⚠️ " + I18n.t(err), 15, 0xFFFFB4A8, false); }
                });
            }).start();
        });
    }
}
