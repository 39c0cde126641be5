package com.draneren.iptv;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Canales gratuitos del listado mundial (Store.PRESETS) que se suman por país o categoría. */
public class FreeTV {
    private static String world;   // texto del listado mundial, descargado una vez por proceso

    /** Canales nuevos del listado mundial (quien los recibe puede cambiarlos); vacía si no se
     *  pudo leer. */
    static List<Channel> world(Context c) {
        synchronized (FreeTV.class) {
            if (world == null) {
                try { world = M3U.fetch(c, Store.PRESETS[0][1]); } catch (Exception e) { return new java.util.ArrayList<>(); }
            }
        }
        return M3U.parse(world);
    }

    /** ¿El valor "a;b;c" contiene la clave (sin distinguir mayúsculas)? */
    static boolean has(String values, String key) {
        for (String v : values.split(";"))
            if (v.trim().equalsIgnoreCase(key)) return true;
        return false;
    }

    /** Añade a list los canales del listado mundial de ese país o categoría (o todos con
     *  everything) que aún no estén por su URL. */
    public static void merge(Context c, List<Channel> list, String country, String category, boolean everything) {
        Set<String> urls = new HashSet<>();
        for (Channel ch : list) urls.add(ch.url);
        for (Channel ch : world(c)) {
            boolean ok = everything
                    || (country != null && has(ch.country, country.toUpperCase(Locale.ROOT)))
                    || (category != null && has(ch.group, category));
            if (ok && urls.add(ch.url)) list.add(ch);
        }
    }
}
