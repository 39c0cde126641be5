/*
 * Records uncaught exceptions as a short text report in SharedPreferences, then hands them on to
 * the handler that was installed before. onCreate installs the recorder. showLastCrash is then
 * called from an Activity to show the report once, in a scrolling selectable dialog that can copy
 * it to the clipboard.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Application propia: captura excepciones no capturadas y guarda stack trace
 *  + versión + dispositivo en SharedPreferences antes de pasarlas al manejador
 *  anterior. showLastCrash lo muestra después en un diálogo con botón Copiar. */
public class OreiclApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        I18n.init(this);   // idioma guardado de la app
        // The previous handler is kept so the platform's normal crash handling still runs after
        // the report is saved.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String ver = "?";
                // If the version lookup fails, the report shows v?.
                try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ig) {}
                String msg = "v" + ver + " · " + android.os.Build.MANUFACTURER + " "
                        + android.os.Build.MODEL + " · Android " + android.os.Build.VERSION.RELEASE
                        + "\n" + sw;
                // Keeps only the first 4000 characters, so a deep stack trace is cut at the end.
                if (msg.length() > 4000) msg = msg.substring(0, 4000);
                // commit writes synchronously, so the report is stored before the process dies.
                getSharedPreferences("crash", MODE_PRIVATE).edit().putString("last", msg).commit();
            } catch (Throwable ignore) {}
            if (prev != null) prev.uncaughtException(thread, e);
        });
    }

    /** Si hay un crash guardado, lo muestra (una sola vez). */
    public static void showLastCrash(final Activity a) {
        android.content.SharedPreferences sp = a.getSharedPreferences("crash", MODE_PRIVATE);
        final String msg = sp.getString("last", null);
        if (msg == null) return;
        // The report is removed before the dialog opens, so it appears only once even if the
        // dialog is dismissed.
        sp.edit().remove("last").apply();
        android.widget.TextView tv = new android.widget.TextView(a);
        tv.setText(msg);
        tv.setTextSize(11f);
        tv.setTextIsSelectable(true);
        int p = (int) (16 * a.getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        android.widget.ScrollView sv = new android.widget.ScrollView(a);
        sv.addView(tv);
        new AlertDialog.Builder(a)
            .setTitle(I18n.t("La app se cerró por un error"))
            .setView(sv)
            .setPositiveButton(I18n.t("Copiar"), (d, w) -> {
                android.content.ClipboardManager cm = (android.content.ClipboardManager)
                        a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                // Copying does nothing if the clipboard service is unavailable.
                if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("error", msg));
            })
            .setNegativeButton(I18n.t("Cerrar"), null)
            .show();
    }
}
