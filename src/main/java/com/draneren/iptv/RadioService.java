/*
 * Plays an internet radio stream inside a foreground service and publishes its state in static
 * fields that any screen can read. Activities call the static play, toggle, stop or pause helpers,
 * which send action intents to onStartCommand. PLAY copies the station fields, posts the
 * notification and builds a new ExoPlayer, and the player's callbacks then keep playing,
 * connecting and the sub line up to date. Every state change ends in changed(), which runs the
 * registered listeners on the main thread, while foreground() redraws the notification from the
 * same static fields. finishRadio() releases the player, clears the state so active() turns false,
 * and stops the service.
 */
package com.draneren.iptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reproductor de radio en segundo plano. Se apoya en ExoPlayer y mantiene un servicio
 * en primer plano con notificación de medios para que siga sonando con la pantalla apagada.
 *
 * Estado global: `RadioService.id` (null = no hay radio).
 */
public class RadioService extends Service {

    /**
     * Action strings that onStartCommand dispatches on; the notification buttons reuse TOGGLE and
     * STOP, so they behave like the static helpers.
     */
    public static final String PLAY = "radio.PLAY";
    public static final String TOGGLE = "radio.TOGGLE";
    public static final String STOP = "radio.STOP";

    /**
     * Channel id that foreground() creates only when it is missing.
     */
    private static final String CH = "oreicl_radio";
    /**
     * Single notification id, so each foreground() call replaces the same notification instead of
     * adding another.
     */
    private static final int NOTIF = 7701;

    /** Estado compartido con la app. */
    public static String id, name, url, logo, alt, tags;
    /**
     * playing mirrors the player's play-when-ready flag; connecting stays true from PLAY until the
     * first READY state; sub is the notification's second line: connecting text, live label or
     * current song.
     */
    public static boolean playing, connecting;
    public static String sub = "";

    /** Hay una radio cargada (sonando, en pausa o conectando). */
    public static boolean active() { return id != null; }

    /** Quien quiere enterarse de los cambios. */
    public interface Listener { void onRadioChanged(); }
    private static final List<Listener> listeners = new ArrayList<>();
    /**
     * A listener that is already present is not added again, so registering twice still gives one
     * callback per change.
     */
    public static void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public static void removeListener(Listener l) { listeners.remove(l); }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static void changed() {
        // Callbacks always run on the main looper whatever thread changed the state, and they
        // iterate over a copy so a listener can remove itself inside onRadioChanged without
        // breaking the loop.
        main.post(() -> { for (Listener l : new ArrayList<>(listeners)) l.onRadioChanged(); });
    }

    private ExoPlayer player;

    // ===== API estática para controlarlo desde las Activity =====

    public static void play(Context c, String id, String name, String url, String logo, String alt, String tags) {
        // Station data travels as intent extras; onStartCommand copies them into the static
        // fields.
        Intent i = new Intent(c, RadioService.class).setAction(PLAY)
            .putExtra("id", id).putExtra("name", name).putExtra("url", url)
            .putExtra("logo", logo).putExtra("alt", alt).putExtra("tags", tags);
        // From API 26 this start obliges the service to call startForeground soon; the PLAY branch
        // does so through foreground() before building the player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
    }
    public static void toggle(Context c) {
        // With no station loaded there is nothing to control, so toggle and stop do nothing.
        if (!active()) return;
        c.startService(new Intent(c, RadioService.class).setAction(TOGGLE));
    }
    public static void stop(Context c) {
        if (!active()) return;
        c.startService(new Intent(c, RadioService.class).setAction(STOP));
    }
    /** Pausar solo si está sonando. */
    public static void pause(Context c) {
        // Sends TOGGLE only while playing is true, so calling pause on a paused radio cannot
        // resume it by flipping the state.
        if (!active() || !playing) return;
        toggle(c);
    }

    // ===== Ciclo de vida =====

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes to the STOP branch below, so the service shuts down instead of
        // running without a station.
        String action = intent == null ? null : intent.getAction();
        if (PLAY.equals(action)) {
            id = intent.getStringExtra("id");
            name = intent.getStringExtra("name");
            url = intent.getStringExtra("url");
            logo = intent.getStringExtra("logo");
            alt = intent.getStringExtra("alt");
            tags = intent.getStringExtra("tags");
            // tags must not be null because the READY callback calls tags.isEmpty().
            if (tags == null) tags = "";
            // State is set before foreground() so the first notification already shows the
            // connecting text and a pause button.
            playing = true;
            connecting = true;
            sub = I18n.t("Conectando…");
            foreground();
            start();
        } else if (TOGGLE.equals(action)) {
            // Without a player, for example after a failed start, TOGGLE is ignored.
            if (player != null) {
                // Flips the player's own flag rather than the static one; onPlayWhenReadyChanged
                // then sets playing to the same value.
                playing = !player.getPlayWhenReady();
                player.setPlayWhenReady(playing);
                foreground();
                changed();
            }
        } else if (STOP.equals(action) || intent == null) {
            finishRadio();
        }
        // The system will not recreate the service after killing it, so a station only comes back
        // through a new PLAY.
        return START_NOT_STICKY;
    }

    private void start() {
        // A second PLAY replaces the running stream: the old player is released before the new one
        // is built.
        releasePlayer();
        try {
            // Connect timeout 12 s, read timeout 20 s; cross-protocol redirects let an http
            // address redirect to https and back.
            DefaultHttpDataSource.Factory ds = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12000).setReadTimeoutMs(20000)
                .setUserAgent("Oreicl/1.0 (Android; https://app-main.example)");
            // The true flag makes the player handle audio focus, WAKE_MODE_NETWORK keeps CPU and
            // Wi-Fi awake with the screen off, and noisy handling pauses when headphones are
            // unplugged.
            player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(ds))
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setHandleAudioBecomingNoisy(true)
                .build();

            MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(url));
            String lower = url.toLowerCase(Locale.ROOT);
            // Any URL containing m3u8 anywhere, such as a playlist path followed by a query
            // string, is forced to HLS; other URLs are left to the media source factory to detect.
            if (lower.contains("m3u8")) mb.setMimeType(MimeTypes.APPLICATION_M3U8);
            player.setMediaItem(mb.build());

            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int s) {
                    // Only the first READY after PLAY rewrites the subtitle, so later READY states
                    // after rebuffering keep a song title in place. With tags "Pop" the line is "●
                    // ", the translated live label, then " · Pop"; with empty tags it ends after
                    // the label.
                    if (s == Player.STATE_READY && connecting) {
                        connecting = false;
                        sub = "● " + I18n.t("EN VIVO") + (tags.isEmpty() ? "" : " · " + tags);
                        foreground();
                        changed();
                    }
                }
                @Override public void onIsPlayingChanged(boolean p) { changed(); }
                @Override public void onPlayWhenReadyChanged(boolean r, int reason) {
                    // playing follows the player, including pauses from focus loss or unplugged
                    // headphones, so the notification button and listeners stay in step.
                    playing = r;
                    foreground();
                    changed();
                }
                // El título de la canción llega en los metadatos del stream.
                @Override public void onMediaMetadataChanged(MediaMetadata md) {
                    // title is preferred over displayTitle; after trimming, a value of one
                    // character or less is ignored and the previous subtitle stays.
                    CharSequence t = md.title != null ? md.title : md.displayTitle;
                    if (t != null && t.toString().trim().length() > 1) {
                        sub = "♪ " + t.toString().trim();
                        foreground();
                        changed();
                    }
                }
                @Override public void onPlayerError(PlaybackException error) {
                    // The toast is posted to the main handler, then finishRadio clears the state
                    // so no screen keeps showing the failed station.
                    main.post(() -> Toast.makeText(RadioService.this,
                        I18n.t("Esta emisora no responde ahora. Prueba otra."), Toast.LENGTH_LONG).show());
                    finishRadio();
                }
            });

            // Play-when-ready is set before prepare so sound starts as soon as enough data is
            // buffered.
            player.setPlayWhenReady(true);
            player.prepare();
        } catch (Exception e) {
            // Any setup failure, including a null url reaching toLowerCase, ends the radio; the
            // return skips a second changed() because finishRadio already sent one.
            finishRadio();
            return;
        }
        changed();
    }

    /** Pone (o actualiza) la notificación persistente de radio en primer plano. */
    private void foreground() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows the notification without sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(
                    CH, I18n.t("Radio en vivo"), NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }

            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent's extras; FLAG_IMMUTABLE is
            // added only from API 23, where it exists.
            int fl = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Request codes 1, 2 and 3 keep the three PendingIntents distinct.
            PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, RadioActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), fl);
            PendingIntent ptoggle = PendingIntent.getService(this, 2,
                new Intent(this, RadioService.class).setAction(TOGGLE), fl);
            PendingIntent pstop = PendingIntent.getService(this, 3,
                new Intent(this, RadioService.class).setAction(STOP), fl);

            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
            // The title falls back to a fixed label when name is null, and the notification is
            // marked ongoing only while playing.
            b.setSmallIcon(R.drawable.ic_radio)
                .setContentTitle("📻 " + (name == null ? "Radio" : name))
                .setContentText(sub)
                .setContentIntent(open)
                .setOngoing(playing)
                .setShowWhen(false)
                .setColor(0xFF38BDF8)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
            // Action 0 is the toggle, labelled from the current playing flag, and action 1 is
            // stop; setShowActionsInCompactView(0, 1) depends on this order.
            b.addAction(new Notification.Action.Builder(null,
                I18n.t(playing ? "Pausa" : "Reanudar"), ptoggle).build());
            b.addAction(new Notification.Action.Builder(null, I18n.t("Detener"), pstop).build());

            b.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1));
            Notification n = b.build();
            // API 29 and later take the foreground service type as well, here media playback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF, n);
            }
        } catch (Exception ignored) { /* la notificación no debe tirar la app */ }
    }

    private void finishRadio() {
        releasePlayer();
        // logo, alt and tags keep their values; id turning null is what makes active() false.
        id = null; url = null; name = null; playing = false; connecting = false;
        sub = "";
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification; before API 24 the boolean form
            // does the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Exception ignored) {}
        // changed() comes last so listeners see the cleared state.
        stopSelf();
        changed();
    }

    private void releasePlayer() {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            // Clearing the field lets TOGGLE and later releases see that no player exists.
            player = null;
        }
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
    }

    @Override public void onDestroy() {
        releasePlayer();
        // If the service is destroyed without finishRadio, id and playing are cleared here so
        // listeners stop showing a loaded station; the other fields keep their values.
        if (id != null) { id = null; playing = false; changed(); }
        super.onDestroy();
    }
}
