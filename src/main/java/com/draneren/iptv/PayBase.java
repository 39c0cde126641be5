/*
 * Builds every screen of a payment flow in code, inside one scrolling vertical container that is
 * cleared and refilled for each step. The steps run in order: pick a payment method (skipped when
 * only one is enabled), pick a plan grouped by duration, then see the amount, the payment
 * instructions and the user's name, and wait. All the view helpers append to the shared box field,
 * so the order of calls is the order on screen. Choosing a plan stores it and calls the subclass's
 * reserve(). stepPay needs plan to be set, and it starts a five-second poll that runs checkDone()
 * off the main thread and calls done() on the main thread once that returns true.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Base del flujo de pago para TV: forma de pago, plan, instrucciones de pago y espera de la
 *  aprobación. Las subclases implementan checkDone(), done(), onBackStep(), reserve() y userName().
 *  Pensado para mandos de TV: tarjetas enfocables que resaltan al recibir foco. */
public abstract class PayBase extends Activity {
    protected static final int NAME_INPUT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

    /**
     * Screen density, set in onCreate. Every dp() call in the helpers reads it, so no helper may
     * run before onCreate.
     */
    protected float d;
    /**
     * The single container that every helper appends to. header() and loading() empty it, which is
     * how each step replaces the previous screen.
     */
    protected LinearLayout box;
    /**
     * Set only by stepPay and null before then, which is why poll and onResume check it before
     * using it.
     */
    protected TextView status;
    /**
     * Bound to the main looper, so the ticks of poll are posted to the UI thread and can be
     * cancelled with removeCallbacks.
     */
    protected final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Checked at the start of every poll tick. A tick that is already posted returns at once when
     * this is false.
     */
    protected boolean polling;
    /**
     * Not assigned anywhere in this class. poll does nothing while it is null, and its created
     * field drives the 30-minute message.
     */
    protected Pay.Payment current;
    /**
     * Key of the chosen payment method. stepMethod overwrites it, and stepPlan, stepPay and the
     * price formatting all read it.
     */
    protected String method = "yape";
    /**
     * Set by onPlanChosen. stepPay and paypalUrl dereference it without a null check, so it must
     * be set before either runs.
     */
    protected Pay.Plan plan;

    /**
     * The cast truncates. For example, 20 at density 1.5 gives 30, and 1.5 at density 1.5 gives
     * 2.25, which becomes 2.
     */
    protected static int dp(float v, float density) { return (int) (v * density); }

    /**
     * Creates the ScrollView and the box inside it and sets d. Everything else in the class
     * depends on these three being ready.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        d = getResources().getDisplayMetrics().density;
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundResource(R.drawable.screen_bg);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20, d), dp(26, d), dp(20, d), dp(28, d));
        sv.addView(box);
        setContentView(sv);
    }

    /**
     * Appends the label to box as a side effect and returns it, so callers can adjust padding or
     * gravity afterwards.
     */
    protected TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        box.addView(t);
        return t;
    }

    /**
     * Uses full width and a fixed height of 54 dp with a 12 dp gap above.
     * primary only changes the background drawable.
     */
    protected Button button(String label, boolean primary, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTextColor(0xFFFFFFFF);
        b.setStateListAnimator(null);   // sin animación Z del sistema
        b.setBackgroundResource(primary ? R.drawable.btn_primary : R.drawable.field_bg);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54, d));
        p.topMargin = dp(12, d);
        box.addView(b, p);
        return b;
    }

    /**
     * Uses the same full-width, 54 dp-high layout as button(), so fields and buttons line up in
     * the column.
     */
    protected EditText field(String hint, String value, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0xFF6B7488);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setBackgroundResource(R.drawable.field_bg);
        e.setPadding(dp(18, d), 0, dp(18, d), 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54, d));
        p.topMargin = dp(10, d);
        box.addView(e, p);
        return e;
    }

    /**
     * Clears the whole screen first. An empty eyebrow is skipped, so the title then sits at the
     * top.
     */
    protected void header(String eyebrow, String title) {
        box.removeAllViews();
        if (!eyebrow.isEmpty()) text(eyebrow, 13, 0xFF8FA4FF, false);
        TextView h = text(title, 26, 0xFFFFFFFF, true);
        h.setPadding(0, dp(2, d), 0, dp(8, d));
    }

    /**
     * Replaces the screen with a spinner centred 80 dp below the top.
     */
    protected void loading() {
        box.removeAllViews();
        ProgressBar pb = new ProgressBar(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        p.gravity = Gravity.CENTER_HORIZONTAL; p.topMargin = dp(80, d);
        box.addView(pb, p);
    }

    /**
     * Appends a secondary button that opens the contact screen. stepPay uses it as the last row of
     * the instructions.
     */
    protected void contact() {
        button("💬  " + I18n.t("Contáctame"), false, v -> Contact.open(this));
    }

    /**
     * Adds an invisible spacer 1 px wide and dp tall. For example, gap(12) at density 2 adds 24 px
     * of vertical space.
     */
    protected void gap(int dp) {
        box.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp, d)));
    }

    // Tarjeta elegante de lista (perfil/plan): icono con gradiente, título, detalle, cola de precio.
    protected LinearLayout card(String emoji, int c1, int c2, String title, String sub, String price,
                                View.OnClickListener l) {
        LinearLayout row = new LinearLayout(this);
        row.setBackgroundResource(R.drawable.item_bg);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14, d), dp(14, d), dp(18, d), dp(14, d));
        // Focusable as well as clickable, so a remote's directional keys can move to the row and
        // press it.
        row.setFocusable(true); row.setClickable(true);
        row.setOnClickListener(l);

        TextView ic = new TextView(this);
        ic.setText(emoji); ic.setTextSize(22); ic.setGravity(Gravity.CENTER);
        GradientDrawable ig = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        ig.setCornerRadius(14 * d); ic.setBackground(ig);
        row.addView(ic, new LinearLayout.LayoutParams(dp(48, d), dp(48, d)));

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(dp(14, d), 0, dp(8, d), 0);
        TextView t = new TextView(this);
        t.setText(title); t.setTextSize(17); t.setTextColor(0xFFFFFFFF);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        txt.addView(t);
        // A null or empty detail adds no second line, so the title alone is centred vertically.
        if (sub != null && !sub.isEmpty()) {
            TextView s = new TextView(this);
            s.setText(sub); s.setTextSize(13); s.setTextColor(0xFF8B95A8);
            txt.addView(s);
        }
        // Width 0 with weight 1 lets the text column take all the leftover width, which pushes the
        // price to the right edge.
        row.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // A null price leaves out the price column, so the text column reaches the end of the row.
        if (price != null) {
            TextView pr = new TextView(this);
            pr.setText(price); pr.setTextSize(18); pr.setTextColor(0xFF8FA4FF);
            pr.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
            row.addView(pr);
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(10, d);
        box.addView(row, p);
        return row;
    }

    // ---------------------------------------------------------------------------------- selección
    protected void methodCard(int iconRes, int iconW, int iconH, int wash, String title, String hint,
                              View.OnClickListener onPick) {
        LinearLayout row = new LinearLayout(this);
        // Each card builds its own drawable, so the focus listener below changes only this card's
        // border.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF161A28); bg.setCornerRadius(22 * d);
        bg.setStroke(dp(2, d), wash);
        row.setBackground(bg);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16, d), dp(16, d), dp(18, d), dp(16, d));
        row.setFocusable(true); row.setClickable(true);
        row.setOnClickListener(onPick);
        row.setOnFocusChangeListener((v, has) -> {
            // On focus, the border turns white and widens from 2 to 3 dp, and the card grows 2% at
            // once, without animation.
            bg.setStroke(dp(has ? 3 : 2, d), has ? 0xFFFFFFFF : wash);
            v.setScaleX(has ? 1.02f : 1f); v.setScaleY(has ? 1.02f : 1f);
        });

        ImageView logo = new ImageView(this);
        logo.setImageResource(iconRes);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo size comes from the caller in dp, because each method's graphic has a different
        // aspect ratio.
        row.addView(logo, new LinearLayout.LayoutParams(dp(iconW, d), dp(iconH, d)));

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(dp(16, d), 0, dp(8, d), 0);
        TextView t = new TextView(this);
        t.setText(title); t.setTextSize(19); t.setTextColor(0xFFFFFFFF);
        t.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        txt.addView(t);
        if (hint != null && !hint.isEmpty()) {
            TextView h = new TextView(this);
            h.setText(hint); h.setTextSize(13.5f); h.setTextColor(0xFFAEB6C8);
            txt.addView(h);
        }
        row.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView arrow = new TextView(this);
        // The arrow uses the same wash colour as the resting border, tying it to the method's
        // colour.
        arrow.setText("›"); arrow.setTextSize(28); arrow.setTextColor(wash);
        row.addView(arrow);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(14, d);
        box.addView(row, p);
    }

    // Tarjeta de opción: icono con degradado, título, subtítulo, precio y hasta dos líneas extra.
    protected void optionCard(int iconRes, int c1, int c2, String title, String subtitle, String price,
                              String perks, String tail, View.OnClickListener onPick) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1A2036, 0xFF141A2B});
        bg.setCornerRadius(24 * d);
        bg.setStroke(dp(1.5f, d), 0xFF2A3354);
        card.setBackground(bg);
        int pad = dp(18, d);
        card.setPadding(pad, pad, pad, dp(16, d));
        card.setFocusable(true); card.setClickable(true);
        card.setOnClickListener(onPick);
        // Unlike methodCard, the scale change here is animated over 120 ms, and the focus border
        // changes colour instead of turning white.
        card.setOnFocusChangeListener((v, has) -> {
            bg.setStroke(dp(has ? 3f : 1.5f, d), has ? 0xFF22C4FF : 0xFF2A3354);
            v.animate().scaleX(has ? 1.02f : 1f).scaleY(has ? 1.02f : 1f).setDuration(120).start();
        });

        // cabecera: icono grande con degradado + título + precio destacado
        LinearLayout head = new LinearLayout(this);
        // Row holding icon, text column and price. The weighted text column in the middle keeps
        // the price at the right edge.
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ic = new ImageView(this);
        ic.setImageResource(iconRes);
        int ip = dp(11, d);
        ic.setPadding(ip, ip, ip, ip);
        GradientDrawable ig = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        ig.setCornerRadius(16 * d);
        ic.setBackground(ig);
        head.addView(ic, new LinearLayout.LayoutParams(dp(48, d), dp(48, d)));

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(dp(14, d), 0, dp(8, d), 0);
        TextView t = new TextView(this);
        t.setText(title); t.setTextSize(18); t.setTextColor(0xFFFFFFFF);
        t.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        txt.addView(t);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = new TextView(this);
            s.setText(subtitle); s.setTextSize(13.5f); s.setTextColor(0xFF9AA5BE);
            txt.addView(s);
        }
        head.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView pr = new TextView(this);
        pr.setText(price); pr.setTextSize(22); pr.setTextColor(0xFFFFFFFF);
        pr.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        head.addView(pr);
        card.addView(head);

        // líneas extra en un recuadro sutil
        if (perks != null && !perks.isEmpty()) {
            // The chip is built only when perks is non-empty, so a tail given without perks is
            // never shown.
            LinearLayout chip = new LinearLayout(this);
            chip.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable cb = new GradientDrawable();
            cb.setColor(0xFF20284A);
            cb.setCornerRadius(14 * d);
            chip.setBackground(cb);
            chip.setPadding(dp(12, d), dp(9, d), dp(12, d), dp(9, d));
            // se omiten las líneas vacías
            for (String line : new String[]{perks, tail}) {
                if (line == null || line.isEmpty()) continue;
                TextView tv = new TextView(this);
                tv.setText(line); tv.setTextSize(13.5f); tv.setTextColor(0xFFC9D3FF);
                tv.setPadding(0, dp(1, d), 0, dp(1, d));
                chip.addView(tv);
            }
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            cp.topMargin = dp(14, d);
            card.addView(chip, cp);
        }

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(14, d);
        box.addView(card, p);
    }

    /**
     * A rounded strip with a clock icon and one line of text. Its 4 dp top margin keeps it close
     * to the row above.
     */
    protected void infoRow(String s) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF151A2A); bg.setCornerRadius(16 * d);
        bg.setStroke(dp(1, d), 0xFF222A44);
        row.setBackground(bg);
        row.setPadding(dp(14, d), dp(12, d), dp(14, d), dp(12, d));
        ImageView ic = new ImageView(this);
        ic.setImageResource(R.drawable.ic_clock);
        row.addView(ic, new LinearLayout.LayoutParams(dp(20, d), dp(20, d)));
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(14); t.setTextColor(0xFFB9C4FF);
        t.setPadding(dp(10, d), 0, 0, 0);
        row.addView(t);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(4, d);
        box.addView(row, p);
    }

    /**
     * Keeps the order of Pay.METHODS and drops any method that is switched off or has no plans, so
     * every card shown leads to a plan list that is not empty.
     */
    protected List<String> methodsOn() {
        List<String> out = new ArrayList<>();
        for (String m : Pay.METHODS) if (Pay.isOn(m) && !Pay.plans(m).isEmpty()) out.add(m);
        return out;
    }

    // Paso 1: forma de pago. Si solo hay una, se salta directo al plan.
    protected void stepMethod(String heading) {
        List<String> methods = methodsOn();
        // With exactly one method it goes straight to the plan step, skipping this header and
        // onBackStep. With none, the header appears with no cards under it.
        if (methods.size() == 1) { method = methods.get(0); stepPlan(heading); return; }
        header(heading, I18n.t("¿Cómo quieres pagar?"));
        for (String m : methods) {
            // The first two keys get their own logo and size, and any other key falls through to
            // the card logo.
            if ("yape".equals(m)) {
                methodCard(R.drawable.pay_yapeplin, 116, 56, 0xFF8E3FC9,
                        "Yape / Plin", "", v -> { method = m; stepPlan(heading); });
            } else if ("paypal".equals(m)) {
                methodCard(R.drawable.pay_paypal, 64, 56, 0xFFE8ECF5,
                        "PayPal", "", v -> { method = m; stepPlan(heading); });
            } else {
                methodCard(R.drawable.pay_cards, 86, 56, 0xFF3550D8,
                        "Visa / Mastercard", "", v -> { method = m; stepPlan(heading); });
            }
        }
        // The subclass hook runs after the cards are added, so whatever it appends appears at the
        // bottom.
        onBackStep();
    }

    // Paso 2: el plan, agrupado por duración y ordenado por días y perfiles. Con más de una
    // forma de pago se ofrece cambiarla.
    protected void stepPlan(String heading) {
        // Starts by clearing the screen, because header() empties box before drawing.
        header(heading, I18n.t("Elige tu plan"));
        text(Pay.label(method) + " · " + I18n.t("1 perfil = 1 dispositivo conectado"),
                13, 0xFF8B95A8, false);
        List<Pay.Plan> all = Pay.plans(method);
        // Sorts by days, then by device count. For example, (30 days, 2), (7, 1), (30, 1) become
        // (7, 1), (30, 1), (30, 2).
        Collections.sort(all, (a, b) -> a.days != b.days
                ? Integer.compare(a.days, b.days) : Integer.compare(a.devices, b.devices));
        // A LinkedHashMap keeps insertion order, so after the sort the groups come out by
        // ascending days: 7 first, then 30.
        Map<Integer, List<Pay.Plan>> groups = new LinkedHashMap<>();
        for (Pay.Plan p : all) {
            if (!groups.containsKey(p.days)) groups.put(p.days, new ArrayList<Pay.Plan>());
            groups.get(p.days).add(p);
        }
        for (Map.Entry<Integer, List<Pay.Plan>> e : groups.entrySet()) {
            TextView h = text("⏱  " + daysName(e.getKey()), 15, 0xFFDDE3F0, true);
            h.setPadding(0, dp(16, d), 0, 0);
            for (Pay.Plan plan : e.getValue()) {
                // A plan with 0 or fewer devices gets an empty label, so its card title falls back
                // to the plan name.
                String dev = plan.devices > 0
                        ? plan.devices + " " + I18n.t(plan.devices == 1 ? "perfil" : "perfiles") : "";
                // Three or more devices get the group icon, exactly two get the pair icon, and any
                // other count gets the single icon.
                String icon = plan.devices >= 3 ? "👨‍👩‍👧" : (plan.devices == 2 ? "👥" : "👤");
                // The enhanced for gives a fresh plan variable on each pass, so each card's lambda
                // reports its own plan.
                card(icon, 0xFF6A5CFF, 0xFF22C4FF, dev.isEmpty() ? plan.name : dev, plan.name,
                        Pay.price(plan.price, method), v -> onPlanChosen(plan));
            }
        }
        // With several methods the bottom button returns to the method step. Otherwise onBackStep
        // supplies the bottom control, just as stepMethod does.
        if (methodsOn().size() > 1) button(I18n.t("Cambiar forma de pago"), false, v -> stepMethod(heading));
        else onBackStep();
    }

    /**
     * 30 gives "1 mes" and 90 gives "3 meses". 45 fails the multiple-of-30 test and 0 fails the
     * ≥30 test, so they give "45 días" and "0 días". 1 gives the singular "día".
     */
    static String daysName(int days) {
        if (days % 30 == 0 && days >= 30)
            return days == 30 ? I18n.t("1 mes") : (days / 30) + " " + I18n.t("meses");
        return days + " " + I18n.t(days == 1 ? "día" : "días");
    }

    // ---------------------------------------------------------------------------------- por plan
    protected abstract void onBackStep();

    /**
     * Stores the choice before calling reserve(), so the subclass can read plan inside it.
     */
    protected void onPlanChosen(Pay.Plan plan) {
        this.plan = plan;
        reserve();
    }

    protected abstract void reserve();

    // ------------------------------------------------------------------------------ instrucciones
    protected void stepPay(String heading, String qrBase64) {
        // header() clears the plan screen. From here on, every line assumes that plan is set.
        header(heading, I18n.t("Paga con") + " " + Pay.label(method));

        ImageView logo = new ImageView(this);   // mismo logo que en la tarjeta de la forma de pago
        // Uses the same graphic as the method card: one key for each of the first two images, and
        // any other key gets the third.
        logo.setImageResource("paypal".equals(method) ? R.drawable.pay_paypal
                : ("culqi".equals(method) ? R.drawable.pay_cards : R.drawable.pay_yapeplin));
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44, d));
        lp.bottomMargin = dp(10, d);
        box.addView(logo, lp);

        text(plan.name, 16, 0xFFDDE3F0, false);
        text(Pay.money(plan.price, method), 48, 0xFFFFFFFF, true).setPadding(0, dp(2, d), 0, 0);

        if ("yape".equals(method)) {
            text(I18n.t("Yapea exactamente este monto escaneando mi QR."), 14, 0xFFFFD27A, false);
            // Decodes only when text is present. A null or empty string, or a decode that returns
            // null, takes the fallback branches below.
            Bitmap qr = (qrBase64 != null && !qrBase64.isEmpty()) ? Pay.decode(qrBase64) : null;
            if (qr != null) {
                ImageView qrImage = new ImageView(this);
                qrImage.setImageBitmap(qr);
                qrImage.setAdjustViewBounds(true);
                qrImage.setBackgroundColor(0xFFFFFFFF);
                qrImage.setPadding(dp(8, d), dp(8, d), dp(8, d), dp(8, d));
                LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(dp(260, d), WRAP_CONTENT);
                qp.gravity = Gravity.CENTER_HORIZONTAL; qp.topMargin = dp(14, d);
                box.addView(qrImage, qp);
                // The lambda captures the decoded bitmap, so saving does not decode it again.
                button("⬇️  " + I18n.t("Guardar QR en la galería"), false,
                        v -> PayActivity.saveQrToGallery(this, qr));
            } else if (!Remote.yapeNumber.isEmpty()) {
                // Without a QR image, the configured number is shown instead. If that is empty
                // too, neither is shown.
                text("📱 " + Remote.yapeNumber, 22, 0xFFFFFFFF, false).setGravity(Gravity.CENTER);
            }
            userBox(I18n.t("En el mensaje del Yape escribe tu usuario:"));
            button("💜  " + I18n.t("Abrir Yape"), true, v -> {
                // getLaunchIntentForPackage returns null when the app is not installed, which
                // leads to the toast below.
                Intent i = getPackageManager().getLaunchIntentForPackage("com.bcp.innovacxion.yapeapp");
                if (i != null) startActivity(i);
                else Toast.makeText(this, I18n.t("No encuentro Yape en este móvil. Escanea el QR desde otro móvil."),
                        Toast.LENGTH_LONG).show();
            });
        } else if ("paypal".equals(method)) {
            // The amount is built into the first step so the user pays exactly the figure shown
            // above.
            steps(new String[]{
                    I18n.t("Pulsa «Pagar con PayPal» y paga exactamente") + " " + Pay.money(plan.price, method) + " (USD).",
                    I18n.t("Elige «Bienes y servicios» si te lo pregunta."),
                    I18n.t("En la nota del pago escribe tu usuario.")});
            userBox(I18n.t("Tu usuario (para la nota de PayPal):"));
            button(I18n.t("Pagar con PayPal"), true, v -> openLink(paypalUrl()));
        } else { // culqi
            steps(new String[]{
                    I18n.t("Pulsa «Pagar con tarjeta» y escribe el monto") + " " + Pay.money(plan.price, method) + ".",
                    I18n.t("En Nombres y Apellidos pon el mismo nombre que escribiste aquí."),
                    I18n.t("En «N° Orden» escribe tu usuario.")});
            userBox(I18n.t("Tu usuario (para «N° Orden»):"));
            button(I18n.t("Pagar con tarjeta"), true, v -> openLink(Remote.culqiLink));
        }

        // Kept in the status field so that poll can replace the waiting text after 30 minutes.
        status = text("⏳ " + I18n.t("Esperando tu pago… no cierres esta pantalla."), 15, 0xFFDDE3F0, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(16, d), 0, 0);
        text(I18n.t("Si algo no cuadra, el administrador lo revisará y lo aprobará."), 12.5f,
                0xFF8B95A8, false).setGravity(Gravity.CENTER);
        contact();
        // The first check runs five seconds after the screen is built, and only if current is
        // non-null by then.
        startPolling();
    }

    // Enlace de PayPal con el monto cargado en USD: admite un enlace paypal.me/usuario con o sin
    // https y lo deja en paypal.me/usuario/xx.xxUSD; cualquier otro enlace se usa tal cual.
    protected String paypalUrl() {
        String link = Remote.paypalLink.trim();
        // Matches case-insensitively: an optional scheme and www, exactly one path segment, and an
        // optional trailing slash. A link with more path, a query or a fragment is returned as it
        // is.
        if (link.matches("(?i)^(https?://)?(www\\.)?paypal\\.me/[^/?#]+/?$")) {
            String amount = Pay.money(plan.price, "paypal").replace("US$ ", "");
            if (!link.startsWith("http")) link = "https://" + link;
            // The trailing slash is removed first, so the amount is joined with exactly one slash.
            return link.replaceAll("/$", "") + "/" + amount + "USD";
        }
        return link;
    }

    /**
     * A null or blank URL shows a toast instead of starting an intent with nothing to open.
     */
    protected void openLink(String url) {
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, I18n.t("El enlace de pago no está configurado."), Toast.LENGTH_LONG).show();
            return;
        }
        // Any exception, such as having no app that can view the URL, becomes a toast instead of a
        // crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()))); }
        catch (Exception e) { Toast.makeText(this, I18n.t("No se pudo abrir el enlace."), Toast.LENGTH_LONG).show(); }
    }

    /**
     * Numbers the lines from 1, giving for example "1.  first line", all inside one boxed panel.
     */
    protected void steps(String[] lines) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.item_bg);
        panel.setPadding(dp(16, d), dp(12, d), dp(16, d), dp(12, d));
        for (int i = 0; i < lines.length; i++) {
            TextView t = new TextView(this);
            t.setText((i + 1) + ".  " + lines[i]);
            t.setTextSize(14.5f); t.setTextColor(0xFFDDE3F0);
            t.setPadding(0, dp(4, d), 0, dp(4, d));
            panel.addView(t);
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(12, d);
        box.addView(panel, p);
    }

    protected void userBox(String label) {
        // Reads the name once, so the label shown and the text copied are always the same string.
        String user = userName();
        LinearLayout uc = new LinearLayout(this);
        uc.setOrientation(LinearLayout.VERTICAL);
        uc.setBackgroundResource(R.drawable.item_bg);
        uc.setPadding(dp(16, d), dp(12, d), dp(16, d), dp(12, d));
        TextView l1 = new TextView(this);
        l1.setText("📝 " + label); l1.setTextColor(0xFFFFD27A); l1.setTextSize(14);
        uc.addView(l1);
        TextView u = new TextView(this);
        u.setText(user); u.setTextColor(0xFFFFFFFF); u.setTextSize(26);
        u.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        uc.addView(u);
        TextView copy = new TextView(this);
        copy.setText("📋 " + I18n.t("Toca para copiar")); copy.setTextColor(0xFF8FA4FF); copy.setTextSize(13);
        uc.addView(copy);
        // Tapping anywhere in the box puts the name on the clipboard under the label "usuario" and
        // confirms with a short toast.
        uc.setOnClickListener(v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("usuario", user));
            Toast.makeText(this, I18n.t("Copiado"), Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(14, d);
        box.addView(uc, p);
    }

    protected abstract String userName();

    // ------------------------------------------------------------------------------- aprobación
    protected abstract boolean checkDone();
    protected abstract void done();

    /**
     * Each tick starts a new thread for checkDone() and then goes back to the UI thread either to
     * finish or to schedule the next tick.
     */
    protected final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!polling || current == null) return;
            // Running off the main thread means a slow checkDone() does not freeze the screen.
            new Thread(() -> {
                boolean done = checkDone();
                runOnUiThread(() -> {
                    // A result that comes back after onPause does nothing; onResume polls again.
                    if (!polling) return;
                    // polling is cleared before done() is called, so no later tick does any work.
                    if (done) { polling = false; done(); }
                    else {
                        // HOLD_MS is 30 minutes, compared with System.currentTimeMillis(), so
                        // created is read as epoch milliseconds. Once past that, each tick writes
                        // the same message again.
                        if (System.currentTimeMillis() - current.created > Pay.HOLD_MS && status != null)
                            status.setText("⌛ " + I18n.t("Si ya pagaste, el administrador lo aprobará "
                                    + "pronto. Puedes cerrar y volver más tarde."));
                        // Inside the lambdas, this still refers to the anonymous Runnable, so poll
                        // reposts itself every 5000 ms, replacing a tick that onResume posted.
                        h.removeCallbacks(this);
                        h.postDelayed(this, 5000);
                    }
                });
            }).start();
        }
    };

    /**
     * Removing pending callbacks first means repeated calls never leave two tick chains running.
     */
    protected void startPolling() { polling = true; h.removeCallbacks(poll); h.postDelayed(poll, 5000); }

    @Override protected void onResume() {
        super.onResume();
        // Resumes only when a payment exists, polling is not already running, and the waiting
        // screen has been built.
        if (current != null && !polling && status != null) startPolling();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops future ticks when the screen leaves the foreground. onResume can restart them
        // later.
        polling = false; h.removeCallbacks(poll);
    }
}
