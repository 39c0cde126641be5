package com.draneren.iptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Recibe avisos de pago (Yape, PayPal, Culqi) y los procesa con la cuenta de
 * administrador guardada en este teléfono. El resultado o el error se avisa
 * por notificación en el mismo teléfono.
 * Extras: texto / text / metodo.
 */
public class YapeReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent it) {
        String texto = ((it.getStringExtra("texto") + " " + it.getStringExtra("text"))
                .replace("null", "")).trim();
        if (texto.isEmpty()) return;
        // si el método no viene o no se reconoce, se deduce del texto
        String metodo = String.valueOf(it.getStringExtra("metodo")).trim().toLowerCase();
        if (!metodo.equals("paypal") && !metodo.equals("culqi") && !metodo.equals("yape")) {
            String t = texto.toLowerCase();
            metodo = t.contains("paypal") ? "paypal" : t.contains("culqi") ? "culqi" : "yape";
        }

        // misma notificación repetida en menos de 3 minutos → ignorar
        SharedPreferences sp = ctx.getSharedPreferences("yape", Context.MODE_PRIVATE);
        long ahora = System.currentTimeMillis();
        if (texto.equals(sp.getString("last", "")) && ahora - sp.getLong("at", 0) < 180000) return;
        sp.edit().putString("last", texto).putLong("at", ahora).apply();

        final String metodoF = metodo;
        // goAsync mantiene vivo el receiver hasta terminar el trabajo en segundo plano.
        final BroadcastReceiver.PendingResult pend = goAsync();
        new Thread(() -> {
            String msg;
            try {
                // usa la sesión de administrador guardada en este teléfono
                Api.load(ctx);
                SharedPreferences s = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
                String eml = s.getString("email", ""), pw = s.getString("pass", "");
                if (!Api.isAdminEmail(eml)) {
                    msg = I18n.t("Entra en Oreicl con tu cuenta de administrador en este móvil.");
                } else {
                    String idToken = Api.signIn(eml, pw).getString("idToken");
                    msg = Pay.handleNotification(idToken, texto, metodoF);
                }
            } catch (Exception e) {
                msg = "⚠️ " + Pay.label(metodoF) + ": " + Api.friendly(e);
            }
            if (msg != null) notify(ctx, msg);
            pend.finish();
        }).start();
    }

    /** Notificación local. */
    static void notify(Context ctx, String msg) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel("pagos", "Pagos Yape",
                    NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, "pagos")
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_star)
                .setContentTitle("Oreicl · Pagos")
                .setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setAutoCancel(true);
        b.setContentIntent(PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, LoginActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        try { nm.notify((int) (System.currentTimeMillis() % 100000), b.build()); }
        catch (Exception ignored) { }
    }
}
