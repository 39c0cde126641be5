/*
 * Builds the login screen in code, then takes one of three start paths: coming back with a "msg"
 * extra shows that message and stops, a failed Api.load disables login, and a saved session
 * triggers an automatic relogin. Manual login (doLogin) and relogin share one pattern: busy(true),
 * a worker thread that returns an error string or null, then done on the UI thread. done either
 * shows the error, possibly with the renew button, or opens MainActivity and closes this screen.
 * The view fields are shared by onCreate, busy and done, so onCreate must assign them before any
 * of the other two run.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class LoginActivity extends Activity {

    /**
     * Kept as fields because busy and done change them after onCreate returns; pb and renew start
     * hidden and only busy/done or the message path make them visible.
     */
    private EditText user, pass;
    private Button go, renew;
    private ProgressBar pb;
    private TextView msg;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Stats.reportInstall(this);
        // Density converts dp to pixels for all sizes below; at density 2.0 the 28dp side padding
        // becomes 56px, and the int casts truncate fractions.
        float d = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding((int) (28 * d), (int) (56 * d), (int) (28 * d), (int) (28 * d));

        // ── Logo animado: halo de luz + anillos + el logo encerrado ──
        // (sin recortar: la animación sobresale del contenedor)
        FrameLayout logoWrap = LogoAnim.build(this, 230, 128);
        // Turning off clipping lets the logo animation, whose halo scales past its 230dp box, draw
        // outside the box instead of being cut at its edges.
        root.setClipChildren(false);
        int lw = (int) (230 * d);
        root.addView(logoWrap, new LinearLayout.LayoutParams(lw, lw));

        // Título con el nombre configurado de la app.
        TextView title = new TextView(this);
        title.setText(Remote.appName(this));
        title.setTextSize(34);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText(I18n.t("TV en vivo"));
        sub.setTextSize(15);
        sub.setTextColor(0xFF8FA4FF);
        sub.setLetterSpacing(0.08f);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, (int) (2 * d), 0, (int) (30 * d));
        root.addView(sub);

        user = new EditText(this);
        user.setHint(I18n.t("Usuario"));
        user.setSingleLine(true);
        user.setTextColor(0xFFEFF3F6);
        user.setHintTextColor(0xFF7F8AA3);
        user.setBackgroundResource(R.drawable.field_bg);
        user.setTextSize(16);
        user.setPadding((int) (18 * d), 0, (int) (18 * d), 0);
        user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        int fieldH = (int) (54 * d);
        root.addView(user, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fieldH));

        pass = new EditText(this);
        pass.setHint(I18n.t("Contraseña"));
        pass.setSingleLine(true);
        pass.setTextColor(0xFFEFF3F6);
        pass.setHintTextColor(0xFF7F8AA3);
        pass.setBackgroundResource(R.drawable.field_bg);
        pass.setTextSize(16);
        // The right padding equals the field height so typed text stops before the 52dp eye button
        // laid over the end of the field.
        pass.setPadding((int) (18 * d), 0, fieldH, 0);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fieldH);
        pp.topMargin = (int) (12 * d);
        // Botón ojo dentro del campo para mostrar u ocultar la contraseña.
        FrameLayout passWrap = new FrameLayout(this);
        passWrap.addView(pass, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView eye = new TextView(this);
        eye.setText("\uD83D\uDC41");
        eye.setTextSize(20);
        eye.setAlpha(0.55f);
        eye.setGravity(Gravity.CENTER);
        eye.setFocusable(true);
        eye.setOnClickListener(v -> {
            // VISIBLE_PASSWORD (0x90) contains every bit of PASSWORD (0x80), so the first test
            // alone is also true for a shown password; the second test excludes that case so
            // hidden means the text is really masked.
            boolean hidden = (pass.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    && (pass.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            // The caret is read before the input type changes and restored afterwards, clamped to
            // the text length; a negative value (no selection) is not restored.
            int sel = pass.getSelectionEnd();
            int vis = hidden ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
            pass.setInputType(InputType.TYPE_CLASS_TEXT | vis);
            // Resetting the typeface keeps the same font in both modes, since password input types
            // can switch the field to a monospace face.
            pass.setTypeface(Typeface.DEFAULT);
            if (sel >= 0) pass.setSelection(Math.min(sel, pass.length()));
            // Full opacity marks the password as shown, 0.55 as masked, matching the starting
            // alpha.
            eye.setAlpha(hidden ? 1f : 0.55f);
        });
        passWrap.addView(eye, new FrameLayout.LayoutParams((int) (52 * d),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        root.addView(passWrap, pp);

        go = new Button(this);
        go.setText(I18n.t("Entrar"));
        go.setTextColor(0xFFFFFFFF);
        go.setBackgroundResource(R.drawable.btn_primary);
        go.setAllCaps(false);
        go.setTextSize(17);
        go.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Removing the state list animator drops the default press elevation animation of Button.
        go.setStateListAnimator(null);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * d));
        gp.topMargin = (int) (22 * d);
        root.addView(go, gp);

        pb = new ProgressBar(this);
        pb.setVisibility(View.GONE);
        root.addView(pb);

        msg = new TextView(this);
        msg.setTextColor(0xFFFF8A80);
        msg.setTextSize(15);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, (int) (16 * d), 0, 0);
        root.addView(msg);

        // Botón de renovación — solo aparece cuando la sesión ha caducado.
        renew = new Button(this);
        renew.setText("\uD83D\uDCB3  " + I18n.t("Renovar acceso"));
        renew.setTextColor(0xFFFFFFFF);
        renew.setBackgroundResource(R.drawable.btn_primary);
        renew.setAllCaps(false);
        renew.setTextSize(16);
        renew.setStateListAnimator(null);
        renew.setVisibility(View.GONE);
        // Opens PayActivity; the button is only made visible under the expired-session conditions
        // checked in the message path and in done.
        renew.setOnClickListener(v -> startActivity(new Intent(this, PayActivity.class)));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fieldH);
        rp.topMargin = (int) (12 * d);
        root.addView(renew, rp);

        // "Crear cuenta" — oculto en la edición de revendedor.
        LinearLayout signup = new LinearLayout(this);
        signup.setGravity(Gravity.CENTER);
        signup.setBackgroundResource(R.drawable.btn_outline);
        signup.setFocusable(true);
        signup.setClickable(true);
        ImageView ico = new ImageView(this);
        ico.setImageResource(R.drawable.ic_person_add);
        signup.addView(ico, new LinearLayout.LayoutParams((int) (22 * d), (int) (22 * d)));
        TextView lbl = new TextView(this);
        lbl.setText(I18n.t("Crear cuenta"));
        lbl.setTextColor(0xFFFFFFFF);
        lbl.setTextSize(17);
        lbl.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        lbl.setPadding((int) (10 * d), 0, 0, 0);
        signup.addView(lbl);
        signup.setOnClickListener(v -> startActivity(new Intent(this, SignupActivity.class)));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * d));
        sp.topMargin = (int) (14 * d);
        // The signup row is built in every case but only added to the layout outside the reseller
        // edition.
        if (!Remote.resellerEdition(this)) root.addView(signup, sp);

        // Selector de idioma — botón-fila siempre visible en el login.
        TextView langRow = new TextView(this);
        langRow.setText(I18n.t("Idioma") + " · Language");
        langRow.setTextColor(0xFFDDE3F0);
        langRow.setTextSize(14);
        langRow.setGravity(Gravity.CENTER);
        Drawable lic = getResources().getDrawable(R.drawable.ic_lang);
        int ls = (int) (18 * d);
        // setCompoundDrawables uses the drawable's own bounds, so without this 18dp square the
        // icon would not size correctly.
        lic.setBounds(0, 0, ls, ls);
        langRow.setCompoundDrawables(lic, null, null, null);
        langRow.setCompoundDrawablePadding((int) (8 * d));
        langRow.setBackgroundResource(R.drawable.field_bg);
        langRow.setPadding((int) (18 * d), (int) (10 * d), (int) (18 * d), (int) (10 * d));
        langRow.setFocusable(true);
        langRow.setOnClickListener(v -> I18n.pick(this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (26 * d);
        root.addView(langRow, lp);

        // The column sits in a ScrollView so all fields stay reachable on short screens or when
        // the keyboard takes space.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // Texts are read at click time, so whatever the user has typed or the saved username
        // filled in is used.
        go.setOnClickListener(v -> doLogin(user.getText().toString(), pass.getText().toString()));

        // Si nos mandan de vuelta con un mensaje (p. ej. sesión caducada), lo mostramos.
        String why = getIntent().getStringExtra("msg");
        if (why != null) {
            msg.setText("⚠️ " + I18n.t(why));
            // Si tenemos el id de Firebase, ofrecemos renovar al momento.
            if (Session.expired && Session.idToken != null && Remote.canPay(this)) renew.setVisibility(View.VISIBLE);
            Api.load(this);
            return;
        }

        // 1) Conectar con el servidor (Firebase).
        if (!Api.load(this)) {
            msg.setText(I18n.t("La app todavía no está conectada a tu servidor (Firebase)."));
            go.setEnabled(false);
            return;
        }

        // 2) Si ya entramos antes, volver a entrar solos (no preguntamos la contraseña).
        if (Session.hasSaved(this)) {
            user.setText(Session.savedUser(this));
            busy(true);
            new Thread(() -> {
                String err = Session.relogin(LoginActivity.this);
                runOnUiThread(() -> done(err));
            }).start();
        }
        // Si no, esperar a que el usuario escriba.
    }

    private void doLogin(String u, String p) {
        // Only the username is trimmed: a username of "  " is rejected, but a password of " "
        // passes this check and is sent as typed.
        if (u.trim().isEmpty() || p.isEmpty()) { msg.setText(I18n.t("Escribe tu usuario y contraseña")); return; }
        busy(true);
        new Thread(() -> {
            // u and p are the values captured at click time, so later edits do not affect this
            // attempt.
            String err = Session.login(LoginActivity.this, u, p);
            runOnUiThread(() -> done(err));
        }).start();
    }

    /**
     * Turning busy on clears the message and hides renew for a new attempt; turning it off leaves
     * both alone so done can set them.
     */
    private void busy(boolean on) {
        pb.setVisibility(on ? View.VISIBLE : View.GONE);
        go.setEnabled(!on);
        if (on) { msg.setText(""); renew.setVisibility(View.GONE); }   // ocultar el botón de renovación al entrar/reintentar
    }

    /**
     * A null err means success; finish removes the login screen so Back from MainActivity does not
     * return here. Any non-null err is shown translated, and the renew button appears only when
     * the session is marked expired, an id token exists and Remote.canPay allows it.
     */
    private void done(String err) {
        busy(false);
        if (err != null) {
            msg.setText("⚠️ " + I18n.t(err));
            // Sesión caducada: mostrar el botón de renovación si hay pasarela.
            if (Session.expired && Session.idToken != null && Remote.canPay(this)) renew.setVisibility(View.VISIBLE);
        }
        else { startActivity(new Intent(this, MainActivity.class)); finish(); }
    }
}
