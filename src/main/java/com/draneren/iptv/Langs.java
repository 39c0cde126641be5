package com.draneren.iptv;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/** Idiomas de los canales como códigos ISO 639-2 ("spa", "eng"), separados por comas. */
public class Langs {
    private static final Map<String, String> BY_NAME = new HashMap<>();   // "spanish"/"español" -> "spa"

    /** Tabla de nombres (inglés y castellano) a código; se arma una sola vez. */
    public static synchronized void init(Context c) {
        if (!BY_NAME.isEmpty()) return;
        for (String two : Locale.getISOLanguages()) {
            Locale l = new Locale(two);
            try {
                String three = l.getISO3Language();
                BY_NAME.put(l.getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ROOT), three);
                BY_NAME.put(l.getDisplayLanguage(new Locale("es")).toLowerCase(Locale.ROOT), three);
                BY_NAME.put(two, three);
                BY_NAME.put(three, three);
            } catch (MissingResourceException ignored) { }
        }
    }

    /** Código de un idioma dado por nombre o por código de 2 o 3 letras; "" si no se reconoce. */
    static String code(String s) {
        String k = s.trim().toLowerCase(Locale.ROOT);
        String v = BY_NAME.get(k);
        return v != null ? v : "";
    }

    /** Idiomas del canal a partir de su tvg-language ("Spanish;English" -> "spa,eng"). */
    public static String of(Channel ch) {
        StringBuilder sb = new StringBuilder();
        for (String p : ch.langs.split("[;,]")) {
            String c = code(p);
            if (!c.isEmpty() && !split(sb.toString()).contains(c)) sb.append(sb.length() > 0 ? "," : "").append(c);
        }
        return sb.toString();
    }

    public static List<String> split(String langs) {
        List<String> out = new ArrayList<>();
        if (langs == null) return out;
        for (String p : langs.split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    /** Nombre del idioma en el idioma de la app; "" es "Sin idioma". */
    public static String name(String code) {
        if (code == null || code.isEmpty()) return I18n.t("Sin idioma");
        String n = new Locale(code).getDisplayLanguage(I18n.locale());
        return n.isEmpty() ? code : n.substring(0, 1).toUpperCase(I18n.locale()) + n.substring(1);
    }

    /** Nombre de una pista de audio o subtítulos (código de 2 o 3 letras, o "und"). */
    public static String trackName(String code) {
        if (code == null || code.isEmpty() || code.equals("und")) return I18n.t("Desconocido");
        return name(code.contains("-") ? code.substring(0, code.indexOf('-')) : code);
    }
}
