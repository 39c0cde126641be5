/*
 * Home screen activity: after a login check it builds the promo carousel header once, fills `rows`
 * from Session, Store and Remote state in refresh(), then rebuilds the whole view tree in
 * render(). Row entries are three-element arrays whose third element is a type key; open()
 * dispatches on that key, and the hero button and account menu look rows up by type through row().
 * A worker thread in loadRemote fetches config and promos, then hands the promos back to the UI
 * thread, which repaints and starts the carousel. The carousel state (shownPromos, promoIdx, the
 * `rotate` Runnable on the main-looper handler) is started in onResume and loadRemote, restarted
 * after a fling and stopped in onPause. Admin dialogs edit the JSON string in Remote.lists and
 * then call saveLists, which repaints and syncs with the server off the UI thread.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Inicio de Oreicl: barra lateral y, a la derecha, saludo y hora, promos, la tarjeta principal
 * (seguir viendo o bienvenida), vistos recientemente y, para el administrador, añadir una lista M3U. */
public class MainActivity extends Activity {

    /**
     * Palette reused by render, focusBg and the cards; many other colours are written inline where
     * they are used once.
     */
    private static final int BG = 0xFF060A12;      // azul-negro profundo
    private static final int CARD = 0xFF0B1220;    // surface
    private static final int LINE = 0xFF152037;    // borde
    private static final int NAV = 0xFF080D18;    // navegación
    private static final int ACCENT = 0xFF38BDF8;  // acento celeste
    private static final int SUB = 0xFF93A1BD;     // texto secundario

    /**
     * Each entry is {title, URL or subtitle, type}; index 2 drives open() and row(), and index 1
     * is a URL for list types ("custom", "preset", "classic") and display text for the others.
     * Cleared and refilled on every refresh().
     */
    private final List<String[]> rows = new ArrayList<>(); // {nombre, url|descripción, tipo}
    /**
     * Set only once onCreate has passed the login check and built the promo header, so onResume
     * does no carousel, guard or render work before those exist.
     */
    private boolean built;
    /** Between onResume and onPause; a promo load that ends outside it leaves rotation to onResume. */
    private boolean resumed;
    /**
     * Replaced on every render(); scrollTop() always scrolls the newest one.
     */
    private ScrollView scroll;
    /**
     * Created once in buildPromoHeader and kept across renders, so showPromo can update them
     * without knowing about the current layout.
     */
    private FrameLayout promoBox; private ImageView promoImg; private LinearLayout promoDots;
    /**
     * Kept so showUpdate can tell whether its dialog is already on screen and not open a second
     * one.
     */
    private View promoHeader; private AlertDialog updDialog;
    /**
     * Holds only promos whose bitmap loaded; loadRemote swaps in a whole new list on the UI thread
     * rather than editing this one.
     */
    private List<Remote.Promo> shownPromos = new ArrayList<>();
    /**
     * Always brought into 0..size-1 by showPromo, so openPromo can index shownPromos with it
     * directly.
     */
    private int promoIdx = 0;
    /**
     * Bound to the main looper so `rotate` runs on the UI thread and may touch views.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Advances one promo with a fade and reposts itself, forming a 6 s chain that runs until
     * removeCallbacks; every place that posts it removes pending copies first so only one chain is
     * alive.
     */
    private final Runnable rotate = new Runnable() { @Override public void run() {
        showPromo(promoIdx + 1, true); handler.postDelayed(this, 6000); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The callback repaints once I18n is ready, unless the activity is already finishing.
        I18n.refresh(this, () -> { if (!isFinishing()) refresh(); });
        // Without a session email the user goes to login and this activity ends; `built` stays
        // false and nothing else is set up.
        if (Session.email == null) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        OreiclApp.showLastCrash(this);
        // Built once so the carousel views and gesture detector survive the full rebuilds in
        // render(), which detach and re-attach this header.
        promoHeader = buildPromoHeader(); // se construye UNA vez, fuera del render
        // `built` must be true before refresh(), and loadRemote runs after the first render so
        // promos arrive into a layout that already contains promoBox.
        built = true; refresh(); loadRemote();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (!built) return;
        // Removing first keeps repeated resumes from stacking two rotation chains; onPause also
        // removes it.
        handler.removeCallbacks(rotate);
        // With zero or one promo there is nothing to rotate to.
        if (shownPromos.size() > 1) handler.postDelayed(rotate, 6000);
        // Paired with Guard.stop in onPause.
        Guard.start(this);
        // Repaints with state other screens may have changed, such as the last played channel,
        // favourites count and recents.
        refresh();
        // Checked on every resume so the mandatory update dialog returns whenever this screen
        // comes back to the front.
        if (mustUpdate()) showUpdate();
    }

    /**
     * Returns a vertical wrapper holding promoBox, which stacks the image and a dot strip anchored
     * to its bottom; the box stays GONE until loadRemote has promos.
     */
    private View buildPromoHeader() {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout w = new LinearLayout(this);
        w.setOrientation(LinearLayout.VERTICAL);
        promoBox = new FrameLayout(this);
        promoImg = new ImageView(this);
        promoImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        promoImg.setAdjustViewBounds(true);
        // Clipping to the outline makes the rounded background's corners also round the bitmap.
        promoImg.setClipToOutline(true);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(14 * d); g.setColor(0xFF1C232B);
        promoImg.setBackground(g);
        // With adjustViewBounds the height follows the bitmap's aspect ratio.
        promoBox.addView(promoImg, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Puntos de navegación (carrusel) encima de la imagen
        promoDots = new LinearLayout(this);
        promoDots.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams dotsLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        dotsLp.bottomMargin = (int) (6 * d);
        promoBox.addView(promoDots, dotsLp);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        pp.bottomMargin = (int) (10 * d);
        w.addView(promoBox, pp);
        promoBox.setVisibility(View.GONE); // hasta que lleguen las promos
        promoImg.setFocusable(true);
        promoImg.setOnClickListener(v -> openPromo());
        // Gestos del carrusel: tap = abrir; fling izquierda/derecha = anterior/siguiente
        android.view.GestureDetector gd = new android.view.GestureDetector(this,
            new android.view.GestureDetector.SimpleOnGestureListener() {
                // Returning true on down is what lets the detector go on to report onSingleTapUp
                // and onFling for the same gesture.
                @Override public boolean onDown(android.view.MotionEvent e) { return true; }
                // The touch listener below hands every event to this detector, so taps open the
                // promo through here.
                @Override public boolean onSingleTapUp(android.view.MotionEvent e) { openPromo(); return true; }
                /** Deslizar en horizontal cambia de promo y reinicia la cuenta atrás de la rotación. */
                @Override public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2,
                                                 float vx, float vy) {
                    // Only a mostly horizontal fling counts; vx < 0 (finger moving left) goes to
                    // the next promo, vx > 0 to the previous. With 3 promos at index 0, a
                    // rightward fling calls showPromo(-1), which wraps to 2.
                    if (Math.abs(vx) > Math.abs(vy)) { restartRotation(); showPromo(promoIdx + (vx < 0 ? 1 : -1), true); return true; }
                    return false;
                }
            });
        // Returns the detector's result; because onDown returns true, touches on the image are
        // consumed here.
        promoImg.setOnTouchListener((v, ev) -> gd.onTouchEvent(ev));
        return w;
    }

    /** Reinicia la rotación automática (borra la actualización pendiente del ticker). Si el usuario
     *  interactúa con el carrusel, esperamos un poco antes de avanzar para no cortarle la lectura. */
    private void restartRotation() {
        handler.removeCallbacks(rotate);
        // Waits 8 s instead of the usual 6 s before the chain's next step, which then continues at
        // 6 s.
        handler.postDelayed(rotate, 8000);
    }

    /** Muestra la promo con índice dado (ciclico), con fade y los puntos de posición. */
    private void showPromo(int i, boolean animate) {
        // An empty list leaves the image, dots and promoIdx untouched.
        if (shownPromos.isEmpty()) return;
        // The double modulo also wraps negative indices: with 3 promos, -1 % 3 is -1, +3 gives 2,
        // % 3 stays 2; and 3 gives 0.
        promoIdx = ((i % shownPromos.size()) + shownPromos.size()) % shownPromos.size();
        Remote.Promo p = shownPromos.get(promoIdx);
        if (animate) {
            // Fades in from 30% opacity over 350 ms; the first promo shown by loadRemote passes
            // false and appears at once.
            promoImg.setAlpha(0.3f);
            promoImg.animate().alpha(1f).setDuration(350).start();
        }
        promoImg.setImageBitmap(p.bmp);
        promoImg.setContentDescription(p.title);
        // Indicador de posición (puntos)
        promoDots.removeAllViews();
        if (shownPromos.size() > 1) {
            float d = getResources().getDisplayMetrics().density;
            for (int i2 = 0; i2 < shownPromos.size(); i2++) {
                View dot = new View(this);
                android.graphics.drawable.GradientDrawable dg = new android.graphics.drawable.GradientDrawable();
                dg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                dg.setColor(i2 == promoIdx ? 0xFFFFFFFF : 0x66FFFFFF);
                dot.setBackground(dg);
                // 7dp circles with 3dp on each side.
                int s = (int) (7 * d);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
                lp.setMargins((int) (3 * d), 0, (int) (3 * d), 0);
                promoDots.addView(dot, lp);
            }
        }
    }

    private void openPromo() {
        // Does nothing without promos or when the current promo has no URL.
        if (shownPromos.isEmpty()) return;
        Remote.Promo p = shownPromos.get(promoIdx);
        if (p.url == null || p.url.isEmpty()) return;
        String url = p.url.startsWith("http") ? p.url : "https://" + p.url;
        // The click is reported only for non-admin users who hold a token.
        if (!Session.isAdmin() && Session.idToken != null) Remote.click(Session.idToken, p.id);
        // The promo opens inside WebActivity, not an external browser.
        startActivity(new Intent(this, WebActivity.class).putExtra("url", url));
    }

    private void loadRemote() {
        // Nothing is requested when there is no token; promos then stay hidden and maybeNotice is
        // not reached.
        if (Session.idToken == null) return; // sesión incompleta: no llamar al servidor con token vacío
        // The token is read once here so the worker thread uses one value even if Session changes
        // meanwhile.
        final String tok = Session.idToken;
        new Thread(() -> {
            Remote.loadConfig(tok);
            List<Remote.Promo> pulidas = new ArrayList<>();
            // Promos with no decoded bitmap are dropped, so every entry showPromo displays has an
            // image.
            for (Remote.Promo p : Remote.loadPromos(tok, true)) if (p.bmp != null) pulidas.add(p);
            runOnUiThread(() -> {
                // The result can arrive after the user left; in that case no views are touched.
                if (isFinishing()) return; // la actividad ya no existe
                shownPromos = pulidas;
                // Config may change which rows exist (lists, payment, reseller edition), so rows
                // and the layout are rebuilt before the carousel is set up.
                refresh(); // repinta filas con las listas ya cargadas
                promoBox.setVisibility(pulidas.isEmpty() ? View.GONE : View.VISIBLE);
                if (!pulidas.isEmpty()) {
                    // Math.random() * size cast to int yields 0..size-1; with 4 promos and 0.9,
                    // the start index is 3.
                    showPromo((int) (Math.random() * pulidas.size()), false); // inicio aleatorio
                    handler.removeCallbacks(rotate);
                    // The chain starts only when there is something to rotate to.
                    if (pulidas.size() > 1 && resumed) handler.postDelayed(rotate, 6000); // 6 s por imagen
                }
                // Runs after the remote values are loaded, since both the update check and the
                // notice read them.
                maybeNotice();
            });
        }).start();
    }

    /** Plataformas de cine GRATUITO y 100% legal (lista curada). Se abren en el navegador. */
    private void freeCine() {
        // Each entry is {label, URL, description}; label and description pass through I18n.t, the
        // URL does not.
        final String[][] top = {
            {I18n.t("🇮🇹 RaiPlay"),       "https://www.raiplay.it/film",      I18n.t("Cine italiano e internacional gratis (Rai)")},
            {I18n.t("🟡 Pluto TV"),       "https://pluto.tv/",                I18n.t("Miles de películas y canales gratis, en español e italiano")},
            {I18n.t("🔴 Rakuten TV"),     "https://www.rakuten.tv/",          I18n.t("Sección «Gratis» con películas a la carta")},
            {I18n.t("🟠 Plex"),           "https://watch.plex.tv/",           I18n.t("Películas y series gratis con anuncios")},
            {I18n.t("🔵 Mediaset Infinity"), "https://mediasetinfinity.mediaset.it/", I18n.t("Parte gratuita con cine italiano")},
        };
        String[] labels = new String[top.length];
        // Each item shows the label on the first line and the description on the second.
        for (int i = 0; i < labels.length; i++) labels[i] = top[i][0] + "\n" + top[i][2];
        new AlertDialog.Builder(this).setTitle(I18n.t("🍿 Cine gratis y legal"))
            .setItems(labels, (dd, w) -> {
                // `w` is the tapped item's index, matching `top`; if no app can open the URL, a
                // long toast shows it instead.
                try { startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(top[w][1]))); }
                catch (Exception e) { Toast.makeText(this, top[w][1], Toast.LENGTH_LONG).show(); }
            })
            .setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    /** Guarda las listas en el servidor y avisa con okMsg (o con el error). */
    private void saveLists(String okMsg) {
        // The local change is painted first, before the network round trip finishes.
        refresh(); // repinta ya con el cambio local
        new Thread(() -> {
            try {
                // Load runs before save, both on this worker thread; any exception from either
                // call is shown through Api.friendly.
                Remote.loadConfigKeepLists(Session.idToken); // no pises las listas con una copia vieja
                Remote.saveConfig(Session.idToken);
                // Toasts are posted back to the UI thread because this code runs on the worker.
                runOnUiThread(() -> Toast.makeText(this, okMsg, Toast.LENGTH_LONG).show());
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, Api.friendly(e), Toast.LENGTH_LONG).show()); }
        }).start();
    }

    /** ¿Hay versión nueva que OBLIGA a instalar para poder seguir usando Oreicl? */
    private boolean mustUpdate() {
        // True when the server's latest version code is above the installed one and a download URL
        // is set; latest 42 against installed 40 gives true, unless latestUrl is empty.
        return Remote.latestCode > Remote.appVersion(this)
            && !Remote.latestUrl.isEmpty();
    }

    /** Aviso de actualización NO ignorable. «Actualizar» abre la descarga en el navegador y el
     *  aviso sigue abierto. */
    private void showUpdate() {
        // onResume and maybeNotice can both call this; an already visible dialog is left alone.
        if (updDialog != null && updDialog.isShowing()) return;
        updDialog = new AlertDialog.Builder(this)
            .setTitle(I18n.t("🔄 Nueva versión ") + (Remote.latestName.isEmpty() ? "" : Remote.latestName))
            .setMessage(Remote.brand(this, Remote.latestNotes.isEmpty()
                ? I18n.t("Hay una versión nueva de Oreicl con mejoras.") : Remote.latestNotes)
                + I18n.t("\n\nActualiza para seguir usando Oreicl. Se descargará y Android te pedirá confirmar «Instalar»."))
            .setPositiveButton(I18n.t("Actualizar"), null) // el click real se cablea abajo, para no cerrar el aviso
            .setCancelable(false)
            .create();
        // Together with setCancelable(false), neither back nor a tap outside closes the dialog.
        updDialog.setCanceledOnTouchOutside(false);
        // getButton can return the button only once the dialog exists on screen, hence the show
        // listener.
        updDialog.setOnShowListener(di -> updDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> {
            // Abre la descarga en el navegador.
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse(Remote.updateUrl(this)))); } catch (Exception e) { /* sin navegador */ }
        }));
        updDialog.show();
    }

    /** Muestra el aviso del administrador una sola vez (hasta que cambia el anuncio). */
    private void maybeNotice() {
        // The "noticeSeen" key in this preferences file stores the id of the last acknowledged
        // notice.
        android.content.SharedPreferences sp = getSharedPreferences("iptv", MODE_PRIVATE);
        // La actualización manda: si hay versión nueva obligatoria, no se puede usar la app sin ella.
        if (mustUpdate()) { showUpdate(); return; }
        // Anuncio del administrador (una sola vez hasta el siguiente).
        if (Remote.noticeText.isEmpty() || sp.getLong("noticeSeen", 0) == Remote.noticeId) return;
        // The dialog cannot be cancelled, so the id is saved only through the acknowledge button.
        new AlertDialog.Builder(this).setTitle(I18n.t("📢 Aviso"))
            .setMessage(Remote.noticeText)
            .setPositiveButton(I18n.t("Entendido"), (d, w) -> sp.edit().putLong("noticeSeen", Remote.noticeId).apply())
            .setCancelable(false).show();
    }

    /**
     * Mirrors onResume: stops the guard and any pending rotation while the screen is not in front.
     */
    @Override protected void onPause() { super.onPause(); resumed = false; Guard.stop(this); handler.removeCallbacks(rotate); }

    /** Reconstruye las filas con el estado actual y repinta. */
    private void refresh() {
        // Rows are rebuilt from scratch on each call; row() returns the first match, so when two
        // rows share a type, the one added first is the one that is found.
        rows.clear();
        if (Session.isAdmin()) rows.add(new String[]{I18n.t("🛠️ Panel de administración"), I18n.t("Cuentas, renovaciones y dispositivos"), "admin"});
        if (Session.isReseller()) rows.add(new String[]{I18n.t("🤝 Panel de ventas"), "", "reseller"});
        Channel last = Store.lastPlayed(this);
        // The "last" row exists only when a channel has been played; the hero button relies on
        // this.
        if (last != null) rows.add(new String[]{last.name, "", "last"});
        rows.add(new String[]{I18n.t("🏆 Categorías"), I18n.t("Deportes, películas, dibujos animados, noticias…"), "cats"});
        rows.add(new String[]{I18n.t("🌎 Países"), I18n.t("Sudamérica, Centroamérica, Caribe, Norteamérica, Europa, Asia, África, Oceanía"), "countries"});
        rows.add(new String[]{I18n.t("🎞️ Cine clásico"), "asset:cine_clasico.m3u", "classic"});
        // The title carries the current count, e.g. "⭐ Favoritos (3)".
        rows.add(new String[]{I18n.t("⭐ Favoritos (") + Store.favorites(this).size() + ")", "", "fav"});

        // Listas M3U del administrador y las predefinidas.
        try {
            // Remote.lists is a JSON array of {"n": name, "u": url}; if it cannot be parsed, no
            // custom rows are added but the rest of the rows still are.
            JSONArray arr = new JSONArray(Remote.lists);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                rows.add(new String[]{"📁 " + o.optString("n"), o.optString("u"), "custom"});
            }
        } catch (Exception e) { /* listas ilegibles: se ignoran */ }
        // Preset names are translated; their URLs go into index 1 unchanged.
        for (String[] p : Store.PRESETS) rows.add(new String[]{I18n.t(p[0]), p[1], "preset"});
        if (Remote.canPay(this)) {
            // The expiry prefix appears only when an account is loaded.
            String acc = Session.account != null ? I18n.t("Vence el") + " " + Session.date(Session.account.expires) + " · " : "";
            rows.add(new String[]{"💳 " + I18n.t("Renovar / comprar"), acc + I18n.t("Yape, PayPal o tarjeta · se activa al instante"), "pay"});
        }
        if (Session.isReseller()) rows.add(new String[]{"🚪 " + I18n.t("Cerrar sesión"), Session.reseller.user, "account"});
        if (!Session.isAdmin() && Session.account != null) {
            // Shows the user and device use, e.g. "2/3 en uso" with effMax as the limit.
            rows.add(new String[]{"🚪 " + I18n.t("Cerrar sesión"), Session.account.user + " · " + I18n.t("libera este dispositivo")
                + " (" + Session.account.devices.size() + "/" + Session.account.effMax() + " " + I18n.t("en uso") + ")", "account"});
        }
        // «Contáctame» solo donde no hay vendedor detrás.
        if (!Session.isReseller() && !Remote.resellerEdition(this)
                && (Session.account == null || Session.account.owner.isEmpty()))
            rows.add(new String[]{"💬 " + I18n.t("Contáctame"), "", "contact"});
        // The subtitle is the current language's name, written in the current locale.
        rows.add(new String[]{"🌐 " + I18n.t("Idioma") + " · Language", new java.util.Locale(I18n.lang()).getDisplayLanguage(I18n.locale()), "lang"});
        render();
    }

    /**
     * Dispatches on the type key; "custom", "preset", "classic", "fav" and any other unmatched
     * type fall through to ChannelsActivity at the end.
     */
    private void open(String[] r) {
        if (r[2].equals("pay")) { startActivity(new Intent(this, PayActivity.class)); return; }
        if (r[2].equals("contact")) { Contact.open(this); return; }
        if (r[2].equals("last")) {
            // Re-read here rather than taken from the row, because the row stores only the name.
            Channel c = Store.lastPlayed(this);
            if (c == null) return;
            // A fresh single-item list, so PlayerActivity's index 0 is the last channel.
            Store.playing = new ArrayList<>();
            Store.playing.add(c);
            startActivity(new Intent(this, PlayerActivity.class).putExtra("index", 0));
            return;
        }
        if (r[2].equals("lang")) {
            I18n.pick(this);
            return;
        }
        if (r[2].equals("admin")) { startActivity(new Intent(this, AdminActivity.class)); return; }
        if (r[2].equals("reseller")) { startActivity(new Intent(this, ResellerActivity.class)); return; }
        if (r[2].equals("freecine")) { freeCine(); return; }
        if (r[2].equals("account")) {
            new AlertDialog.Builder(this).setTitle(I18n.t("¿Cerrar sesión?"))
                .setMessage(I18n.t("Se liberará este dispositivo de tu cuenta."))
                .setPositiveButton(I18n.t("Cerrar sesión"), (d, w) -> {
                    // Logout first, then login, then finish so back does not return to this
                    // screen.
                    Session.logout(this);
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                })
                .setNegativeButton(I18n.t("Cancelar"), null).show();
            return;
        }
        if (r[2].equals("cats") || r[2].equals("countries")) {
            // The type itself ("cats" or "countries") is passed as the mode.
            startActivity(new Intent(this, CatalogActivity.class).putExtra("mode", r[2]));
            return;
        }
        Intent i = new Intent(this, ChannelsActivity.class);
        i.putExtra("title", r[0]);
        // Favourites get a flag instead of a URL; for "classic" the "asset:" string is passed as
        // the URL.
        if (r[2].equals("fav")) i.putExtra("favorites", true);
        else i.putExtra("url", r[1]);
        // A URL ending in "/index.m3u" also sets "everything"; the favourites row has an empty URL
        // and never matches.
        if (r[1].endsWith("/index.m3u")) i.putExtra("everything", true);
        startActivity(i);
    }

    // --------- construcción de la vista ---------

    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }

    /** Fondo que brilla con el acento al enfocarlo, pulsarlo o seleccionarlo (navegación con
     *  mando a distancia); en reposo, relleno normal y borde opcional. */
    private android.graphics.drawable.Drawable focusBg(int normal, int strokeNormal, float radius) {
        // One highlighted drawable is shared by the focused, pressed and selected states.
        android.graphics.drawable.GradientDrawable f = new android.graphics.drawable.GradientDrawable();
        f.setColor(0xFF12203A); f.setCornerRadius(dp(radius));
        f.setStroke(dp(2), ACCENT);
        android.graphics.drawable.GradientDrawable n = new android.graphics.drawable.GradientDrawable();
        n.setColor(normal); n.setCornerRadius(dp(radius));
        // A strokeNormal of 0 means no resting border.
        if (strokeNormal != 0) n.setStroke(dp(1), strokeNormal);
        android.graphics.drawable.StateListDrawable s = new android.graphics.drawable.StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, f);
        s.addState(new int[]{android.R.attr.state_pressed}, f);
        s.addState(new int[]{android.R.attr.state_selected}, f);
        // StateListDrawable picks the first state set that matches, so the empty fallback must be
        // added last or it would hide the highlight.
        s.addState(new int[]{}, n);
        return s;
    }

    /**
     * Labels are single-line with an end ellipsis; callers that need wrapping undo this on the
     * returned view.
     */
    private TextView label(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return t;
    }

    /**
     * Linear search by type that returns null when refresh() did not add that type; callers skip
     * or guard on null.
     */
    private String[] row(String tipo) {
        for (String[] r : rows) if (r[2].equals(tipo)) return r;
        return null;
    }

    /**
     * Builds a brand-new view tree and installs it with setContentView; only promoHeader is
     * carried over from the previous render.
     */
    private void render() {
        // 600dp of screen width or more counts as tablet and switches paddings, sizes and the hero
        // orientation.
        boolean tablet = getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(BG);

        // Barra lateral (más ancha si muestra etiquetas)
        root.addView(SideNav.build(this, "home"),
            new LinearLayout.LayoutParams(dp(SideNav.labels(this) ? 220 : 72), MATCH_PARENT));
        View div = new View(this); div.setBackgroundColor(0xFF141D30);
        root.addView(div, new LinearLayout.LayoutParams(dp(1), MATCH_PARENT));

        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(tablet ? 32 : 14), dp(tablet ? 26 : 18), dp(tablet ? 32 : 14), dp(24));
        scroll.addView(col);
        // Zero width with weight 1 gives the scroll area all width left after the sidebar and
        // divider.
        root.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        // Saludo + hora
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The greeting is fixed at render time: hours 0–11 give morning, 12–18 afternoon, 19–23
        // night; at 18:59 h is 18, so afternoon.
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        TextView hello = label(I18n.t(h < 12 ? "Buenos días" : h < 19 ? "Buenas tardes" : "Buenas noches"), tablet ? 26 : 22, 0xFFFFFFFF, true);
        top.addView(hello, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextClock clock = new TextClock(this);
        // Both formats are HH:mm, so the clock is 24-hour whatever the system setting.
        clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("HH:mm");
        clock.setTextSize(tablet ? 24 : 20); clock.setTextColor(0xFFFFFFFF);
        clock.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        top.addView(clock);
        col.addView(top);
        // On phones the expiry and device count go under the greeting.
        if (!tablet && Session.account != null) {
            col.addView(label(I18n.t("Vence el") + " " + Session.date(Session.account.expires) + " · "
                    + Session.account.devices.size() + "/" + Session.account.effMax() + " " + I18n.t("dispositivos"), 12.5f, 0xFF7B89A6, false));
        }

        // A view can have only one parent, so the header is detached from the previous render's
        // row before being added to the new one.
        if (promoHeader.getParent() != null) ((android.view.ViewGroup) promoHeader.getParent()).removeView(promoHeader);
        // Fila de promos + tarjeta: en el TV la radio, en el resto LienzoStudio.
        LinearLayout fila = new LinearLayout(this);
        // Weight sum 2 with weight 1 for the promos and weight 1 for the card splits the row in
        // halves.
        fila.setWeightSum(2f);
        fila.addView(promoHeader, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The device counts as a TV when Session.deviceIcon returns the TV emoji; TVs get the
        // radio card, other devices the editor card.
        boolean esTV = "📺".equals(Session.deviceIcon(this));
        fila.addView(esTV ? radioCard() : lienzoCard(), lienzoLp());
        LinearLayout.LayoutParams frp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        frp.topMargin = dp(16);
        col.addView(fila, frp);

        // Hero: ahora viendo (si hay) o bienvenida
        Channel last = Store.lastPlayed(this);
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(tablet ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        hero.setPadding(dp(tablet ? 22 : 14), dp(tablet ? 20 : 14), dp(tablet ? 22 : 14), dp(tablet ? 20 : 16));
        android.graphics.drawable.GradientDrawable hg = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TR_BL, new int[]{0xFF0C4A6E, CARD, CARD});
        hg.setCornerRadius(dp(22)); hg.setStroke(dp(1), 0xFF1E2A40);
        hero.setBackground(hg);
        hero.setGravity(tablet ? Gravity.CENTER_VERTICAL : Gravity.NO_GRAVITY);

        // Miniatura del canal actual (imagen; cae al avatar de color con las iniciales)
        FrameLayout thumb = new FrameLayout(this);
        android.graphics.drawable.GradientDrawable tbg = new android.graphics.drawable.GradientDrawable();
        tbg.setColor(0xFF0F1A2E); tbg.setCornerRadius(dp(16)); tbg.setStroke(dp(1), 0xFF253553);
        thumb.setBackground(tbg);
        TextView heroAvatar = new TextView(this);
        heroAvatar.setGravity(Gravity.CENTER);
        ImageView heroLogo = new ImageView(this);
        heroLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        heroLogo.setPadding(dp(18), dp(18), dp(18), dp(18));
        // These params keep the avatar at 64dp centred; the welcome branch reuses them for the
        // logo too.
        FrameLayout.LayoutParams thumbLp = new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER);
        thumb.addView(heroAvatar, thumbLp);
        thumb.addView(heroLogo, new FrameLayout.LayoutParams(dp(tablet ? 170 : 210), dp(tablet ? 96 : 110), Gravity.CENTER));
        if (last != null) {
            // The initials avatar sits under the logo, so it shows while the image loads or if
            // loading fails.
            Logos.avatar(heroAvatar, last.name); // inicial mientras carga (o si el logo falla)
            Logos.load(heroLogo, heroAvatar, last.logo); // imagen real encima, si el canal la tiene
        } else {
            Logos.tile(heroAvatar, heroLogo, R.drawable.ic_play, 0); // bienvenida: icono de play
            // In the welcome state the play icon shrinks to the same centred 64dp box.
            heroLogo.setLayoutParams(thumbLp); // el play a 64dp, centrado
        }
        View live = label(I18n.t("EN VIVO"), 10.5f, 0xFFFFFFFF, true);
        android.graphics.drawable.GradientDrawable lb = new android.graphics.drawable.GradientDrawable();
        lb.setColor(0xFFDC2626); lb.setCornerRadius(dp(6)); live.setBackground(lb);
        live.setPadding(dp(7), dp(3), dp(7), dp(3));
        FrameLayout.LayoutParams lwp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
        lwp.setMargins(dp(10), dp(10), 0, 0);
        // The live badge appears only when there is a channel to resume.
        if (last != null) thumb.addView(live, lwp);
        // Tablets use a fixed 250×140dp thumbnail beside the texts; phones use a full-width,
        // 150dp-tall one above them.
        if (tablet) hero.addView(thumb, new LinearLayout.LayoutParams(dp(250), dp(140)));
        else hero.addView(thumb, new LinearLayout.LayoutParams(MATCH_PARENT, dp(150)));

        // Textos + botón
        LinearLayout htxt = new LinearLayout(this);
        htxt.setOrientation(LinearLayout.VERTICAL);
        htxt.setPadding(tablet ? dp(24) : 0, tablet ? 0 : dp(14), 0, 0);
        TextView kicker = label(I18n.t(last != null ? "SEGUIR VIENDO" : "BIENVENIDO"), 12f, ACCENT, true);
        htxt.addView(kicker);
        TextView hname = label(last != null ? last.name : I18n.t("Elige qué ver"), tablet ? 26 : 21, 0xFFFFFFFF, true);
        hname.setPadding(0, dp(4), 0, dp(2));
        htxt.addView(hname);
        // The group shows under the name, with "En vivo" as fallback when the group is empty.
        htxt.addView(label(last != null ? (last.group.isEmpty() ? I18n.t("En vivo") : last.group) : I18n.t("Elige una categoría o un país."), 14f, SUB, false));
        TextView play = label(I18n.t(last != null ? "Ver ahora" : "Ver categorías"), 15f, 0xFF04121F, true);
        play.setGravity(Gravity.CENTER);
        play.setPadding(dp(22), 0, dp(22), 0);
        // Que brille al enfocarlo (mando a distancia): relleno más vivo + borde blanco
        android.graphics.drawable.GradientDrawable pf = new android.graphics.drawable.GradientDrawable();
        pf.setColor(0xFF7DD3FC); pf.setCornerRadius(dp(14)); pf.setStroke(dp(3), 0xFFFFFFFF);
        android.graphics.drawable.GradientDrawable pn = new android.graphics.drawable.GradientDrawable();
        pn.setColor(ACCENT); pn.setCornerRadius(dp(14));
        // Unlike focusBg, there is no selected state here; focused and pressed share the bright
        // fill with a white border.
        android.graphics.drawable.StateListDrawable psel = new android.graphics.drawable.StateListDrawable();
        psel.addState(new int[]{android.R.attr.state_focused}, pf);
        psel.addState(new int[]{android.R.attr.state_pressed}, pf);
        psel.addState(new int[]{}, pn);
        play.setBackground(psel);
        play.setFocusable(true); play.setClickable(true);
        // Resumes via the "last" row or opens the category catalogue; both rows were added by the
        // refresh() that led here.
        play.setOnClickListener(v -> { if (last != null) open(row("last")); else open(row("cats")); });
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(tablet ? -2 : -1, dp(46));
        pb.topMargin = dp(12);
        htxt.addView(play, pb);
        hero.addView(htxt, tablet ? new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1) : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hlp.topMargin = dp(16);
        col.addView(hero, hlp);

        // Vistos recientemente
        List<Channel> ch = Store.recents(this);
        if (!ch.isEmpty()) {
            TextView rh = label(I18n.t("Vistos recientemente"), 16, 0xFFFFFFFF, true);
            rh.setPadding(0, dp(22), 0, dp(10));
            col.addView(rh);
            // At most 8 recents are drawn.
            int max = Math.min(ch.size(), 8);
            for (int i = 0; i < max; i++) {
                Channel c = ch.get(i);
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(10), dp(14), dp(10));
                row.setBackground(focusBg(CARD, LINE, 14));
                row.setFocusable(true); row.setClickable(true);
                final int pos = i;
                row.setOnClickListener(v -> {
                    // The full recents list, not just the 8 drawn, becomes the play queue,
                    // starting at the tapped position.
                    Store.playing = new ArrayList<>(ch);
                    startActivity(new Intent(MainActivity.this, PlayerActivity.class).putExtra("index", pos));
                });
                // Miniatura: avatar de color con las iniciales y, encima, el logo si el canal lo tiene.
                FrameLayout mini = new FrameLayout(this);
                TextView av = new TextView(this);
                av.setGravity(Gravity.CENTER);
                ImageView logo = new ImageView(this);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mini.addView(av, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                mini.addView(logo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                Logos.avatar(av, c.name); av.setTextSize(13);
                Logos.load(logo, av, c.logo);
                row.addView(mini, new LinearLayout.LayoutParams(dp(42), dp(42)));
                LinearLayout rt = new LinearLayout(this);
                rt.setOrientation(LinearLayout.VERTICAL);
                rt.setPadding(dp(14), 0, dp(8), 0);
                rt.addView(label(c.name, 15, 0xFFFFFFFF, true));
                if (!c.group.isEmpty()) rt.addView(label(c.group, 12.5f, SUB, false));
                row.addView(rt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                ImageView playIcon = new ImageView(this);
                playIcon.setImageResource(R.drawable.ic_play); playIcon.setColorFilter(ACCENT);
                row.addView(playIcon, new LinearLayout.LayoutParams(dp(22), dp(22)));
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rowLp.bottomMargin = dp(8);
                col.addView(row, rowLp);
            }
        }

        // Solo el administrador añade listas M3U para todos los usuarios.
        if (Session.isAdmin()) {
            TextView add = label("+   " + I18n.t("Añadir lista M3U para todos"), 15, 0xFFFFFFFF, true);
            add.setGravity(Gravity.CENTER);
            add.setBackgroundResource(R.drawable.btn_primary);
            add.setFocusable(true); add.setClickable(true);
            add.setOnClickListener(v -> addDialog());
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
            alp.topMargin = dp(16);
            col.addView(add, alp);
        }

        // Replaces the previous tree; views from the last render are dropped.
        setContentView(root);
        // Focus is requested after the tree is attached, so the remote starts on the hero button.
        play.requestFocus(); // el foco arranca en el botón principal
    }

    /** Parámetros de la tarjeta que acompaña a las promos (mitad de la fila, con margen). */
    private LinearLayout.LayoutParams lienzoLp() {
        // Zero width, full height, weight 1 takes the other half of the weighted row, and a 14dp
        // left margin separates it from the promos.
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        lp.leftMargin = dp(14);
        return lp;
    }

    /** Tarjeta de la radio en vivo; abre la sección «radio». */
    private View radioCard() {
        LinearLayout box = new LinearLayout(this);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(18), dp(14), dp(18), dp(14));
        // Degradado cálido; al enfocarlo, más vivo y con borde de acento.
        android.graphics.drawable.GradientDrawable foc = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
            new int[]{0xFFC2410C, 0xFF9D174D, 0xFF0B1220});
        foc.setCornerRadius(dp(14)); foc.setStroke(dp(3), 0xFF38BDF8);
        android.graphics.drawable.GradientDrawable nor = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF9A3412, 0xFF831843, 0xFF0B1220});
        nor.setCornerRadius(dp(14)); nor.setStroke(dp(1), 0xFF5B2333);
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, foc);
        bg.addState(new int[]{android.R.attr.state_pressed}, foc);
        bg.addState(new int[]{}, nor);
        box.setBackground(bg);
        box.setFocusable(true); box.setClickable(true);
        // Goes through openSection, so the destination comes from SideNav.intentFor("radio").
        box.setOnClickListener(v -> openSection("radio"));
        // Icono de radio blanco sobre degradado naranja-rosa
        ImageView ic = new ImageView(this);
        ic.setImageResource(R.drawable.ic_radio); ic.setColorFilter(0xFFFFFFFF);
        ic.setPadding(dp(14), dp(14), dp(14), dp(14));
        android.graphics.drawable.GradientDrawable icbg = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{0xFFF97316, 0xFFDB2777});
        icbg.setCornerRadius(dp(18)); ic.setBackground(icbg);
        box.addView(ic, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(dp(14), 0, 0, 0);
        TextView kicker = label(I18n.t("INCLUIDO EN TU CUENTA"), 10.5f, 0xFFFDE047, true);
        kicker.setLetterSpacing(0.06f);
        txt.addView(kicker);
        txt.addView(label(I18n.t("Radio en vivo"), 20, 0xFFFFFFFF, true));
        TextView sub = label(I18n.t("Las emisoras del Perú y del mundo"), 12.5f, 0xFFFED7AA, false);
        // Two lines are allowed here, unlike the other single-line labels.
        sub.setSingleLine(false); sub.setMaxLines(2); // se ve entero también en pantallas estrechas
        txt.addView(sub);
        // Botón «Escuchar ›»
        TextView go = label(I18n.t("Escuchar  ›"), 13.5f, 0xFF431407, true);
        go.setGravity(Gravity.CENTER);
        go.setPadding(dp(14), dp(6), dp(14), dp(6));
        android.graphics.drawable.GradientDrawable gbg = new android.graphics.drawable.GradientDrawable();
        gbg.setColor(0xFFFDE047); gbg.setCornerRadius(dp(12)); go.setBackground(gbg);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        glp.topMargin = dp(8);
        txt.addView(go, glp);
        box.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return box;
    }

    /** Tarjeta del editor LienzoStudio (misma estructura que la de la radio); abre LienzoActivity. */
    private View lienzoCard() {
        LinearLayout box = new LinearLayout(this);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(16), dp(14), dp(16), dp(14));
        // Degradado morado; al enfocarlo, más vivo y con borde de acento.
        android.graphics.drawable.GradientDrawable foc = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF4C1D95, 0xFF1E1B4B, 0xFF0B1220});
        foc.setCornerRadius(dp(14)); foc.setStroke(dp(3), 0xFF38BDF8);
        android.graphics.drawable.GradientDrawable nor = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF3B0764, 0xFF1E1B4B, 0xFF0B1220});
        nor.setCornerRadius(dp(14)); nor.setStroke(dp(1), 0xFF2E2A5C);
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, foc);
        bg.addState(new int[]{android.R.attr.state_pressed}, foc);
        bg.addState(new int[]{}, nor);
        box.setBackground(bg);
        box.setFocusable(true); box.setClickable(true);
        // Opens LienzoActivity directly rather than through SideNav.
        box.setOnClickListener(v -> startActivity(new Intent(this, LienzoActivity.class)));
        // Logo de Lienzo
        ImageView ic = new ImageView(this);
        ic.setImageResource(R.drawable.lienzo_logo);
        ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        box.addView(ic, new LinearLayout.LayoutParams(dp(64), dp(64)));
        // Textos: kicker + nombre + lema + CTA (mismas métricas que la tarjeta de la radio)
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(dp(14), 0, 0, 0);
        TextView kicker = label(I18n.t("INCLUIDO EN TU CUENTA"), 10.5f, 0xFFFDE047, true);
        kicker.setLetterSpacing(0.06f);
        txt.addView(kicker);
        txt.addView(label("LienzoStudio", 20, 0xFFFFFFFF, true));
        TextView sub = label(I18n.t("Edita fotos y videos, fotos carnet y más"), 12.5f, 0xFFC4B5FD, false);
        sub.setSingleLine(false); sub.setMaxLines(2);
        txt.addView(sub);
        // Botón «Abrir editor ›»
        TextView go = label(I18n.t("Abrir editor  ›"), 13.5f, 0xFF1E1B4B, true);
        go.setGravity(Gravity.CENTER);
        go.setPadding(dp(14), dp(6), dp(14), dp(6));
        android.graphics.drawable.GradientDrawable gbg = new android.graphics.drawable.GradientDrawable();
        gbg.setColor(0xFFFDE047); gbg.setCornerRadius(dp(12)); go.setBackground(gbg);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        glp.topMargin = dp(8);
        txt.addView(go, glp);
        box.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return box;
    }

    // --------- barra lateral ---------

    /** Abre una sección de la barra lateral: «home» sube al inicio, «account» abre el menú de cuenta. */
    void openSection(String id) {
        // "home" and "account" are handled on this screen; any other id goes to SideNav.intentFor,
        // and a null intent is ignored.
        if (id.equals("home")) { scrollTop(); return; }
        if (id.equals("account")) { accountMenu(); return; }
        Intent it = SideNav.intentFor(this, id);
        if (it == null) return;
        // The no-animation flag and overridePendingTransition(0, 0) make switching sections
        // instant in both directions.
        startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        overridePendingTransition(0, 0);
    }

    /** Un intent con el extra «go» abre esa sección. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When this running instance receives a new intent, a "go" extra is treated like a sidebar
        // tap.
        String go = intent.getStringExtra("go");
        if (go != null) openSection(go);
    }

    /** Borra la lista con esa URL (pide confirmación). */
    void deleteListUrl(String url, String nombre) { deleteList(new String[]{nombre, url, "custom"}); }

    private void scrollTop() {
        // Before the first render there is no scroll view, so nothing happens.
        if (scroll != null) scroll.smoothScrollTo(0, 0);
    }

    /**
     * Builds one sidebar button and appends it to `bar`; `texto` adds a label beside the icon, and
     * `sel` marks it selected so focusBg highlights it and the icon turns white.
     */
    private View navItem(LinearLayout bar, boolean texto, int icono, String tip,
                         boolean sel, View.OnClickListener go,
                         View.OnLongClickListener lp) {
        LinearLayout b = new LinearLayout(this);
        b.setGravity(texto ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
        b.setPadding(dp(texto ? 14 : 0), 0, dp(texto ? 12 : 0), 0);
        // Transparent with no border at rest; it lights up only on focus, press or selection.
        b.setBackground(focusBg(0, 0, 14));
        b.setSelected(sel);
        b.setFocusable(true); b.setClickable(true);
        b.setOnClickListener(go);
        // The long-press listener is optional.
        if (lp != null) b.setOnLongClickListener(lp);
        b.setContentDescription(tip);
        ImageView ic = new ImageView(this);
        ic.setImageResource(icono); ic.setColorFilter(sel ? 0xFFFFFFFF : 0xFF93A1BD);
        b.addView(ic, new LinearLayout.LayoutParams(dp(22), dp(22)));
        if (texto) {
            TextView t = label(tip, 15, sel ? 0xFFFFFFFF : 0xFF93A1BD, true);
            t.setPadding(dp(12), 0, 0, 0);
            b.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        // Rows with a label are 48dp tall and icon-only rows 50dp, with 6dp between buttons.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(texto ? 48 : 50));
        bp.bottomMargin = dp(6);
        bar.addView(b, bp);
        return b;
    }

    /** Menú de cuenta: tarjeta en degradado con el estado (créditos/vencimiento) que lleva a
     *  renovar o al panel de ventas, luego «Contáctame», «Idioma» y «Cerrar sesión» si aplican,
     *  y el botón «Cerrar». El foco empieza en el primer acceso. */
    private void accountMenu() {
        // A plain Dialog with custom content; each shortcut appears only if refresh() added its
        // row, so the menu follows the same rules as the rows.
        final android.app.Dialog d = new android.app.Dialog(this);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout dlg = new LinearLayout(this);
        dlg.setOrientation(LinearLayout.VERTICAL);
        dlg.setPadding(dp(22), dp(20), dp(22), dp(18));
        android.graphics.drawable.GradientDrawable bgd = new android.graphics.drawable.GradientDrawable();
        bgd.setColor(0xFF0B1220); bgd.setCornerRadius(dp(24));
        bgd.setStroke(dp(1), 0xFF1E2A40); dlg.setBackground(bgd);

        // Tarjeta de estado: degradado violeta-azul, créditos/vencimiento + «Renovar / mejorar plan».
        LinearLayout hero = new LinearLayout(this);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(16), dp(14), dp(16), dp(14));
        android.graphics.drawable.GradientDrawable hf = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF7C3AED, 0xFF2563EB, 0xFF06B6D4});
        hf.setCornerRadius(dp(18));
        android.graphics.drawable.GradientDrawable hn = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF6D28D9, 0xFF1D4ED8, 0xFF0891B2});
        hn.setCornerRadius(dp(18));
        // Only the focused/pressed state gets the yellow border.
        hf.setStroke(dp(3), 0xFFFDE047);
        android.graphics.drawable.StateListDrawable hbg = new android.graphics.drawable.StateListDrawable();
        hbg.addState(new int[]{android.R.attr.state_focused}, hf);
        hbg.addState(new int[]{android.R.attr.state_pressed}, hf);
        hbg.addState(new int[]{}, hn);
        hero.setBackground(hbg);
        ImageView fl = new ImageView(this);
        fl.setImageResource(R.drawable.ic_bolt); fl.setColorFilter(0xFFFDE047);
        fl.setPadding(dp(8), dp(8), dp(8), dp(8));
        android.graphics.drawable.GradientDrawable flb = new android.graphics.drawable.GradientDrawable();
        flb.setColor(0x33000000); flb.setCornerRadius(dp(14)); fl.setBackground(flb);
        hero.addView(fl, new LinearLayout.LayoutParams(dp(46), dp(46)));
        // El rayo palpita sin parar para llamar la atención.
        android.view.animation.AlphaAnimation pulso = new android.view.animation.AlphaAnimation(1f, 0.35f);
        pulso.setDuration(700); pulso.setRepeatMode(android.view.animation.Animation.REVERSE);
        pulso.setRepeatCount(android.view.animation.Animation.INFINITE);
        fl.startAnimation(pulso);
        LinearLayout ht = new LinearLayout(this);
        ht.setOrientation(LinearLayout.VERTICAL);
        ht.setPadding(dp(14), 0, 0, 0);
        // An account with an owner renews through that owner.
        boolean renov = Session.account != null && !Session.account.owner.isEmpty();
        // Resellers see their credits; others see "renew with your seller" when they have an owner
        // or in the reseller edition, and "upgrade your plan" otherwise.
        TextView ttl = label(Session.isReseller() ? "💰 " + Session.reseller.credits() + " " + I18n.t("CRÉDITOS")
            : I18n.t(renov || Remote.resellerEdition(this) ? "RENUEVA CON TU VENDEDOR" : "MEJORA TU PLAN") , 19, 0xFFFFFFFF, true);
        ttl.setLetterSpacing(0.06f);
        ht.addView(ttl);
        ht.addView(label(Session.isReseller() ? Session.reseller.user + " · " + I18n.t("Panel de ventas")
            : (Session.account != null ? Session.account.user + " · " + I18n.t("Vence el") + " " + Session.date(Session.account.expires)
                + " · " + Session.account.devices.size() + "/" + Session.account.effMax() + " " + I18n.t("dispositivos")
                : I18n.t("Más perfiles o más tiempo, al instante")), 13f, 0xFFE0E7FF, false));
        hero.addView(ht, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        hero.addView(label("›", 26, 0xFFFDE047, true));
        // Captured when the menu opens; null when refresh() did not add the payment row.
        final String[] pay = row("pay");
        hero.setFocusable(true); hero.setClickable(true);
        // Click priority: reseller panel, then payment, then a toast naming the owner, else a
        // toast that payments are off.
        hero.setOnClickListener(v -> {
            if (Session.isReseller()) { d.dismiss(); startActivity(new Intent(this, ResellerActivity.class)); return; }
            if (pay != null) { d.dismiss(); open(pay); return; }
            if (Session.account != null && !Session.account.owner.isEmpty())
                Toast.makeText(this, I18n.t("Para renovar o mejorar tu plan, contacta con tu vendedor") + " "
                    + Session.account.ownerName + ".", Toast.LENGTH_LONG).show();
            else Toast.makeText(this, I18n.t("Los pagos están desactivados por ahora."), Toast.LENGTH_SHORT).show();
        });
        dlg.addView(hero);

        View focused = null;
        // Accesos con icono sobre un cuadrado de color: {tipo de fila, título, descripción, icono, color}.
        String[][] acts = {
            {"contact", I18n.t("Contáctame"), "", String.valueOf(R.drawable.ic_chat),  "0xFF0891B2"},
            {"lang",    I18n.t("Idioma · Language"), new java.util.Locale(I18n.lang()).getDisplayLanguage(I18n.locale()), String.valueOf(R.drawable.ic_lang), "0xFF2563EB"},
            {"account", I18n.t("Cerrar sesión"), I18n.t("Libera este dispositivo de tu cuenta"), String.valueOf(R.drawable.ic_logout), "0xFFDC2626"}
        };
        for (int i = 0; i < acts.length; i++) {
            final String[] r = row(acts[i][0]);
            // Skipped when refresh() did not add that type, for example "contact" for clients who
            // have an owner.
            if (r == null) continue;
            LinearLayout itm = new LinearLayout(this);
            itm.setGravity(Gravity.CENTER_VERTICAL);
            itm.setPadding(dp(14), dp(12), dp(14), dp(12));
            itm.setBackground(focusBg(0xFF111A2E, 0xFF1C2742, 16)); itm.setFocusable(true); itm.setClickable(true);
            // The dialog closes before open() runs, so any dialog or screen that open() starts
            // appears on its own.
            itm.setOnClickListener(v -> { d.dismiss(); open(r); });
            // Cuadrado de color con el icono blanco dentro
            ImageView bic = new ImageView(this);
            // Parses back the resource id that String.valueOf turned into text.
            bic.setImageResource(Integer.parseInt(acts[i][3])); bic.setColorFilter(0xFFFFFFFF);
            bic.setPadding(dp(9), dp(9), dp(9), dp(9));
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            // Drops "0x" and parses as long, since eight hex digits with the top bit set overflow
            // int; the cast keeps the low 32 bits, so "0xFFDC2626" becomes 4292617766L and then a
            // negative ARGB int.
            bg.setColor((int) Long.parseLong(acts[i][4].substring(2), 16));
            bg.setCornerRadius(dp(12)); bic.setBackground(bg);
            itm.addView(bic, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout ti = new LinearLayout(this);
            ti.setOrientation(LinearLayout.VERTICAL);
            ti.setPadding(dp(14), 0, dp(8), 0);
            // The logout title is tinted to set it apart from the other shortcuts.
            ti.addView(label(acts[i][1], 16, acts[i][0].equals("account") ? 0xFFFCA5A5 : 0xFFFFFFFF, true));
            if (!acts[i][2].isEmpty()) ti.addView(label(acts[i][2], 13, 0xFF93A1BD, false));
            itm.addView(ti, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            itm.addView(label("›", 22, 0xFF5D6880, false));
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            alp.topMargin = dp(10);
            dlg.addView(itm, alp);
            // Only the first shortcut actually added becomes the focus target; if none was added,
            // nothing is focused.
            if (focused == null) focused = itm; // el foco cae en el primer acceso
        }

        TextView cerrar = label(I18n.t("Cerrar"), 15, 0xFFE8EEF9, true);
        cerrar.setGravity(Gravity.CENTER); cerrar.setBackground(focusBg(0, 0xFF2A3753, 14));
        cerrar.setFocusable(true); cerrar.setClickable(true);
        cerrar.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46));
        cp.topMargin = dp(14); dlg.addView(cerrar, cp);

        ScrollView sv = new ScrollView(this);
        sv.addView(dlg);
        d.setContentView(sv);
        // getWindow can be null, so the window size and background are set only when it exists.
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            // Casi todo el ancho de la pantalla, con un tope de 560dp.
            int ancho = Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(560));
            d.getWindow().setLayout(ancho, WRAP_CONTENT);
        }
        d.show();
        // Focus is requested after show() so the item is attached and the remote can move from it
        // at once.
        if (focused != null) focused.requestFocus(); // que el mando se mueva desde el primer toque
    }

    // Borra una lista para todos (solo el administrador), tras confirmarlo.
    private void deleteList(String[] r) {
        // Non-admins get nothing, not even the confirmation dialog.
        if (!Session.isAdmin()) return;
        new AlertDialog.Builder(this).setTitle(I18n.t("¿Borrar \"") + r[0] + "\"?")
            .setPositiveButton(I18n.t("Borrar"), (d, w) -> {
                try {
                    JSONArray arr = new JSONArray(Remote.lists);
                    JSONArray out = new JSONArray();
                    // Keeps every entry whose "u" differs from the row's URL, so all entries with
                    // that URL are removed, duplicates included.
                    for (int i = 0; i < arr.length(); i++) if (!arr.getJSONObject(i).optString("u").equals(r[1])) out.put(arr.getJSONObject(i));
                    Remote.lists = out.toString();
                } catch (Exception e) { /* listas ilegibles: se dejan como están */ }
                // Runs even if parsing failed and Remote.lists was left unchanged.
                saveLists(I18n.t("Lista borrada para todos"));
            })
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    private void addDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 16dp truncated to pixels; the top padding is half of it.
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(p, p / 2, p, 0);
        EditText name = new EditText(this); name.setHint(I18n.t("Nombre (ej: Mi lista)")); name.setSingleLine(true);
        EditText url = new EditText(this); url.setHint("https://.../lista.m3u"); url.setSingleLine(true); url.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        box.addView(name); box.addView(url);
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("Añadir lista M3U")).setView(box)
            .setPositiveButton(I18n.t("Guardar"), (d, w) -> {
                String u = url.getText().toString().trim();
                String n = name.getText().toString().trim();
                // Input not starting with "http" is rejected with a toast; the dialog still closes
                // because it is a builder button.
                if (!u.startsWith("http")) { Toast.makeText(this, I18n.t("La URL debe empezar por http:// o https://"), Toast.LENGTH_LONG).show(); return; }
                // Mejor guardar como «Mi lista» que no guardar nada por falta de nombre.
                if (n.isEmpty()) n = I18n.t("Mi lista");
                try {
                    JSONArray arr = new JSONArray(Remote.lists);
                    // Appended at the end with no duplicate check, so the same URL can be added
                    // twice.
                    arr.put(new JSONObject().put("n", n).put("u", u)); // díselo a todos, no a uno
                    Remote.lists = arr.toString();
                } catch (Exception e) { /* listas ilegibles: se dejan como están */ }
                // The same sync path as deletion: local repaint, then the server save with a toast
                // on success or error.
                saveLists(I18n.t("Lista añadida: ya la ven todos tus usuarios"));
            })
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }
}
