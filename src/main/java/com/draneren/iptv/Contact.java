package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** "Contáctame": abre WhatsApp con el número del administrador (el de Yape en la config). */
public class Contact {
    public static void open(Activity a) {
        String digits = Remote.yapeNumber.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            Toast.makeText(a, I18n.t("No hay un contacto configurado"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (digits.length() == 9) digits = "51" + digits;   // celular peruano sin prefijo
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits)));
        } catch (Exception e) {
            Toast.makeText(a, I18n.t("No hay un contacto configurado"), Toast.LENGTH_SHORT).show();
        }
    }
}
