/*
 * Lets the owner manage resellers through a chain of dialogs. open loads the reseller list and
 * shows it with a create entry on top; a tap leads either to the creation form or to a
 * per-reseller menu for credits, sharing access, blocking and deletion. Every network call goes
 * through Api with the token in Session.idToken, runs on a new background thread and posts its
 * result back through runOnUiThread as a toast, dialog or share sheet. The Api.Reseller picked
 * from the list is shared by the later dialogs and edited in place before each save, with amounts
 * held as whole quarters.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;

/** Owner-side reseller management: create, credit, block and delete resellers. */
public class ResellerAdmin {

    /**
     * Entry point for the reseller screen; safe to call from the UI thread because the fetch
     * happens on a worker thread and only the dialogs are built back on the UI thread.
     */
    static void open(final Activity activity) {
        Toast.makeText(activity, I18n.t("Cargando revendedores…"),
                Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override public void run() {
                final List<Api.Reseller> list;
                String error = null;
                List<Api.Reseller> ok = null;
                // Any failure of the fetch becomes a readable message instead of propagating, so
                // the worker thread never dies silently.
                try { ok = Api.listResellers(Session.idToken); } catch (Exception e) { error = Api.friendly(e); }
                // Copied into final locals because the anonymous Runnable below can only capture
                // effectively final variables.
                list = ok;
                final String errorMsg = error;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (errorMsg != null) {
                            new AlertDialog.Builder(activity).setTitle("⚠️")
                                    .setMessage(errorMsg + "\n\n" + I18n.t(
                                            "Si es un error de permisos, publica primero las reglas nuevas (⚙️ → 📋 Ver reglas de Firestore)."))
                                    .setPositiveButton("OK", null).show();
                            // Returning here matters: on error list was never assigned, so the
                            // label building below would fail on list.size().
                            return;
                        }
                        // One extra slot because the create entry takes index 0 and every reseller
                        // is shifted by one.
                        final String[] labels = new String[list.size() + 1];
                        labels[0] = "➕  " + I18n.t("Nuevo revendedor");
                        for (int i = 0; i < list.size(); i++) {
                            Api.Reseller r = list.get(i);
                            labels[i + 1] = (r.blocked ? "⛔ " : "🤝 ") + r.user
                                    + "   💰 " + r.credits() + " " + I18n.t("créditos");
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle("🤝 " + I18n.t("Revendedores"))
                                .setItems(labels, new android.content.DialogInterface.OnClickListener() {
                                    @Override public void onClick(android.content.DialogInterface d, int which) {
                                        // The tapped index is mapped back to the list by
                                        // subtracting one, e.g. which 3 opens list.get(2).
                                        if (which == 0) create(activity);
                                        else menu(activity, list.get(which - 1));
                                    }
                                }).setNegativeButton(I18n.t("Cerrar"), null).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a single-line EditText with the given hint, prefilled text and input type, and
     * appends it to box; returns it so the caller can read it when the dialog is confirmed.
     */
    private static EditText field(Activity a, LinearLayout box, String hint, String value, int type) {
        EditText e = new EditText(a); e.setHint(hint); e.setText(value);
        e.setSingleLine(true); e.setInputType(type); box.addView(e); return e;
    }

    private static LinearLayout box(Activity a) {
        LinearLayout b = new LinearLayout(a); b.setOrientation(LinearLayout.VERTICAL);
        // Converts 22 dp to pixels, so on a density-2 screen p is 44 px on the sides and 14 px on
        // top.
        int p = (int) (22 * a.getResources().getDisplayMetrics().density);
        b.setPadding(p, p / 3, p, 0); return b;
    }

    /** Parse a credits amount; returns quarters (4 per credit) or -1 if invalid. */
    static long quarters(String s) {
        // Accepts a comma as decimal separator, so "7,75" parses as 7.75 and becomes 31 quarters,
        // while "7,3" gives 29.2 and is rejected; null, blank or non-numeric text ends in the
        // catch and also yields -1.
        try {
            double v = Double.parseDouble(s.trim().replace(',', '.'));
            if (v < 0) return -1;
            double q = v * 4.0;
            // A small tolerance absorbs floating-point error so that exact multiples of 0.25 are
            // not rejected by rounding noise.
            if (Math.abs(q - Math.round(q)) > 1e-9) return -1;
            return Math.round(q);
        } catch (Exception e) { return -1; }
    }

    private static String randomPass() {
        // The alphabet has 31 characters and leaves out i, l, o, 0 and 1.
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        SecureRandom r = new SecureRandom(); StringBuilder sb = new StringBuilder();
        // Eight draws from SecureRandom, each picking any of the 31 characters with equal chance.
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * Creates an auth account for the new reseller and then stores its record; on success it goes
     * straight to share so the access data can be sent.
     */
    private static void create(final Activity activity) {
        LinearLayout box = box(activity);
        final EditText user = field(activity, box, I18n.t("Usuario del revendedor"), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The password field starts with a generated value but stays editable, and its
        // visible-password type keeps it readable while typing.
        final EditText pass = field(activity, box, I18n.t("Contraseña"), randomPass(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        final EditText cred = field(activity, box, I18n.t("Créditos iniciales (ej: 10 o 7,75)"), "10",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final EditText note = field(activity, box, I18n.t("Nota (teléfono, ciudad…)"), "",
                InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(activity).setTitle("➕ " + I18n.t("Nuevo revendedor"))
                .setView(box)
                .setPositiveButton(I18n.t("Crear"), new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        // The username is trimmed and lowercased with Locale.ROOT so the result
                        // does not depend on the device language before the pattern check.
                        final String u = user.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
                        final String p = pass.getText().toString().trim();
                        long q = quarters(cred.getText().toString());
                        // Unparseable or negative credit input does not block creation; it falls
                        // back to zero credits.
                        if (q < 0) q = 0;
                        // Usernames need 3 to 30 characters from a-z, 0-9, dot, underscore or
                        // hyphen, and passwords at least 6 characters after trimming; otherwise
                        // the dialog closes with only a toast.
                        if (!u.matches("[a-z0-9._-]{3,30}") || p.length() < 6) {
                            Toast.makeText(activity, I18n.t("Usuario de 3 a 30 letras y contraseña de 6 o más."),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // q was reassigned above, so a final copy is needed for the worker
                        // Runnable to capture.
                        final long quarters = q;
                        final String noteStr = note.getText().toString().trim();
                        new Thread(new Runnable() { @Override public void run() {
                            String error = null; final Api.Reseller r = new Api.Reseller();
                            try {
                                // The account is created first because its localId becomes the
                                // record's uid; if signUp throws, no record is saved.
                                JSONObject acct = Api.signUp(Api.toEmail(u), p);
                                r.uid = acct.getString("localId"); r.user = u; r.pass = p;
                                r.note = noteStr; r.quarters = Math.max(0, quarters);
                                r.created = System.currentTimeMillis();
                                // If this save throws after signUp succeeded, the auth account
                                // already exists and the user only sees the error toast.
                                Api.saveReseller(Session.idToken, r);
                            } catch (Exception e) { error = Api.friendly(e); }
                            final String m = error;
                            activity.runOnUiThread(new Runnable() { @Override public void run() {
                                if (m != null) {
                                    Toast.makeText(activity, "⚠️ " + m, Toast.LENGTH_LONG).show();
                                } else {
                                    share(activity, r);   // offer to send them their access
                                }
                            }});
                        }}).start();
                    }
                }).setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    /**
     * Shows the actions for one reseller; the title carries the balance and, when present, the
     * note.
     */
    private static void menu(final Activity activity, final Api.Reseller r) {
        String[] items = {
                "💰  " + I18n.t("Añadir créditos"),
                "✏️  " + I18n.t("Corregir créditos (poner cantidad exacta)"),
                "📤  " + I18n.t("Enviar datos de acceso"),
                (r.blocked ? "🔓  " : "🔒  ") + I18n.t(r.blocked ? "Desbloquear" : "Bloquear"),
                "🗑️  " + I18n.t("Borrar revendedor")
        };
        new AlertDialog.Builder(activity)
                .setTitle("🤝 " + r.user + " · 💰 " + r.credits()
                        + (r.note.isEmpty() ? "" : " · " + r.note))
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        // Items 0 and 1 share one dialog: add is true only for item 0, so item 1
                        // sets an exact balance instead.
                        if (w == 0 || w == 1) credits(activity, r, w == 0);
                        else if (w == 2) share(activity, r);
                        else if (w == 3) {
                            // The flag is flipped on the shared object before saving, so the
                            // success message reflects the new state.
                            r.blocked = !r.blocked;
                            save(activity, r, I18n.t(r.blocked ? "Revendedor bloqueado" : "Revendedor desbloqueado"));
                        }
                        else confirmDelete(activity, r);
                    }
                }).setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    /**
     * Adds to or overwrites a reseller's balance; for an exact set the field is prefilled with the
     * current credits, for an addition it starts empty.
     */
    private static void credits(final Activity activity, final Api.Reseller r, final boolean add) {
        LinearLayout box = box(activity);
        final EditText cred = field(activity, box,
                I18n.t(add ? "¿Cuántos créditos añadir?" : "Créditos que tendrá"),
                add ? "" : r.credits(), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(activity).setTitle("💰 " + r.user).setView(box)
                .setPositiveButton(I18n.t("Guardar"), new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        long q = quarters(cred.getText().toString());
                        // A negative or non-quarter amount stops here with a hint, and nothing is
                        // sent.
                        if (q < 0) { Toast.makeText(activity,
                                I18n.t("Escribe un número entero o terminado en ,25 ,5 o ,75"),
                                Toast.LENGTH_LONG).show(); return; }
                        new Thread(new Runnable() { @Override public void run() {
                            String error = null;
                            try {
                                // re-read the stored record so additions build on the current balance
                                Api.Reseller fresh = Api.getReseller(Session.idToken, r.uid);
                                // With add, the new amount builds on the stored balance, e.g. 6
                                // stored quarters plus 4 entered gives 10; without add, the
                                // entered value replaces it.
                                r.quarters = add ? q + fresh.quarters : q;
                                // Takes the stored blocked flag so this save does not overwrite it
                                // with an outdated in-memory value.
                                r.blocked = fresh.blocked;
                                Api.saveReseller(Session.idToken, r);
                            } catch (Exception e) { error = Api.friendly(e); }
                            final String m = error;
                            activity.runOnUiThread(new Runnable() { @Override public void run() {
                                Toast.makeText(activity, m != null ? "⚠️ " + m
                                        : "✅ " + r.user + ": " + r.credits() + " " + I18n.t("créditos"),
                                        Toast.LENGTH_LONG).show();
                            }});
                        }}).start();
                    }
                }).setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    /**
     * Saves the record as it is and shows okMsg, or the readable error, as a short toast.
     */
    private static void save(final Activity activity, final Api.Reseller r, final String okMsg) {
        new Thread(new Runnable() { @Override public void run() {
            String error = null;
            try { Api.saveReseller(Session.idToken, r); } catch (Exception e) { error = Api.friendly(e); }
            final String m = error;
            activity.runOnUiThread(new Runnable() { @Override public void run() {
                Toast.makeText(activity, m != null ? "⚠️ " + m : okMsg, Toast.LENGTH_SHORT).show();
            }});
        }}).start();
    }

    /**
     * Asks for confirmation, then removes the stored record and tries to remove the login account
     * as well.
     */
    private static void confirmDelete(final Activity activity, final Api.Reseller r) {
        new AlertDialog.Builder(activity)
                .setTitle(I18n.t("¿Borrar a") + " " + r.user + "?")
                .setMessage(I18n.t("Ya no podrá entrar al panel. Sus clientes siguen funcionando hasta que venzan y aparecen en tu lista."))
                .setPositiveButton(I18n.t("Borrar"), new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        new Thread(new Runnable() { @Override public void run() {
                            String error = null;
                            try {
                                // Removing the record comes first; if it throws, the login account
                                // is left alone and the error is shown.
                                Api.deleteReseller(Session.idToken, r.uid);
                                // also free their login account (needs their password)
                                try { JSONObject acct = Api.signIn(Api.toEmail(r.user), r.pass);
                                      // Removing the login account needs the reseller's own
                                      // idToken, obtained by signing in with the stored password;
                                      // any failure there is ignored, so the toast still reports
                                      // success.
                                      Api.deleteAuthUser(acct.getString("idToken")); } catch (Exception ignored) {}
                            } catch (Exception e) { error = Api.friendly(e); }
                            final String m = error;
                            activity.runOnUiThread(new Runnable() { @Override public void run() {
                                Toast.makeText(activity, m != null ? "⚠️ " + m : I18n.t("Revendedor borrado"),
                                        Toast.LENGTH_SHORT).show();
                            }});
                        }}).start();
                    }
                }).setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    /**
     * Builds a plain-text message with the login, password, balance and price table, and offers it
     * through the system share chooser.
     */
    private static void share(Activity activity, Api.Reseller r) {
        String text = "🤝 *Panel de ventas*\n\n👤 " + I18n.t("Usuario") + ": " + r.user
                + "\n🔑 " + I18n.t("Contraseña") + ": " + r.pass
                + "\n💰 " + I18n.t("Créditos") + ": " + r.credits() + "\n"
                + I18n.t("1 mes: 1 perfil = 1 · 2 = 1,5 · 3 = 2 · 4 = 2,5 · 5 = 3 créditos") + "\n"
                + I18n.t("2 meses: 1 perfil = 1,75 · 2 = 2,5 · 3 = 3 · 4 = 3,5 · 5 = 4 créditos") + "\n\n"
                + I18n.t("Tu app y la de tus clientes (TriVer)") + ": https://downloads.example/app.apk\n"
                + I18n.t("Entra con estos datos y toca «Mis clientes» para crear cuentas.");
        try {
            activity.startActivity(android.content.Intent.createChooser(
                    new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(android.content.Intent.EXTRA_TEXT, text), I18n.t("Enviar datos de acceso")));
        } catch (Exception e) {
            // If starting the chooser throws, the same text is shown as a long toast so the data
            // can still be read.
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
