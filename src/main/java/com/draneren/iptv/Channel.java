package com.draneren.iptv;

/** Un canal de un listado M3U. Los textos nunca son null (salvo userAgent / referrer). */
public class Channel {
    public String name = "", url = "", group = "", logo = "";
    public String country = "";                 // tvg-country, p. ej. "PE" o "PE;AR"
    public String userAgent, referrer;          // #EXTVLCOPT; null si no vienen
    public int num;                             // número para el marcado
    public String langs = "";                   // tvg-language; Langs.of lo deja en códigos "spa,eng"
    public String brandLogo = "", badge = "";   // logo prestado de la marca y su número
}
