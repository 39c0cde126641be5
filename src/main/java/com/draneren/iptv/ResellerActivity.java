/*
 * Reseller panel built in code that shows the reseller's credit balance and one row per client
 * account, and lets the reseller create or renew clients. reload fetches the reseller record and
 * the client list through AdminActivity.bg and rebuilds every row. create and renew both end in
 * charge, which checks the cost against the cached balance, moves the expiry forward, and sends
 * the account write and the new balance in one commit before reloading. Session.reseller is read
 * for the balance and replaced on each reload.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** Panel del revendedor: sus créditos y sus clientes; crear y renovar cuesta créditos, y la
 *  cuenta y el saldo se escriben juntos en un solo commit. */
public class ResellerActivity extends Activity {
    private TextView credits;
    private LinearLayout list;
    private final List<Api.Account> clients = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Non-resellers leave before any view is built; the code below reads Session.reseller
        // without a null check.
        if (!Session.isReseller()) { finish(); return; }
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(p, p, p, p);
        box.setBackgroundResource(R.drawable.screen_bg);
        TextView t = new TextView(this);
        t.setText("🤝 " + I18n.t("Panel de revendedor") + " · " + Session.reseller.user);
        t.setTextSize(24); t.setTextColor(0xFFFFFFFF);
        box.addView(t);
        credits = new TextView(this);
        credits.setTextSize(18); credits.setTextColor(0xFFFFD27A);
        box.addView(credits);
        Button add = new Button(this);
        add.setText("➕ " + I18n.t("Nuevo cliente")); add.setAllCaps(false);
        add.setOnClickListener(v -> create());
        box.addView(add);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(list);
        box.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(box);
        reload();
    }

    /** Saldo y clientes desde el servidor. */
    void reload() {
        // Session.reseller is replaced before the client list is requested, so the balance shown
        // afterwards comes from the same fetch.
        AdminActivity.bg(this, () -> {
            Session.reseller = Api.getReseller(Session.idToken, Session.uid);
            return Api.listAccountsOf(Session.idToken, Session.uid);
        }, l -> {
            credits.setText("💰 " + Session.reseller.credits() + " " + I18n.t("créditos"));
            clients.clear(); clients.addAll(l);
            // Each reload rebuilds every row from scratch, so rows never go stale or appear twice.
            list.removeAllViews();
            for (Api.Account a : l) {
                TextView row = new TextView(this);
                // A row reads, for example, "✅ ana  ·  📱 2  ·  Vence el <date>", with ⌛ in place
                // of ✅ once the account has expired.
                row.setText((a.expired() ? "⌛ " : "✅ ") + a.user + "  ·  📱 " + a.maxDevices + "  ·  "
                        + I18n.t("Vence el") + " " + Session.date(a.expires));
                row.setTextSize(16); row.setTextColor(0xFFEFF3F6);
                row.setPadding(0, 20, 0, 20);
                row.setBackgroundResource(R.drawable.item_bg);
                row.setFocusable(true);
                // Each row captures its own Account object; charge changes that object in place
                // before writing it.
                row.setOnClickListener(v -> renew(a));
                list.addView(row);
            }
        });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Pairs each MONTHS entry with the singular or plural word, for example 1 → "1 mes" and 3 → "3
     * meses"; the index a dialog returns maps back into the same MONTHS array.
     */
    private static String[] monthLabels() {
        String[] s = new String[Api.Reseller.MONTHS.length];
        for (int i = 0; i < s.length; i++)
            s[i] = Api.Reseller.MONTHS[i] + " " + I18n.t(Api.Reseller.MONTHS[i] == 1 ? "mes" : "meses");
        return s;
    }

    /** Escribe la cuenta y el saldo nuevo juntos; sin créditos suficientes no escribe nada. */
    void charge(Api.Account a, int months, boolean isNew) {
        // The cost is in quarters, the same unit as Session.reseller.quarters, and grows with both
        // months and maxDevices.
        long cost = Api.Reseller.costQuarters(months, a.maxDevices);
        // The check uses the cached balance; when it falls short, nothing is written and the
        // account object is left unchanged.
        if (cost > Session.reseller.quarters) {
            // Caps the displayed cost at 9999 before formatting it.
            toast("⚠️ " + I18n.t("Créditos insuficientes") + ": " + Api.Reseller.fmt(Math.min(cost, 9999))
                    + " / " + Session.reseller.credits());
            return;
        }
        long now = System.currentTimeMillis();
        // Counts from the later of the old expiry and now, so unused time carries over but expired
        // time does not. An account with 10 days left renewed for 1 month ends 40 days from now;
        // one that expired last week ends 30 days from now.
        a.expires = Math.max(a.expires, now) + months * 30 * AdminActivity.DAY;
        a.planDays = months * 30;
        AdminActivity.bg(this, () -> {
            // A new client's login is created first, and its returned id becomes the account uid
            // before the write is built.
            if (isNew) a.uid = Api.signUp(Api.toEmail(a.user), a.pass).getString("localId");
            // New accounts are written whole, while renewals update only expires and planDays;
            // both go in the same array as the balance.
            JSONArray w = new JSONArray()
                    .put(isNew ? Api.accountWrite(a, true) : Api.accountWrite(a, false, "expires", "planDays"))
                    .put(Api.creditsWrite(Session.uid, Session.reseller.quarters - cost));
            Api.commit(Session.idToken, w);
            return "";
        }, r -> { toast("✅ " + a.user + " · " + I18n.t("Vence el") + " " + Session.date(a.expires)); reload(); });
    }

    void create() {
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(40, 10, 40, 0);
        EditText u = new EditText(this); u.setHint(I18n.t("Usuario")); f.addView(u);
        EditText p = new EditText(this); p.setHint(I18n.t("Contraseña")); f.addView(p);
        EditText dev = new EditText(this); dev.setHint(I18n.t("Perfiles (1 a 5)")); dev.setText("1");
        dev.setInputType(InputType.TYPE_CLASS_NUMBER); f.addView(dev);
        new AlertDialog.Builder(this).setTitle("➕ " + I18n.t("Nuevo cliente")).setView(f)
                .setItems(monthLabels(), (d, w) -> {
                    Api.Account a = new Api.Account();
                    // Lowercases with Locale.ROOT so the device language cannot change how the
                    // username is cased.
                    a.user = u.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
                    a.pass = p.getText().toString().trim();
                    // The username must be 3 to 30 characters from a–z, 0–9, dot, underscore and
                    // hyphen, and the trimmed password must have at least 6 characters; failing
                    // either shows a toast and charges nothing.
                    if (!a.user.matches("[a-z0-9._-]{3,30}") || a.pass.length() < 6) {
                        toast(I18n.t("Usuario de 3 a 30 letras y contraseña de 6 o más.")); return; }
                    // An empty or non-numeric device count falls back to 1.
                    try { a.maxDevices = Integer.parseInt(dev.getText().toString().trim()); } catch (Exception e) { a.maxDevices = 1; }
                    a.owner = Session.uid; a.ownerName = Session.reseller.user;
                    a.created = System.currentTimeMillis();
                    // Picking a plan row is what submits the form; w indexes MONTHS.
                    charge(a, Api.Reseller.MONTHS[w], true);
                }).setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    void renew(Api.Account a) {
        new AlertDialog.Builder(this).setTitle("🔁 " + I18n.t("Renovar") + " " + a.user)
                .setItems(monthLabels(), (d, w) -> charge(a, Api.Reseller.MONTHS[w], false))
                .setNegativeButton(I18n.t("Cancelar"), null).show();
    }
}
