package com.draneren.iptv;

import java.text.Normalizer;
import java.util.List;

/** Números de canal para el marcado numérico. */
public class Numbering {
    /** Numera 1, 2, 3… en el orden de la lista; con país, los canales de ese país van primero. */
    public static List<Channel> assign(List<Channel> list, String country) {
        List<Channel> out = new java.util.ArrayList<>();
        if (country != null)
            for (Channel c : list) if (FreeTV.has(c.country, country)) out.add(c);
        for (Channel c : list) if (!out.contains(c)) out.add(c);
        for (int i = 0; i < out.size(); i++) out.get(i).num = i + 1;
        return out;
    }

    /** Nombre sin acentos, sin lo que va entre paréntesis/corchetes y sin espacios repetidos. */
    public static String norm(String name) {
        String n = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.replaceAll("\\(.*?\\)|\\[.*?\\]", " ").replaceAll("\\s+", " ").trim();
    }
}
