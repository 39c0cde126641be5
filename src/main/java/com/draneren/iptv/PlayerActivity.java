/*
 * Plays the channels in Store.playing full screen, one at a time, starting at the position given
 * in the launch intent. play() builds a complete new ExoPlayer for the current index each time it
 * runs: on onStart, on a retry, on zapping or on a number jump; onStop releases it. Quality, audio
 * and subtitle choices live in the "iptv" shared preferences and reach the player through
 * applyQuality(), which runs on every new player and again after each dialog choice. Cues reach
 * showCues(), which either leaves native subtitles visible or shows an ML Kit on-device
 * translation in a separate text view. A main-looper Handler times the OSD hiding, numeric-key
 * jumps, controller hiding and retries.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reproductor a pantalla completa. Flechas/CH± cambian de canal con un OSD. */
public class PlayerActivity extends Activity {

    /**
     * The single live player. It is replaced in play() and released and nulled in onStop, so
     * dialogs and callbacks that can run while stopped check it for null.
     */
    private ExoPlayer player;
    private PlayerView view;
    private TextView osd;
    /**
     * Position in Store.playing. zap() may push it one step past either end; play() wraps it back,
     * so -1 becomes the last channel and size() becomes 0.
     */
    private int index;
    /**
     * Silent retries used for the current channel, at most one. zap, goNumber and reaching
     * STATE_READY reset it to 0.
     */
    private int retries;
    private SharedPreferences prefs;
    /**
     * Recreated by play() along with each player; applyQuality() does nothing while it is still
     * null.
     */
    private DefaultTrackSelector selector;
    private TextView tsub;
    private Translator translator;
    /**
     * Source and target pair, such as "de>es", of the open translator; empty until the first
     * translation. showCues reuses the translator only while this key matches.
     */
    private String translatorKey = "";

    /**
     * Pairs of language tag and display name offered for subtitle translation. The tag is stored
     * as the "translate" preference and later passed to TranslateLanguage.fromLanguageTag. The
     * names are computed once, when the class is initialized.
     */
    private static final String[][] TARGETS = {
            {"es", I18n.t("Español")}, {"it", I18n.t("Italiano")}, {"en", I18n.t("Inglés")},
            {"pt", I18n.t("Portugués")}, {"fr", I18n.t("Francés")}, {"de", I18n.t("Alemán")},
            {"ro", I18n.t("Rumano")}, {"pl", I18n.t("Polaco")}, {"uk", I18n.t("Ucraniano")},
            {"ru", I18n.t("Ruso")}, {"ar", I18n.t("Árabe")}, {"zh", I18n.t("Chino")},
            {"ja", I18n.t("Japonés")}, {"ko", I18n.t("Coreano")}, {"hi", "Hindi"},
            {"tr", I18n.t("Turco")}, {"nl", I18n.t("Neerlandés")}, {"el", I18n.t("Griego")},
            {"sq", I18n.t("Albanés")}, {"tl", I18n.t("Tagalo")}
    };

    // ---- preferencia de calidad (única, global) ----
    // modo: "auto" (ABR libre, adaptativo) | "low" (ahorro) | "max:<h>" (tope de resolución) | "high" (la más alta)
    private String mode() { return prefs.getString("quality", "auto"); }

    /**
     * Runnables posted here are fields so removeCallbacks can cancel a pending run by identity and
     * restart its timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideOsd = () -> osd.setVisibility(View.GONE);
    // Teclado numérico: acumula dígitos y salta al número tras un breve silencio
    private final StringBuilder digits = new StringBuilder();
    /**
     * Runs 1.5 s after the last digit key. Pressing 1 then 2 leaves "12" in the buffer, which
     * becomes goNumber(12), and the buffer is then cleared for the next entry. More digits than
     * an int holds name no channel.
     */
    private final Runnable goDigits = () -> {
        if (digits.length() == 0) return;
        try { goNumber(Integer.parseInt(digits.toString())); }
        catch (NumberFormatException e) { showOsd(I18n.t("No existe el canal") + " " + digits, 2500); }
        digits.setLength(0);
    };
    /**
     * Hides both the player controls and the side navigation panel. Focus goes back to the player
     * view so the D-pad keys again reach onKeyDown as zapping keys.
     */
    private final Runnable autoHide = () -> {
        if (view == null) return;
        view.hideController();
        findViewById(R.id.nav).setVisibility(View.GONE);
        view.requestFocus();     // devuelve el foco al reproductor
    };

    @Override
    protected void onCreate(Bundle b) {
        // prefs is assigned further down but before its first read by applyFill, so the order of
        // these steps matters.
        super.onCreate(b);
        // Si sonaba la radio, se detiene
        RadioService.stop(this);
        // The screen stays on only while this window is showing; the flag goes away with the
        // activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        I18n.applyTo(findViewById(android.R.id.content));
        view = findViewById(R.id.player);
        osd = findViewById(R.id.osd);
        // Defaults to 0 when the intent carries no index; play() brings any out-of-range value
        // back into the list.
        index = getIntent().getIntExtra("index", 0);

        findViewById(R.id.prev).setOnClickListener(v -> zap(-1));
        findViewById(R.id.next).setOnClickListener(v -> zap(+1));
        findViewById(R.id.quality).setOnClickListener(v -> qualityDialog());
        prefs = getSharedPreferences("iptv", MODE_PRIVATE);

        // Pantalla completa: la imagen se estira hasta ocupar todo
        Button fillBtn = findViewById(R.id.subs);
        // Restores the saved image mode. It is false (fit) when the preference has never been set.
        applyFill(fillBtn, prefs.getBoolean("fill", false));
        fillBtn.setOnClickListener(v -> {
            // The new state is read back from prefs, not kept in a field, so the stored flag stays
            // the single source for the toggle.
            boolean fill = !prefs.getBoolean("fill", false);
            prefs.edit().putBoolean("fill", fill).apply();
            applyFill(fillBtn, fill);
            showOsd(fill ? I18n.t("⛶ Pantalla completa") : I18n.t("Imagen ajustada"), 1500);
        });
        // Margen derecho de 70 dp para el panel de navegación
        android.widget.FrameLayout.LayoutParams nlp =
                (android.widget.FrameLayout.LayoutParams) findViewById(R.id.nav).getLayoutParams();
        // Converts 70 dp to pixels. At density 2.0 this gives 140 px.
        nlp.rightMargin = (int) (70 * getResources().getDisplayMetrics().density);
        findViewById(R.id.nav).setLayoutParams(nlp);
        findViewById(R.id.fav).setOnClickListener(v -> {
            if (Store.playing.isEmpty()) return;
            // Clamps index into the list before reading. For example, index 5 with 3 channels
            // reads channel 2.
            int i = Math.max(0, Math.min(index, Store.playing.size() - 1));
            Channel c = Store.playing.get(i);
            boolean now = Store.toggleFavorite(this, c);
            updateFav();
            showOsd(now ? I18n.t("⭐ Añadido a favoritos") : I18n.t("Quitado de favoritos"), 2000);
        });
        tsub = findViewById(R.id.tsub);
        // El panel de navegación se muestra y oculta junto con los controles del reproductor
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
                vis -> findViewById(R.id.nav).setVisibility(vis));
        // Los botones ◄ ► se ocultan: el zapping va por ▲/▼, CH± o las teclas de media.
        findViewById(R.id.prev).setVisibility(View.GONE);
        findViewById(R.id.next).setVisibility(View.GONE);
        // Se oculta solo a los 4 s
        view.setControllerShowTimeoutMs(4000);
        // Arms the 4 s auto-hide right away, before any key or touch.
        bumpHide();
        updateQualityLabel();
        hideSystemUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player is built here and released in onStop, so coming back from the background
        // rebuilds it and restarts the current channel from its default position.
        play();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // Frees decoders and network while invisible. Nulling the field makes later callbacks
            // and dialogs see that no player exists.
            player.release();
            player = null;
        }
    }

    /**
     * Sticky immersive mode lets swiped-in system bars hide again on their own.
     * onWindowFocusChanged reapplies these flags whenever focus returns.
     */
    private void hideSystemUi() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Builds the whole playback stack for Store.playing[index]. It wraps the index, records the
     * channel, drops the old player, sets up HTTP headers, renderers, a fresh selector and buffer
     * rules, wraps the player for channel-level next/previous, then prepares and autoplays.
     */
    private void play() {
        final List<Channel> list = Store.playing;
        // An empty list leaves nothing to play, so the activity closes.
        if (list.isEmpty()) {
            finish();
            return;
        }
        // Handles only one step past each edge, which is all that zap's ±1 can produce.
        if (index < 0) index = list.size() - 1;
        if (index >= list.size()) index = 0;
        final Channel ch = list.get(index);
        Store.setLastPlayed(this, ch);

        // Every call, retries included, releases the previous player first so two players never
        // decode at once.
        if (player != null) player.release();
        // Uses the channel's own User-Agent when it is non-empty. Otherwise a default string is
        // built that includes the device's Android release.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000)
                .setUserAgent(ch.userAgent != null && !ch.userAgent.isEmpty()
                        ? ch.userAgent
                        : "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") Oreicl/1.0");
        if (ch.referrer != null && !ch.referrer.isEmpty()) {
            Map<String, String> extra = new HashMap<>();
            extra.put("Referer", ch.referrer);
            extra.put("Origin", ch.referrer.replaceAll("^(https?://[^/]+).*$", "$1"));
            httpFactory.setDefaultRequestProperties(extra);
        }
        // Extension decoders are preferred over the platform ones when both are present.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true);   // si un códec falla, prueba otro antes de rendirse
        // applyQuality must run after the selector exists and before the player is built, so the
        // first track choice already follows the saved preferences.
        selector = new DefaultTrackSelector(this);
        applyQuality();
        // Buffer a medida: arranca con 1,5 s (3 s tras un corte) y mantiene entre 15 y 50 s.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 50000, 1500, 3000)
                .build();
        player = new ExoPlayer.Builder(this, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                .setTrackSelector(selector)
                .setLoadControl(load)
                .build();
        // Siguiente/anterior del reproductor cambian de canal cuando hay más de uno.
        view.setPlayer(new ForwardingPlayer(player) {
            @Override
            public Player.Commands getAvailableCommands() {
                // Advertising next/previous makes the PlayerView show its skip buttons even though
                // each player holds a single live item.
                return super.getAvailableCommands().buildUpon()
                        .addAll(COMMAND_SEEK_TO_NEXT, COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                                COMMAND_SEEK_TO_PREVIOUS, COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                        .build();
            }

            @Override
            public boolean isCommandAvailable(int command) {
                if (command == COMMAND_SEEK_TO_NEXT || command == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                        || command == COMMAND_SEEK_TO_PREVIOUS
                        || command == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) {
                    // Skip commands are reported only when there is another channel to switch to.
                    return Store.playing.size() > 1;
                }
                return super.isCommandAvailable(command);
            }

            @Override
            public boolean hasNextMediaItem() {
                return Store.playing.size() > 1;
            }

            @Override
            public boolean hasPreviousMediaItem() {
                return Store.playing.size() > 1;
            }

            @Override
            public void seekToNext() {
                // Posted, not called directly: zap() runs play(), which releases the player the
                // controller is calling into. Posting defers that until the current click handling
                // has returned.
                handler.post(() -> zap(+1));
            }

            @Override
            public void seekToNextMediaItem() {
                handler.post(() -> zap(+1));
            }

            @Override
            public void seekToPrevious() {
                handler.post(() -> zap(-1));
            }

            @Override
            public void seekToPreviousMediaItem() {
                handler.post(() -> zap(-1));
            }
        });

        // The URI comes straight from the channel entry.
        MediaItem.Builder item = new MediaItem.Builder()
                .setUri(android.net.Uri.parse(ch.url));
        // Fuerza el tipo MIME cuando la URL es HLS o DASH.
        String lower = ch.url.toLowerCase(java.util.Locale.ROOT);
        // Any URL containing "m3u8" or "/hls/" is treated as HLS, such as ".../hls/stream". A
        // ".mpd" URL is treated as DASH. Other URLs keep no MIME type, and the media source
        // factory infers the format from the URI.
        if (lower.contains("m3u8") || lower.contains("/hls/")) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (lower.contains(".mpd")) {
            item.setMimeType(MimeTypes.APPLICATION_MPD);
        }
        player.setMediaItem(item.build());
        // The listener captures ch, so its error text always names the channel this player was
        // built for, even if the index has since changed.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException e) {
                // Stream "en vivo rezagado" (BehindLiveWindow): vuelve al borde en vivo y reintenta.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player != null) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                // First failure: retries becomes 1 and play() rebuilds the player after 1.5 s,
                // unless onStop has released it by then (onStart plays again).
                // play() does not reset the counter, so a second failure goes to the 8 s error
                // OSD. Reaching READY resets it, so a later error gets a fresh retry.
                if (retries < 1) {
                    // Un solo reintento silencioso tras 1,5 s
                    retries++;
                    handler.postDelayed(() -> { if (player != null) play(); }, 1500);
                } else {
                    // The hint about switching channels appears only when another channel exists.
                    String hint = Store.playing.size() > 1 ? I18n.t(" con ◀ ▶") : "";
                    showOsd("⚠️ " + ch.name + I18n.t("\nEste canal no está disponible ahora (") + e.getErrorCodeName()
                            + I18n.t(").\nPrueba otro canal") + hint + ".", 8000);
                }
            }

            @Override
            public void onCues(CueGroup cues) {
                showCues(cues.cues);
            }

            @Override
            public void onVideoSizeChanged(VideoSize vs) {
                // Height is 0 until the first video size is known; the button then shows the real
                // resolution.
                if (vs.height > 0) updateQualityLabel();   // avisa la resolución real en el botón
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // A channel that starts playing earns back its retry for any later failure.
                if (state == Player.STATE_READY) retries = 0;
            }
        });
        player.setPlayWhenReady(true);
        player.prepare();
        updateFav();
        // Channel 7 named "News" shows "7  News". Channels with num 0 or less show only the name.
        showOsd((ch.num > 0 ? ch.num + "  " : "") + ch.name, 3500);
    }

    /** Aplica la calidad guardada: con "Automática" el ABR va libre, con un tope
     *  pide lo más alto dentro del tope, y "Ahorro"/"Máxima" son casos extremos. */
    private void applyQuality() {
        // Called from dialogs too, which can open before the first player exists.
        if (selector == null) return;
        String q = mode();
        // Clears overrides, both force flags and size limits first, so moving from "max:720" to
        // "auto" leaves no leftover cap.
        DefaultTrackSelector.Parameters.Builder b =
                selector.buildUponParameters().clearOverrides()
                        .setForceLowestBitrate(false)
                        .setForceHighestSupportedBitrate(false)
                        .clearVideoSizeConstraints();
        if (q.equals("low")) {
            b.setForceLowestBitrate(true);                       // caso extremo: ahorro
        } else if (q.equals("high")) {
            b.setForceHighestSupportedBitrate(true);             // caso extremo: siempre al máximo
        } else if (q.startsWith("max:")) {
            // "max:720" caps height at 720 with width unbounded. The force flag below then picks
            // the highest bitrate under that cap. qualityDialog writes this mode only as "max:"
            // followed by an integer height.
            b.setMaxVideoSize(Integer.MAX_VALUE, Integer.parseInt(q.substring(4)));
            // Con tope fijado, pide la calidad más alta dentro del tope.
            b.setForceHighestSupportedBitrate(true);
        }
        // (en "auto" no se ponen reglas: el ABR elige libremente)
        // Idioma de audio y subtítulos
        String lang = prefs.getString("subLang", "off");
        // A null preference means no preferred audio language.
        b.setPreferredAudioLanguage(prefs.getString("audioLang", null));
        // "off" disables text tracks entirely. Any other value enables them; "any" sets no
        // preferred language, and undetermined-language tracks or tracks without default/forced
        // flags can still be chosen.
        if (lang.equals("off")) {
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        } else {
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            b.setPreferredTextLanguage(lang.equals("any") ? null : lang);
            b.setSelectUndeterminedTextLanguage(true);
            b.setIgnoredTextSelectionFlags(0);
        }
        selector.setParameters(b.build());
    }

    /**
     * "max:1080" gives "1080p". Any mode not recognised, "auto" included, shows as "Auto".
     */
    private String modeName(String q) {
        if (q.equals("low")) return I18n.t("Ahorro");
        if (q.equals("high")) return I18n.t("Máxima");
        if (q.startsWith("max:")) return q.substring(4) + "p";
        return "Auto";
    }

    /** Botón con icono y texto según la calidad activa. */
    private void updateQualityLabel() {
        String q = mode();
        String res = "";
        // Sin reproductor todavía no hay resolución que mostrar
        if (player != null && player.getVideoSize().height > 0) {
            // With mode "max:720" and a 720-line stream, the button reads the prefix, then "720p
            // (720p)".
            res = " (" + player.getVideoSize().height + "p)";   // resolución real que está entrando
        }
        ((Button) findViewById(R.id.quality)).setText(I18n.t("⚙ Calidad: ") + modeName(q) + res);
    }

    /** Mini-guía para menús planos: elegir calidad sin adivinar que significa cada opción. */
    private void qualityDialog() {
        // Resoluciones que ofrece ESTE canal (de su propio stream): si trae varias (p. ej.
        // 480p+720p+1080p) se verán al desplegar; si trae una sola, solo es un stream de calidad única.
        List<Integer> resolutions = new java.util.ArrayList<>();
        // Collects each distinct height among supported video tracks. The list stays empty with no
        // player or before tracks are known.
        if (player != null) {
            for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
                for (int i = 0; i < g.length; i++) {
                    if (!g.isTrackSupported(i)) continue;
                    Format f = g.getTrackFormat(i);
                    if (f.height > 0 && !resolutions.contains(f.height)) resolutions.add(f.height);
                }
            }
        }
        // Ascending order lists the fixed resolutions from lowest to highest, between "Ahorro" and
        // "Máxima".
        Collections.sort(resolutions);

        // modes and labels are parallel lists, and the click index w selects from both.
        List<String> modes = new java.util.ArrayList<>();
        List<String> labels = new java.util.ArrayList<>();
        modes.add("auto");
        labels.add(I18n.t("📶 Automática: se adapta a tu señal (recomendada)"));
        modes.add("low");
        labels.add(I18n.t("🐢 Ahorro: la más baja, carga rápido con poca señal"));
        for (int h : resolutions) {
            modes.add("max:" + h);
            labels.add("🎞️ " + h + "p" + tag(h));
        }
        modes.add("high");
        labels.add(I18n.t("🚀 Máxima: siempre la más alta (necesita buena señal)"));

        // A saved cap this channel does not offer, such as "max:1080" on a 720p-only stream, gives
        // -1, which becomes 0 and highlights Auto.
        int sel = Math.max(0, modes.indexOf(mode()));
        String title;
        if (resolutions.size() > 1) {
            title = I18n.t("Calidad · este canal tiene ") + resolutions.size() + I18n.t(" calidades");
        } else if (resolutions.size() == 1) {
            title = I18n.t("Calidad · este canal solo emite en ") + resolutions.get(0) + "p";
        } else {
            title = I18n.t("Calidad");
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(labels.toArray(new String[0]), sel, (d, w) -> {
                    // Saved once for every channel. applyQuality updates the running player's
                    // selector without rebuilding the player.
                    prefs.edit().putString("quality", modes.get(w)).apply();   // se guarda y aplica para todos
                    applyQuality();
                    updateQualityLabel();
                    showOsd(I18n.t("Calidad: ") + modeName(modes.get(w)) + I18n.t(" · se aplica a todos los canales"), 3000);
                    d.dismiss();
                })
                .setNegativeButton(I18n.t("Cerrar"), null)
                .show();
    }

    /**
     * Picks the first band the height fits into. For example, 540 gives " · SD" and 1440 gives the
     * 4K label.
     */
    private static String tag(int h) {
        if (h <= 240) return I18n.t(" · mínima, para muy poca señal");
        if (h <= 360) return I18n.t(" · baja");
        if (h <= 480) return I18n.t(" · media (SD)");
        if (h <= 576) return I18n.t(" · SD");
        if (h <= 720) return I18n.t(" · alta (HD)");
        if (h <= 1080) return I18n.t(" · Full HD");
        return I18n.t(" · 4K / UHD");
    }

    /** Idiomas de un tipo de pista DISPONIBLES en este canal (code, nombre). */
    private List<String[]> trackLangs(int type) {
        // One entry per distinct language code of the given track type, in track order. A null
        // language becomes "und". When a track has a label that differs from the localized name,
        // the label of the first track seen for that code is appended.
        List<String[]> langs = new java.util.ArrayList<>();
        if (player == null) return langs;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != type) continue;
            for (int i = 0; i < g.length; i++) {
                Format f = g.getTrackFormat(i);
                String code = f.language == null ? "und" : f.language;
                boolean dup = false;
                for (String[] l : langs) if (l[0].equals(code)) dup = true;
                if (!dup) {
                    String name = Langs.trackName(code);   // traducido al idioma de la app
                    if (f.label != null && !f.label.isEmpty()
                            && !f.label.equalsIgnoreCase(name)) {
                        name += " – " + f.label;
                    }
                    langs.add(new String[]{code, name});
                }
            }
        }
        return langs;
    }

    /** Subtítulos + idioma de audio. Solo muestra idiomas que el canal envía
     *  de verdad, más la opción de traducir. */
    private void subsDialog() {
        // Keys parallel the labels: "sub:<code>", "tr:<tag>" and "aud:<code>" carry the choice,
        // while "none" is only informational.
        final List<String> keys = new java.util.ArrayList<>();
        final List<String> labels = new java.util.ArrayList<>();
        List<String[]> subs = trackLangs(C.TRACK_TYPE_TEXT);
        List<String[]> audios = trackLangs(C.TRACK_TYPE_AUDIO);

        keys.add("sub:off");
        labels.add(I18n.t("🚫 Subtítulos desactivados"));
        // Translation choices appear only when the channel sends text tracks to translate from.
        if (subs.isEmpty()) {
            keys.add("none");
            labels.add(I18n.t("ℹ️ Este canal no envía subtítulos"));
        } else {
            for (String[] l : subs) {
                keys.add("sub:" + l[0]);
                labels.add(I18n.t("💬 Subtítulos: ") + l[1]);
            }
            // Traducir en vivo en el dispositivo (tras descargar el modelo del idioma)
            for (String[] t : TARGETS) {
                keys.add("tr:" + t[0]);
                labels.add(I18n.t("🌐 Traducir subtítulos al ") + t[1].toLowerCase());
            }
        }
        // A single audio language offers no choice, so audio entries are listed only from two up.
        if (audios.size() > 1) {   // idioma de audio, si el canal emite varios
            for (String[] l : audios) {
                keys.add("aud:" + l[0]);
                labels.add(I18n.t("🔊 Audio: ") + l[1]);
            }
        }
        // Marca la selección actual
        String trLang = prefs.getString("translate", "");
        // Translation takes precedence when set. A saved subLang with no matching entry, such as
        // "any", gives -1, and no item is checked.
        String cur = !trLang.isEmpty() ? "tr:" + trLang : "sub:" + prefs.getString("subLang", "off");
        int sel = keys.indexOf(cur);

        new android.app.AlertDialog.Builder(this)
                .setTitle(subs.isEmpty() ? I18n.t("Subtítulos e idioma")
                        : I18n.t("Subtítulos (") + subs.size() + I18n.t(" disponibles)"))
                .setSingleChoiceItems(labels.toArray(new String[0]), sel, (d, w) -> {
                    String key = keys.get(w);
                    SharedPreferences.Editor ed = prefs.edit();
                    // The informational row changes nothing and just closes the dialog.
                    if (key.equals("none")) { d.dismiss(); return; }
                    if (key.startsWith("sub:")) {
                        // Picking real subtitles clears "translate", so showCues returns to native
                        // rendering.
                        ed.putString("subLang", key.substring(4))
                                .putString("translate", "");        // subs reales cancelan la traducción
                        showOsd(key.equals("sub:off") ? I18n.t("Subtítulos desactivados")
                                : I18n.t("Subtítulos: ") + Langs.trackName(key.substring(4)), 2500);
                    } else if (key.startsWith("tr:")) {
                        // Translation needs an enabled text track. "off" becomes "any" so some
                        // track gets selected, while an already chosen language is kept as the
                        // source.
                        if (prefs.getString("subLang", "off").equals("off"))
                            ed.putString("subLang", "any");        // activa el rastreo de texto
                        ed.putString("translate", key.substring(3));
                        showOsd(I18n.t("Traduciendo subtítulos… la primera vez descarga el idioma (~30 MB)"), 5000);
                    } else if (key.startsWith("aud:")) {
                        ed.putString("audioLang", key.substring(4));
                        showOsd(I18n.t("Audio: ") + Langs.trackName(key.substring(4)), 2500);
                    }
                    ed.apply();
                    // Pushes the new prefs to the current selector at once. The translated line is
                    // hidden until the next cue arrives.
                    applyQuality();
                    tsub.setVisibility(View.GONE);
                    d.dismiss();
                })
                .setNegativeButton(I18n.t("Cerrar"), null)
                .show();
    }

    /** Cuando hay traducción activa, oculta los subtítulos nativos para no duplicar y
     *  traduce el texto del idioma de origen al elegido (on-device con ML Kit). */
    private void showCues(List<Cue> cues) {
        // Runs on every cue change. An empty target means no translation and leaves native
        // subtitles visible.
        String target = prefs.getString("translate", "");
        boolean translating = !target.isEmpty();
        if (view.getSubtitleView() != null)
            view.getSubtitleView().setVisibility(translating ? View.GONE : View.VISIBLE);
        if (!translating) { tsub.setVisibility(View.GONE); return; }

        StringBuilder sb = new StringBuilder();
        // Joins the text of all cues with newlines. A cue list with no text, as when a subtitle
        // ends, hides the line.
        for (Cue c : cues) {
            if (c.text != null) sb.append(sb.length() > 0 ? "\n" : "").append(c.text);
        }
        String text = sb.toString().trim();
        if (text.isEmpty()) { tsub.setVisibility(View.GONE); return; }

        // fromLanguageTag gives null for tags ML Kit does not support. An unknown source falls
        // back to English, and an unknown target shows the original text.
        String src = TranslateLanguage.fromLanguageTag(currentTextLang());
        String tgt = TranslateLanguage.fromLanguageTag(target);
        if (src == null) src = TranslateLanguage.ENGLISH;   // indeterminado → asume inglés
        if (tgt == null || src.equals(tgt)) {      // mismo idioma: muestra el original
            tsub.setText(text);
            tsub.setVisibility(View.VISIBLE);
            return;
        }

        String key = src + ">" + tgt;              // reutiliza y descarga el traductor
        // A new language pair closes the previous translator and opens one for the pair, starting
        // the model download early.
        if (!key.equals(translatorKey)) {
            if (translator != null) translator.close();
            translator = Translation.getClient(new TranslatorOptions.Builder()
                    .setSourceLanguage(src).setTargetLanguage(tgt).build());
            translatorKey = key;
            translator.downloadModelIfNeeded(new DownloadConditions.Builder().build());
        }

        // The chain uses this local reference. When the model is already present, the download
        // step completes and translate runs next; a download or translation failure shows the
        // untranslated text instead.
        final Translator t = translator;
        t.downloadModelIfNeeded(new DownloadConditions.Builder().build())
                .onSuccessTask(v -> t.translate(text))
                .addOnSuccessListener(translated -> {
                    tsub.setText(translated);
                    tsub.setVisibility(View.VISIBLE);
                })
                .addOnFailureListener(e -> {       // si falla la descarga, muestra el original
                    tsub.setText(text);
                    tsub.setVisibility(View.VISIBLE);
                });
    }

    /** Idioma de la pista de texto ACTUALMENTE seleccionada (con rastreo "any" no hay
     *  preferido: el idioma de la pista que el canal realmente está enviando). */
    private String currentTextLang() {
        // Returns the primary subtag of the first selected text track with a known language, so
        // "pt-BR" gives "pt". Null and "und" are skipped, and English is the fallback.
        if (player == null) return "en";
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_TEXT || !g.isSelected()) continue;
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSelected(i)) continue;
                String lang = g.getTrackFormat(i).language;
                if (lang != null && !lang.equals("und")) return lang.split("[-_]")[0];
            }
        }
        return "en";   // sin datos: se asume inglés
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the translator when the activity ends; the player itself was already released
        // in onStop.
        if (translator != null) translator.close();
    }

    /**
     * Matches Channel.num, not the list position, and takes the first match. With numbers 101 and
     * 102 in the list, typing 102 plays index 1.
     */
    private void goNumber(int num) {
        // No navega con el índice de la matriz: busca por el número real del canal
        final List<Channel> list = Store.playing;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).num == num) { retries = 0; index = i; play(); return; }
        }
        showOsd(I18n.t("No existe el canal") + " " + num, 2500);
    }

    private void updateFav() {
        // Leaves the star unchanged when the index does not point into the list.
        if (Store.playing.isEmpty() || index < 0 || index >= Store.playing.size()) return;
        boolean fav = Store.isFavorite(this, Store.playing.get(index));
        ((Button) findViewById(R.id.fav)).setText(fav ? "⭐" : "☆");
    }

    private void numberDialog() {
        // Only digits can be typed. An empty or unparseable entry is ignored by the catch below,
        // and the dialog simply closes.
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("1, 2, 3…");
        input.setTextSize(28);
        input.setGravity(android.view.Gravity.CENTER);
        new android.app.AlertDialog.Builder(this)
                .setTitle("🔢 " + I18n.t("Número de canal"))
                .setView(input)
                .setPositiveButton(I18n.t("Ir"), (d, w) -> {
                    try { goNumber(Integer.parseInt(input.getText().toString().trim())); }
                    catch (Exception ignored) {}
                })
                .setNegativeButton("✕", null)
                .show();
        input.requestFocus();
    }

    /**
     * Does nothing with zero or one channel. Otherwise it may step past an end, and play() wraps
     * the index.
     */
    private void zap(int step) {
        if (Store.playing.size() <= 1) return;   // solo si hay más de un canal
        retries = 0;
        index += step;
        play();
    }

    /**
     * A new message replaces the current one and restarts the timer, so the last caller's duration
     * wins.
     */
    private void showOsd(String text, long ms) {
        osd.setText(text);
        osd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, ms);
    }

    /** Reescala la imagen del player: estirar hasta llenar o ajustar (encuadre completo). */
    private void applyFill(Button btn, boolean fill) {
        // FILL stretches the picture to the whole view, ignoring aspect ratio; FIT keeps the full
        // frame. The button then names the mode the next press would switch to.
        view.setResizeMode(fill ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        btn.setText(I18n.t(fill ? "⛶ Ajustar imagen" : "⛶ Pantalla completa"));
    }

    /** Rearma el temporizador que oculta los controles a los 4 s. */
    private void bumpHide() {
        // Cancels any pending hide first, so only one 4 s countdown is ever pending.
        handler.removeCallbacks(autoHide);
        handler.postDelayed(autoHide, 4000);
    }

    /** Cualquier tecla o toque rearma el temporizador. */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent e) {
        // Only down events re-arm the timer, so a press and release count once. Keys still pass on
        // to normal dispatch.
        if (e.getAction() == android.view.KeyEvent.ACTION_DOWN) bumpHide();
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent e) {
        if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) bumpHide();
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean onKeyDown(int code, android.view.KeyEvent e) {
        // Teclado numérico: dígitos acumulados → salto al canal
        if (code >= android.view.KeyEvent.KEYCODE_0 && code <= android.view.KeyEvent.KEYCODE_9) {
            // Digit keycodes are consecutive, so KEYCODE_5 minus KEYCODE_0 gives 5. The OSD lasts
            // 1.6 s, just past the 1.5 s jump delay.
            digits.append(code - android.view.KeyEvent.KEYCODE_0);
            showOsd("🔢 " + digits, 1600);
            handler.removeCallbacks(goDigits);
            handler.postDelayed(goDigits, 1500);
            return true;
        }
        // ▲ canal siguiente · ▼ canal anterior — pero si el control del player está
        // visible, las flechas deben mover esos botones.
        if (code == android.view.KeyEvent.KEYCODE_DPAD_UP) {
            // While the controls are fully visible, up and down fall through to super so they move
            // focus between the control buttons.
            if (!view.isControllerFullyVisible()) { zap(+1); return true; }
        } else if (code == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
            if (!view.isControllerFullyVisible()) { zap(-1); return true; }
        } else if (code == android.view.KeyEvent.KEYCODE_CHANNEL_UP
                || code == android.view.KeyEvent.KEYCODE_MEDIA_NEXT
                || code == android.view.KeyEvent.KEYCODE_PAGE_UP) {
            // Channel, media and page keys always zap, even with the controls showing.
            zap(+1); return true;
        } else if (code == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN
                || code == android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || code == android.view.KeyEvent.KEYCODE_PAGE_DOWN) {
            zap(-1); return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Restores immersive mode after dialogs or system UI take focus away.
        if (hasFocus) hideSystemUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with Guard.stop in onPause, so it runs once per visible period.
        Session.watching = true;
        Guard.now(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Guard.stop(this);
        Session.watching = false;
        Session.markIdle(this, false);
    }
}
