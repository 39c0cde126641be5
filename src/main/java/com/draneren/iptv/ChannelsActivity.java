/*
 * Shows a numbered, searchable channel list, either downloaded from a playlist URL or taken from
 * the stored favorites, and opens the chosen channel in PlayerActivity. onCreate wires the list
 * and its listeners, and on screens at least 700 dp wide it also builds a side panel that previews
 * the channel under focus. The load method downloads and parses on a worker thread, translates
 * groups, assigns languages and numbers, and caches the result. It then hands the list to
 * setupGroups, which fills the spinners and calls filter. filter rebuilds shown from all, and
 * every click, the preview panel and the player hand-off index into shown.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Muestra un .m3u gratuito: descarga, analiza, lista con numeración y búsqueda. */
public class ChannelsActivity extends Activity {
    /**
     * Maps lowercase English group keys to display labels. translateGroup lowercases each part
     * with Locale.ROOT before looking it up, so every key here must be lowercase. Parts with no
     * entry are kept as they are.
     */
    private static final Map<String, String> ES = new HashMap<>();
    static {
        // Both "undefined" and "sin categoría" map to the same unclassified label.
        String[][] m = {
            {"sports", I18n.t("Deportes")}, {"movies", I18n.t("Películas")},
            {"animation", I18n.t("Dibujos animados")}, {"kids", I18n.t("Infantil")},
            {"series", I18n.t("Series")}, {"news", I18n.t("Noticias")},
            {"music", I18n.t("Música")}, {"documentary", I18n.t("Documentales")},
            {"entertainment", I18n.t("Entretenimiento")}, {"comedy", I18n.t("Comedia")},
            {"family", I18n.t("Familia")}, {"classic", I18n.t("Clásicos")},
            {"general", I18n.t("General")}, {"culture", I18n.t("Cultura")},
            {"education", I18n.t("Educación")}, {"science", I18n.t("Ciencia")},
            {"travel", I18n.t("Viajes")}, {"cooking", I18n.t("Cocina")},
            {"lifestyle", I18n.t("Estilo de vida")}, {"outdoor", I18n.t("Aire libre")},
            {"auto", I18n.t("Motor")}, {"business", I18n.t("Economía")},
            {"weather", I18n.t("El tiempo")}, {"relax", I18n.t("Relax")},
            {"religious", I18n.t("Religión")}, {"legislative", I18n.t("Parlamento")},
            {"public", I18n.t("Servicio público")}, {"shop", I18n.t("Teletienda")},
            {"interactive", I18n.t("Interactivo")}, {"undefined", I18n.t("Sin clasificar")},
            {"sin categoría", I18n.t("Sin clasificar")}};
        for (String[] e : m) ES.put(e[0], e[1]);
    }

    /** Número de 1 o 2 cifras suelto en el título ("Canal 20", "20 Minutos"). */
    private static final java.util.regex.Pattern NUM =
            java.util.regex.Pattern.compile("(?:^|\\s)(\\d{1,2})(?:\\s|$)");

    /**
     * all is the full list and is replaced whole after loading or a favorite change. shown is the
     * filtered subset in display order, and its positions are what the adapter, clicks, pIdx and
     * the player index use.
     */
    private List<Channel> all = new ArrayList<>();
    private final List<Channel> shown = new ArrayList<>();
    /**
     * Position 0 of groups is the "all categories" label, and filter treats position 0 as no group
     * filter.
     */
    private final List<String> groups = new ArrayList<>();
    /**
     * Runs parallel to the language spinner labels. Index 0 is null, meaning all languages. The
     * empty string selects channels that have no language.
     */
    private final List<String> langCodes = new ArrayList<>();
    private EditText search;
    private Spinner groupSpinner, langSpinner;
    private TextView status;
    private BaseAdapter adapter;

    private boolean wide; // tablet/TV: panel de preview al lado
    private boolean favMode; // pantalla de favoritos
    private final Handler dh = new Handler(Looper.getMainLooper()); // marcado numérico en vivo

    /**
     * Can point past the end of shown after filtering or a favorite removal, which is why every
     * user of pIdx checks its range.
     */
    private int pIdx = -1; // canal en preview
    private TextView watchBtn, pFav;
    /**
     * These views are created only by buildSidePanel, so they stay null on narrow screens;
     * schedulePreview and showSide test for that.
     */
    private TextureView pTex; private ImageView pLogo; private TextView pAv; private AspectRatioFrameLayout pView;

    /**
     * Reads the intent extras title, category, country, nav, favorites and url; load also reads
     * everything. The adapter is assigned before the favorites branch or load runs, because
     * setupGroups ends in filter, which calls adapter.notifyDataSetChanged.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_channels);
        I18n.applyTo(findViewById(android.R.id.content));
        ((TextView) findViewById(R.id.title))
                .setText(getIntent().getStringExtra("title"));

        search = findViewById(R.id.search);
        groupSpinner = findViewById(R.id.groups);
        langSpinner = findViewById(R.id.langs);
        // Si se entra por una categoría, el spinner de categorías se oculta.
        if (getIntent().getStringExtra("category") != null) {
            groupSpinner.setVisibility(View.GONE);
        }
        status = findViewById(R.id.status);
        // Las categorías se ocultan de entrada: el widget sigue implementado pero no se ve.
        groupSpinner.setVisibility(View.GONE);
        // El selector de idioma también se oculta.
        langSpinner.setVisibility(View.GONE);
        favMode = getIntent().getBooleanExtra("favorites", false);

        ListView list = findViewById(R.id.list);
        TvFocus.zoom(list);
        // En pantallas anchas (tablet/TV) panel de preview permanente a la derecha.
        wide = getResources().getConfiguration().screenWidthDp >= 700;
        // Single choice keeps the previewed row checked while the focus moves to the panel
        // buttons.
        if (wide) { buildSidePanel(list); list.setChoiceMode(ListView.CHOICE_MODE_SINGLE); }

        // La barra de navegación muestra la sección desde la que se entró.
        String nav = getIntent().getStringExtra("nav");
        // Without an explicit nav, favorites wins over country and country over category. For
        // example, with both country and category extras set and no favorites flag, nav becomes
        // "countries".
        if (nav == null) nav = favMode ? "fav"
                : getIntent().getStringExtra("country") != null ? "countries"
                : getIntent().getStringExtra("category") != null ? "cats" : "";
        SideNav.wrap(this, nav);

        // The subtitle starts with the group and appends each language name with " · ". When the
        // group is empty, the first language is added without a leading separator.
        adapter = new BaseAdapter() {
            public int getCount() { return shown.size(); }
            public Object getItem(int i) { return shown.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View v, ViewGroup p) {
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_row, p, false);
                Channel c = shown.get(i);
                ((TextView) v.findViewById(R.id.name)).setText(c.num + "   " + c.name);
                // Categoría e idiomas del canal.
                StringBuilder sub = new StringBuilder(c.group);
                for (String code : Langs.split(c.langs))
                    sub.append(sub.length() > 0 ? " · " : "").append(Langs.name(code));
                ((TextView) v.findViewById(R.id.sub)).setText(sub.toString());
                ((TextView) v.findViewById(R.id.star)).setText(Store.isFavorite(ChannelsActivity.this, c) ? "⭐" : "");
                TextView icon = v.findViewById(R.id.icon);
                Logos.avatar(icon, c.name);
                // Resets the badge first, because a recycled row may still show the previous
                // channel's number. The load callback sets it again only for a matching logo.
                badge(v, "");
                View row = v;
                // The callback compares the logo view's tag with this channel's brandLogo. If the
                // row was recycled for another channel before the load finished, the badge is not
                // written onto it.
                Logos.load((ImageView) v.findViewById(R.id.logo),
                        v.findViewById(R.id.icon), c.logo, c.brandLogo, () -> {
                    // Verifica que esta fila siga siendo del mismo canal (el inflado recicla).
                    if (c.brandLogo.equals(row.findViewById(R.id.logo).getTag()))
                        badge(row, c.badge);
                });
                return v;
            }
        };
        list.setAdapter(adapter);
        // On wide screens a tap previews the channel and does not play it. On narrow screens shown
        // is copied into Store.playing and position i is passed, so the player index refers to the
        // filtered list as displayed.
        list.setOnItemClickListener((p, v, i, id) -> {
            if (wide) { list.setItemChecked(i, true); showSide(i);
                // Fuera del modo táctil el foco salta al botón "Ver ahora".
                if (watchBtn != null && !list.isInTouchMode()) watchBtn.requestFocus(); return; }
            Store.playing = new ArrayList<>(shown);
            startActivity(new Intent(this, PlayerActivity.class)
                    .putExtra("index", i));
        });
        // In favorites mode, all is rebuilt from the store, renumbered with a null country and
        // given its languages again, then refiltered so that a removed channel disappears. In
        // other lists only the stars need redrawing.
        list.setOnItemLongClickListener((p, v, i, id) -> {
            boolean added = Store.toggleFavorite(this, shown.get(i));
            Toast.makeText(this, I18n.t(added
                    ? "⭐ Añadido a favoritos" : "Quitado de favoritos"),
                    Toast.LENGTH_SHORT).show();
            // En favoritos se recarga la lista; en otra lista basta con refrescarla.
            if (favMode) {
                this.all = Numbering.assign(Store.favorites(this), null);
                for (Channel c : all) c.langs = Langs.of(c);
                filter();
            } else adapter.notifyDataSetChanged();
            return true;
        });

        // Every change to the search text reruns filter on the main thread.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { filter(); }
            public void afterTextChanged(Editable s) {}
        });
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { filter(); }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { filter(); }
            public void onNothingSelected(AdapterView<?> p) {}
        });

        // The favorites path runs on the main thread with no download and no group translation. It
        // also skips fillBrandLogos, so favorites never get borrowed logos or badges.
        if (favMode) {
            this.all = Store.favorites(this);
            // Idiomas de cada favorito.
            Langs.init(this);
            for (Channel c : all) c.langs = Langs.of(c);
            this.all = Numbering.assign(all, null);
            setupGroups();
        } else {
            load(getIntent().getStringExtra("url"));
        }
    }

    /**
     * Guard.start pairs with Guard.stop in onPause. Redrawing the rows makes the stars match the
     * store again. The preview is rescheduled because onPause released it.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        Guard.start(this);
        if (adapter != null) adapter.notifyDataSetChanged();
        // Al volver, reactiva la vista previa del canal seleccionado.
        if (wide && pIdx >= 0 && pIdx < shown.size()) schedulePreview(shown.get(pIdx));
    }

    /**
     * Shows progress on the main thread, then does the fetch, parse, merge, translation and
     * numbering on a new thread. Only the final assignment and view updates go back through
     * runOnUiThread.
     */
    private void load(String url) {
        ProgressBar pb = findViewById(R.id.progress);
        pb.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        status.setText(I18n.t("Descargando lista…"));

        new Thread(() -> {
            // Caché en memoria: si se reabre la misma lista, no vuelve a descargar.
            String country = getIntent().getStringExtra("country");
            String category = getIntent().getStringExtra("category");
            boolean freetv = getIntent().getBooleanExtra("everything", false);
            // Cache key built from all inputs. For example, url "u", country "es", no category and
            // everything false give "u|es|null|false". Only one key is kept, so opening a
            // different list refetches and overwrites it.
            String key = url + "|" + country + "|" + category + "|" + freetv;
            List<Channel> list;
            String error = null;
            if (key.equals(memKey) && memList != null) {
                // Copies the cached list, but the Channel objects inside are the same ones held in
                // memList.
                list = new ArrayList<>(memList);
            } else {
                // If fetching or parsing throws, the list starts empty and the exception message
                // is kept for the status line.
                try { list = M3U.parse(M3U.fetch(this, url)); }
                catch (Exception e) { list = new ArrayList<>(); error = e.getMessage(); }
                // Añade los canales gratuitos con país o categoría conocida, si los hay.
                if (country != null || category != null || freetv) {
                    // When the merge grows the list, the earlier error is dropped, so the merged
                    // channels show without an error message.
                    int antes = list.size();
                    FreeTV.merge(this, list, country, category, freetv);
                    // Si se añadieron canales gratuitos, el error no se muestra.
                    if (list.size() > antes) error = null;
                }
                // Idioma de cada canal.
                Langs.init(this);
                for (Channel c : list) {
                    // Las categorías se muestran en castellano.
                    c.group = translateGroup(c.group);
                    c.langs = Langs.of(c);
                }
                // Numera los canales según el país.
                list = Numbering.assign(list, country);
                // An empty result is not cached, so a failed or empty load is retried the next
                // time it opens.
                if (!list.isEmpty()) { memKey = key; memList = new ArrayList<>(list); }
            }
            List<Channel> loaded = list;
            String err = error;
            // fillBrandLogos runs on every load, cached lists included, before all is replaced and
            // the spinners are rebuilt.
            runOnUiThread(() -> {
                pb.setVisibility(View.GONE);
                fillBrandLogos(loaded);   // logo de marca para canales sin logo propio
                all = loaded;
                setupGroups();
                // Runs after setupGroups, whose filter already hid the status for a non-empty
                // list. These lines show it again only on an error or an empty result.
                if (err != null || loaded.isEmpty()) status.setVisibility(View.VISIBLE);
                if (err != null) {
                    status.setText(I18n.t("❌ No se pudo cargar la lista: ") + err
                            + I18n.t("\nComprueba tu conexión."));
                } else if (loaded.isEmpty()) {
                    status.setText(I18n.t("La lista está vacía o no es un M3U válido."));
                }
            });
        }).start();
    }

    /**
     * Deja las categorías en castellano. Las categorías mixtas llegan juntas y
     * separadas por ";" (ej. "kids;entertainment") y se traducen cada una.
     */
    private static String translateGroup(String group) {
        // A null or empty group becomes the unclassified label. For example, "kids;Entertainment"
        // is split on ";", each part is trimmed and looked up in lowercase, and the translations
        // are joined with " · ". A part with no entry keeps its original spelling.
        if (group == null || group.isEmpty()) return I18n.t("Sin clasificar");
        StringBuilder out = new StringBuilder();
        for (String g : group.split(";")) {
            g = g.trim();
            String es = ES.get(g.toLowerCase(Locale.ROOT));
            if (out.length() > 0) out.append(" · ");
            out.append(es != null ? es : g);
        }
        return out.toString();
    }

    /** Caché en memoria mientras viva el proceso. */
    private static String memKey;
    /**
     * Static, so it outlives recreation of this activity while the process lives. It is written
     * from the loader thread.
     */
    private static List<Channel> memList;

    /**
     * Panel de preview para pantallas anchas: miniatura del canal con reproducción
     * automática tras una pausa y botones "Ver ahora" y "Favorito".
     */
    private void buildSidePanel(ListView list) {
        // Moves the inflated screen out of the content root and adds a row: a fixed-width info
        // column on the left, then the original screen taking the remaining width. The list
        // reference stays valid because the view is moved, not inflated again.
        ViewGroup root = findViewById(android.R.id.content);
        View screen = root.getChildAt(0);
        root.removeView(screen);
        // Tema oscuro del panel.
        LinearLayout panel = new LinearLayout(this);
        panel.setBackgroundColor(0xFF060A12);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(18), dp(20), dp(10), dp(16));

        TextView brand = new TextView(this);
        brand.setText(Remote.appName(this));
        brand.setTextSize(22);
        brand.setTextColor(0xFFFFFFFF);
        brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        info.addView(brand);

        // La "TV": tarjeta grande con la vista previa dentro (logo o fotograma en vivo).
        FrameLayout thumb = new FrameLayout(this);
        GradientDrawable tc = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
                new int[] {0xFF0C4A6E, 0xFF0B1220});
        tc.setCornerRadius(dp(20)); tc.setStroke(dp(1), 0xFF1E2A40); thumb.setBackground(tc);
        pAv = new TextView(this); pAv.setGravity(Gravity.CENTER);
        pLogo = new ImageView(this); pLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // El vídeo va dentro de un AspectRatioFrameLayout: ajusta su marco al formato real
        // del canal (panorámicos, clásicos, verticales) para mostrarlo sin deformar.
        pView = new AspectRatioFrameLayout(this);
        pView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        pTex = new TextureView(this);
        pView.addView(pTex, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        thumb.addView(pView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        thumb.addView(pAv, new FrameLayout.LayoutParams(dp(90), dp(90), Gravity.CENTER));
        thumb.addView(pLogo, new FrameLayout.LayoutParams(dp(170), dp(96), Gravity.CENTER));
        // Clips the children to the background's outline, so the video follows the card's rounded
        // corners.
        thumb.setClipToOutline(true);
        // Etiqueta "EN VIVO" sobre la vista previa.
        TextView liveTag = new TextView(this);
        liveTag.setText(I18n.t("EN VIVO"));
        liveTag.setTextColor(0xFFFFFFFF); liveTag.setTextSize(11);
        liveTag.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable lb = new GradientDrawable();
        lb.setColor(0xFFDC2626); lb.setCornerRadius(dp(6));
        liveTag.setBackground(lb); liveTag.setPadding(dp(8), dp(3), dp(8), dp(3));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(dp(12), dp(12), 0, 0);
        thumb.addView(liveTag, lp);
        // En pantallas bajas la tarjeta es más baja.
        int dpHeight = getResources().getConfiguration().screenHeightDp;
        // The card is 130 dp tall on screens under 500 dp high and 200 dp otherwise.
        int thumbHeight = dp(dpHeight < 500 ? 130 : 200);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(MATCH_PARENT, thumbHeight);
        tLp.topMargin = dp(16);
        info.addView(thumb, tLp);

        // pNum, pName and pSub are assigned to fields here. showSide tests pName for null to know
        // whether the panel was built.
        pNum = new TextView(this);
        pNum.setTextColor(0xFF38BDF8); pNum.setTextSize(13);
        pNum.setTypeface(Typeface.DEFAULT_BOLD); pNum.setPadding(0, dp(16), 0, 0);

        pName = new TextView(this);
        pName.setTextColor(0xFFFFFFFF); pName.setTextSize(26);
        pName.setMaxLines(2); pName.setEllipsize(TextUtils.TruncateAt.END);
        pName.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        pName.setPadding(0, dp(4), 0, dp(4));

        pSub = new TextView(this);
        pSub.setTextColor(0xFF93A1BD); pSub.setTextSize(14); // gris apagado y secundario

        LinearLayout btns = new LinearLayout(this);
        btns.setPadding(0, dp(18), 0, 0);
        TextView watch = btn(I18n.t("Ver ahora"), true); watchBtn = watch;
        // Both buttons check pIdx against shown, because filtering can shrink the list after the
        // index was set.
        watch.setOnClickListener(v -> { if (pIdx >= 0 && pIdx < shown.size()) play(pIdx); });
        btns.addView(watch, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(46)));
        pFav = btn(I18n.t("Favorito"), false);
        pFav.setOnClickListener(v -> { if (pIdx >= 0 && pIdx < shown.size()) toggleFav(pIdx); });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(46));
        fp.leftMargin = dp(10); btns.addView(pFav, fp);
        info.addView(btns);

        ScrollView infoScroll = new ScrollView(this);
        infoScroll.setVerticalScrollBarEnabled(false);
        infoScroll.addView(info);
        // The info column is 250 dp wide on screens under 1000 dp and 330 dp otherwise.
        panel.addView(infoScroll, new LinearLayout.LayoutParams(
                dp(getResources().getConfiguration().screenWidthDp < 1000 ? 250 : 330), MATCH_PARENT));
        panel.addView(screen, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        root.addView(panel);

        // D-pad selection drives the preview the same way a tap does. The selected row is scaled
        // to 1.02, the previous row is scaled back to 1, and lastFocused lives inside this
        // anonymous listener.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            View lastFocused;
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // La fila que recibe el foco crece ligeramente: el movimiento indica por dónde vas.
                if (lastFocused != null && lastFocused != v)
                    lastFocused.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                if (v != null) v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(120).start();
                lastFocused = v;
                showSide(pos);
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
    }

    /**
     * Rounds half up from dp to pixels. For example, 15 dp at density 1.5 is 22.5, plus 0.5 gives
     * 23.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * A StateListDrawable uses the first state set that matches. Focused and pressed therefore
     * come before the empty set, which matches everything and must be last.
     */
    private TextView btn(String text, boolean primary) {
        TextView b = new TextView(this);
        b.setText(text); b.setTextSize(15); b.setGravity(Gravity.CENTER);
        b.setPadding(dp(20), 0, dp(20), 0); b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(primary ? 0xFF04121F : 0xFFE8EEF9);
        // El botón con foco (o pulsado) se pinta de un color lleno con borde blanco.
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(primary ? 0xFF7DD3FC : 0xFF12203A);
        focused.setCornerRadius(dp(14)); focused.setStroke(dp(3), 0xFFFFFFFF);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(primary ? 0xFF38BDF8 : 0x00000000);
        normal.setCornerRadius(dp(14));
        if (!primary) normal.setStroke(dp(1), 0xFF2A3753);
        android.graphics.drawable.StateListDrawable sd = new android.graphics.drawable.StateListDrawable();
        sd.addState(new int[] { android.R.attr.state_focused }, focused);
        sd.addState(new int[] { android.R.attr.state_pressed }, focused);
        sd.addState(new int[] {}, normal);
        b.setBackground(sd); b.setFocusable(true); b.setClickable(true);
        return b;
    }

    private TextView pNum, pName, pSub;

    /** Rellena el panel con la ficha del canal y arranca la vista previa. */
    private void showSide(int idx) {
        // Returns without changes when the panel does not exist or the index is outside shown.
        if (!wide || pName == null || idx < 0 || idx >= shown.size()) return;
        pIdx = idx; Channel c = shown.get(idx);
        // For example, number 7 and group "Noticias" give "7 · NOTICIAS". An empty group uses the
        // live label instead, and the whole string is uppercased with Locale.ROOT.
        pNum.setText((c.num + " · " + (c.group.isEmpty() ? I18n.t("En vivo") : c.group)).toUpperCase(Locale.ROOT));
        pName.setText(c.name);
        StringBuilder desc = new StringBuilder();
        for (String code : Langs.split(c.langs))
            desc.append(desc.length() > 0 ? " · " : "").append(Langs.name(code));
        pSub.setText(desc.length() > 0 ? desc.toString() : I18n.t("Canal en directo"));
        pFav.setText(I18n.t(Store.isFavorite(this, c) ? "★ Favorito" : "Favorito"));
        Logos.avatar(pAv, c.name); pAv.setTextSize(28);
        // Mismo criterio que en la lista: logo propio > logo de marca > avatar de letra.
        Logos.load(pLogo, pAv, c.logo, c.brandLogo, null);
        schedulePreview(c); // pequeña pausa y arranca la miniatura del vídeo
    }

    /** Abre el canal a pantalla completa. */
    private void play(int idx) {
        // Releases the preview player before the full-screen player starts, instead of waiting for
        // onPause.
        stopPreview();
        Store.playing = new ArrayList<>(shown);
        startActivity(new Intent(this, PlayerActivity.class).putExtra("index", idx));
    }

    /** Alterna el favorito sin perder la posición del recorrido. */
    private void toggleFav(int idx) {
        // Does the same work as the long-press handler, then shows the same position again,
        // clamped to the new size. For example, removing the last of five favorites at index 4
        // leaves four rows and shows index 3. An empty list gives -1, which showSide ignores.
        boolean added = Store.toggleFavorite(this, shown.get(idx));
        Toast.makeText(this, I18n.t(added ? "⭐ Añadido a favoritos" : "Quitado de favoritos"),
                Toast.LENGTH_SHORT).show();
        if (favMode) {
            this.all = Numbering.assign(Store.favorites(this), null);
            for (Channel c : all) c.langs = Langs.of(c);
            filter();
        } else adapter.notifyDataSetChanged();
        showSide(Math.min(idx, shown.size() - 1));
    }

    // --- vista previa en el panel (miniatura que arranca tras una breve pausa) ---
    private final Handler ph = new Handler(Looper.getMainLooper());
    /**
     * pStart is the pending start. pPlayer is the live preview player, and pChannel is the channel
     * it plays, compared by identity in schedulePreview.
     */
    private Runnable pStart;
    private boolean resumed;
    private androidx.media3.exoplayer.ExoPlayer pPlayer;
    private Channel pChannel;

    private void schedulePreview(Channel c) {
        // En pausa no se arranca nada: onResume la vuelve a programar.
        if (pView == null || !resumed) return;
        // Cancels any pending start, so only the last row reached within the delay starts playing.
        if (pStart != null) ph.removeCallbacks(pStart);
        // Si ya se está previsualizando este canal, no se reinicia: el vídeo sigue vivo.
        if (pPlayer != null && c == pChannel) return;
        pStart = () -> startPreview(c);
        // For example, passing three rows within 450 ms starts only the third.
        ph.postDelayed(pStart, 450); // pequeña pausa para no arrancar vídeos al pasar rápido
    }

    private void startPreview(Channel c) {
        // RadioService.stop is called on every preview start, not only the first.
        releasePreviewPlayer();          // SIEMPRE cierra el anterior
        RadioService.stop(this); // la vista previa manda: se cortan las emisoras de radio
        this.pChannel = c;
        pLogo.setVisibility(View.VISIBLE); // logo de fondo hasta que haya fotograma
        try {
            // Fuente HTTP propia de la miniatura, con el agente y el Referer del canal.
            androidx.media3.datasource.DefaultHttpDataSource.Factory http =
                    new androidx.media3.datasource.DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(12000).setReadTimeoutMs(15000)
                    .setUserAgent((c.userAgent != null && !c.userAgent.isEmpty())
                            ? c.userAgent : "Mozilla/5.0 (Linux; Android " + android.os.Build.VERSION.RELEASE + ") Oreicl/1.0");
            if (c.referrer != null && !c.referrer.isEmpty()) {
                Map<String, String> hdrs = new HashMap<>();
                hdrs.put("Referer", c.referrer);
                hdrs.put("Origin", c.referrer.replaceAll("^(https?://[^/]+).*$", "$1"));
                http.setDefaultRequestProperties(hdrs);
            }
            androidx.media3.exoplayer.trackselection.DefaultTrackSelector sel =
                    new androidx.media3.exoplayer.trackselection.DefaultTrackSelector(this);
            // Limits the preview to standard-definition video tracks.
            sel.setParameters(sel.buildUponParameters().setMaxVideoSizeSd());
            pPlayer = new androidx.media3.exoplayer.ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new androidx.media3.exoplayer.source.DefaultMediaSourceFactory(http))
                    .setTrackSelector(sel).build();
            pPlayer.setVideoTextureView(pTex);
            androidx.media3.common.MediaItem.Builder mb = new androidx.media3.common.MediaItem.Builder()
                    .setUri(android.net.Uri.parse(c.url));
            // The MIME type is set from substrings: "m3u8" or "/hls/" means HLS, and ".mpd" means
            // DASH. Any other URL is left to the media source factory to infer.
            String u = c.url.toLowerCase(Locale.ROOT);
            if (u.contains("m3u8") || u.contains("/hls/")) mb.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8);
            else if (u.contains(".mpd")) mb.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_MPD);
            pPlayer.setMediaItem(mb.build());
            pPlayer.addListener(new androidx.media3.common.Player.Listener() {
                // The frame ratio is computed as width times pixelWidthHeightRatio, divided by
                // height. For example, 1440x1080 with a pixel ratio of 1.333 gives about 1.78.
                // Zero sizes are ignored.
                @Override public void onVideoSizeChanged(androidx.media3.common.VideoSize s) {
                    // Ajusta el marco al formato real del canal vertical, panorámico o clásico.
                    if (s.width > 0 && s.height > 0)
                        pView.setAspectRatio((s.width * s.pixelWidthHeightRatio) / s.height);
                }
                // The first rendered frame hides the logo and avatar. A playback error brings back
                // only the logo.
                @Override public void onRenderedFirstFrame() { pLogo.setVisibility(View.INVISIBLE); pAv.setVisibility(View.INVISIBLE); }
                @Override public void onPlayerError(androidx.media3.common.PlaybackException e) { pLogo.setVisibility(View.VISIBLE); }
            });
            pPlayer.setPlayWhenReady(true);
            pPlayer.prepare();
        } catch (Exception ignored) { /* sin previsualización si falla */ }
    }

    private void releasePreviewPlayer() {
        // Errors from release are ignored, and the field is cleared either way, so the
        // same-channel shortcut in schedulePreview cannot match a dead player.
        if (pPlayer != null) { try { pPlayer.release(); } catch (Exception ignored) {} pPlayer = null; }
    }

    private void stopPreview() {
        // Cancels the pending start, releases the player and clears pChannel, so the next
        // schedulePreview restarts even for the same channel.
        if (pStart != null) ph.removeCallbacks(pStart);
        releasePreviewPlayer();
        pChannel = null;
        if (pView != null) { pLogo.setVisibility(View.VISIBLE); }
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        Guard.stop(this);
        // Together with onDestroy, this means no preview player survives the screen going away.
        stopPreview();                     // libera todo al salir de la pantalla
    }

    @Override protected void onDestroy() { stopPreview(); super.onDestroy(); }

    /** Nombre de la cadena reducido a su marca: primera palabra, solo letras, al menos 3. */
    private static String brand(String name) {
        String n = name.replaceAll("\\(.*?\\)|\\[.*?\\]", " ").toLowerCase(Locale.ROOT).trim();
        String first = n.split("[\\s:\\-]+")[0].replaceAll("[^a-z]", "");
        return first.length() >= 3 ? first : "";
    }

    /** Número del canal en el título, o "". Lo que va entre paréntesis no cuenta. */
    private static String number(String name) {
        java.util.regex.Matcher m = NUM.matcher(name.replaceAll("\\(.*?\\)", " "));
        return m.find() ? m.group(1) : "";
    }

    /**
     * Logos de marca: se indexa el logo del primer canal de cada marca que tiene
     * logo propio y no lleva número en el nombre, y se presta a los demás canales
     * de esa marca con otro logo; su número se muestra como distintivo.
     */
    static void fillBrandLogos(List<Channel> list) {
        Map<String, String> best = new HashMap<>();
        for (Channel c : list) {
            if (c.logo == null || c.logo.isEmpty()) continue;
            String b = brand(c.name);
            if (b.isEmpty() || !number(c.name).isEmpty() || best.containsKey(b)) continue;
            best.put(b, c.logo);
        }
        for (Channel c : list) {
            String b = brand(c.name);
            String match = b.isEmpty() ? null : best.get(b);
            if (match == null || match.equals(c.logo)) continue;
            c.brandLogo = match;
            c.badge = number(c.name); // etiqueta superpuesta sobre el logo prestado
        }
    }

    /** Muestra (o borra) el número sobre el logo, sin acumular vistas por el reciclado. */
    private void badge(View v, String num) {
        // Assumes the logo's parent is a FrameLayout. The "badge" tag lets each row view create
        // the badge once and reuse it after recycling.
        FrameLayout holder = (FrameLayout) v.findViewById(R.id.logo).getParent();
        TextView b = holder.findViewWithTag("badge");
        if (b == null) {
            b = new TextView(this);
            b.setTag("badge");
            b.setTextColor(0xFFFFFFFF);
            b.setTextSize(12);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setGravity(Gravity.CENTER);
            // Distintivo con borde oscuro para leerse sobre cualquier logo.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF38BDF8); bg.setCornerRadius(dp(9));
            bg.setStroke(dp(2), 0xFF0B1220);
            b.setBackground(bg);
            b.setTextColor(0xFF04121F);
            b.setMinWidth(dp(20));
            b.setPadding(dp(5), 0, dp(5), 0);
            // Pinned to the bottom-end corner of the logo holder, 20 dp tall.
            holder.addView(b, new FrameLayout.LayoutParams(WRAP_CONTENT, dp(20), Gravity.BOTTOM | Gravity.END));
        }
        b.setText(num);
        b.setVisibility(num.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void setupGroups() {
        // Sorted without regard to case. Groups that differ only in case collapse to the first
        // spelling seen, and filter compares them with equalsIgnoreCase.
        TreeSet<String> uniq = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Channel c : all) uniq.add(c.group);
        groups.clear();
        // The first entry shows the total count, and filter treats it as no group filter.
        groups.add(I18n.t("Todas las categorías (") + all.size() + ")");
        groups.addAll(uniq);
        ArrayAdapter<String> ga = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, groups) {
            @Override public View getView(int i, View v, ViewGroup p) {
                TextView t = (TextView) super.getView(i, v, p);
                t.setTextColor(0xFFEFF3F6); return t; }
            @Override public View getDropDownView(int i, View v, ViewGroup p) {
                TextView t = (TextView) super.getDropDownView(i, v, p);
                t.setTextColor(0xFFEFF3F6); t.setPadding(24, 24, 24, 24); return t; }
        };
        ga.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(ga);

        // Idiomas presentes con su número de canales: español primero, luego italiano,
        // el resto por número de canales y los canales sin idioma al final.
        Map<String, Integer> counts = new HashMap<>();
        for (Channel c : all)
            // Los canales sin idioma cuentan bajo la clave vacía.
            for (String l : Langs.split(c.langs).isEmpty() ? java.util.Collections.singletonList("")
                    : Langs.split(c.langs))
                counts.put(l, counts.getOrDefault(l, 0) + 1);
        List<String> order = new ArrayList<>(counts.keySet());
        // Sorts by prio first, then by descending count. For example, spa 40, ita 5, eng 60 and ""
        // 10 give spa, ita, eng, "". Ties keep the HashMap's iteration order, because the sort is
        // stable.
        java.util.Collections.sort(order, (a, b) -> {
            int pa = prio(a), pb = prio(b);
            return pa != pb ? pa - pb : counts.get(b) - counts.get(a);
        });
        // Codes and labels are built side by side, so a spinner position maps straight to
        // langCodes. Position 0 is null, meaning all languages.
        langCodes.clear(); langCodes.add(null);
        List<String> langLabels = new ArrayList<>();
        langLabels.add(I18n.t("\ud83c\udf10 Todos los idiomas"));
        for (String code : order) {
            langCodes.add(code);
            langLabels.add("\ud83d\udde3\ufe0f " + Langs.name(code) + " (" + counts.get(code) + ")");
        }
        ArrayAdapter<String> la = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, langLabels) {
            @Override public View getView(int i, View v, ViewGroup p) {
                TextView t = (TextView) super.getView(i, v, p);
                t.setTextColor(0xFFEFF3F6); return t; }
            @Override public View getDropDownView(int i, View v, ViewGroup p) {
                TextView t = (TextView) super.getDropDownView(i, v, p);
                t.setTextColor(0xFFEFF3F6); t.setPadding(24, 24, 24, 24); return t; }
        };
        la.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langSpinner.setAdapter(la);
        // Refilters so that shown matches the new all and the new spinner adapters.
        filter();
    }

    /** Orden en el menú de idiomas: español, italiano, el resto y, al final, sin idioma. */
    private static int prio(String l) {
        if ("spa".equals(l)) return 0; // español: cadenas en castellano
        if ("ita".equals(l)) return 1;
        if ("".equals(l)) return 3;    // sin idioma, al fondo
        return 2;
    }

    /**
     * A query made only of digits matches the channel number exactly: "12" or "012" both select
     * channel 12, and names containing 12 do not match. Any other query is a lowercase substring
     * search on the name. The language, group and query filters all have to pass.
     */
    private void filter() {
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        int gi = groupSpinner.getSelectedItemPosition();
        String grp = gi > 0 && gi < groups.size() ? groups.get(gi) : null;
        String langSel = null;
        int li = langSpinner.getSelectedItemPosition();
        if (li > 0 && li < langCodes.size()) langSel = langCodes.get(li);
        shown.clear();
        // Una búsqueda solo de dígitos se lee una vez como número (sin tope de int).
        java.math.BigInteger qNum = q.matches("\\d+") ? new java.math.BigInteger(q) : null;
        for (Channel c : all) {
            // The empty code selects channels whose langs is empty. Any other code has to appear
            // in the split list.
            if (langSel != null) {
                // La clave vacía selecciona los canales sin idioma.
                boolean ok = langSel.isEmpty()
                        ? c.langs.isEmpty()
                        : Langs.split(c.langs).contains(langSel);
                if (!ok) continue;
            }
            if (grp != null && !grp.equalsIgnoreCase(c.group)) continue;
            if (!q.isEmpty()) {
                if (qNum != null) {
                    if (!qNum.equals(java.math.BigInteger.valueOf(c.num))) continue;
                } else if (!c.name.toLowerCase(Locale.ROOT).contains(q)) continue;
            }
            shown.add(c);
        }
        adapter.notifyDataSetChanged();
        // En pantallas anchas el panel muestra un canal de los filtrados:
        // el índice seleccionado se ajusta a su rango.
        if (wide && !shown.isEmpty()) {
            int sel = Math.min(Math.max(pIdx, 0), shown.size() - 1);
            showSide(sel);
            ((ListView) findViewById(R.id.list)).setItemChecked(sel, true);
        }
        // The status is visible only when all is empty. On the empty favorites screen it shows a
        // hint about long-pressing.
        status.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);
        if (!all.isEmpty()) status.setText("");
        else if (favMode) status.setText(I18n.t(
                "Aún no tienes favoritos. Mantén pulsado un canal para añadirlo."));
    }

    // Marcado numérico "en vivo": los dígitos se acumulan y se abre el canal de ese número.
    private final StringBuilder digits = new StringBuilder();
    /**
     * Runs 1500 ms after the last digit. The buffer is cleared before searching, so the next
     * digits start fresh. It searches all rather than shown, so filters do not hide a dialed
     * channel, and it passes the index within all. For example, "0" then "7" opens channel 7.
     */
    private final Runnable goDigits = () -> {
        if (digits.length() == 0) return;
        java.math.BigInteger target = new java.math.BigInteger(digits.toString());
        digits.setLength(0);
        for (Channel c : all) if (target.equals(java.math.BigInteger.valueOf(c.num))) {
            Store.playing = new ArrayList<>(all);
            startActivity(new Intent(this, PlayerActivity.class)
                    .putExtra("index", Store.playing.indexOf(c)));
            return;
        }
        Toast.makeText(this, I18n.t("No existe el canal") + " " + target, Toast.LENGTH_SHORT).show();
    };

    /**
     * Digits are taken only while the search box lacks focus, so typing numbers into the search
     * still works there. Each digit consumes the key and restarts the 1500 ms timer.
     */
    @Override public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode >= android.view.KeyEvent.KEYCODE_0 && keyCode <= android.view.KeyEvent.KEYCODE_9
                && !search.hasFocus()) {
            digits.append(keyCode - android.view.KeyEvent.KEYCODE_0);
            Toast.makeText(this, I18n.t("Canal") + " " + digits, Toast.LENGTH_SHORT).show();
            dh.removeCallbacks(goDigits);
            dh.postDelayed(goDigits, 1500); // espera a que el usuario termine de marcar
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
