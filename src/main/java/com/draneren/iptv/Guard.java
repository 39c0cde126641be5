package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/** Mientras una pantalla está visible, revalida la sesión (Session.verify) en segundo plano;
 *  si el servidor dice que ya no vale, cierra la sesión y vuelve al login con el motivo. */
public class Guard {
    static final long EVERY_MS = 60000;
    private static final Handler h = new Handler(Looper.getMainLooper());
    private static Runnable tick;

    public static void start(Activity a) {
        stop(a);
        tick = new Runnable() {
            @Override public void run() { now(a); h.postDelayed(this, EVERY_MS); }
        };
        tick.run();
    }

    public static void stop(Activity a) {
        if (tick != null) h.removeCallbacks(tick);
        tick = null;
    }

    /** Revalida ya, en un hilo aparte. */
    public static void now(Activity a) {
        new Thread(() -> {
            String why = Session.verify(a);
            if (why == null) return;
            a.runOnUiThread(() -> {
                if (a.isFinishing()) return;
                Session.logout(a);
                a.startActivity(new Intent(a, LoginActivity.class).putExtra("msg", why)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                a.finish();
            });
        }).start();
    }
}
