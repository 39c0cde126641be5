/*
 * Counts the channels of the world list by country code or by group on a background thread, then
 * lists each key with its count. Tapping one opens ChannelsActivity filtered by that key. The keys
 * list holds the raw keys in the same order as the labels, so a tapped position maps straight back
 * to its key.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Países (mode "countries") o categorías (mode "cats") del listado mundial; cada uno abre sus
 *  canales en ChannelsActivity. */
public class CatalogActivity extends Activity {
    private final List<String> keys = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_catalog);
        final boolean countries = "countries".equals(getIntent().getStringExtra("mode"));
        final String nav = countries ? "countries" : "cats";
        final String title = countries ? I18n.t("Países") : I18n.t("Categorías");
        ((TextView) findViewById(R.id.title)).setText(title);
        final TextView status = findViewById(R.id.status);
        status.setText(I18n.t("Descargando lista…"));
        ListView list = findViewById(R.id.list);
        TvFocus.zoom(list);
        // The title drops the trailing count, so "Peru (12)" becomes "Peru", while the filter uses
        // the raw key from keys.
        list.setOnItemClickListener((p, v, i, id) -> startActivity(new Intent(this, ChannelsActivity.class)
                .putExtra("title", ((String) p.getItemAtPosition(i)).replaceAll(" \\(\\d+\\)$", ""))
                .putExtra(countries ? "country" : "category", keys.get(i)).putExtra("nav", nav)));
        SideNav.wrap(this, nav);
        // FreeTV.world may download and parse the list, so counting runs off the UI thread.
        new Thread(() -> {
            // clave -> canales; "a;b" cuenta en a y en b
            Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Channel c : FreeTV.world(this))
                for (String k : (countries ? c.country : c.group).split(";"))
                    if (!k.trim().isEmpty()) counts.merge(k.trim(), 1, Integer::sum);
            runOnUiThread(() -> {
                findViewById(R.id.progress).setVisibility(View.GONE);
                List<String> labels = new ArrayList<>();
                keys.clear();
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    keys.add(e.getKey());
                    // Country keys become names in the app's language; an unknown code gives an
                    // empty name, and the raw key is shown instead.
                    String name = countries ? new Locale("", e.getKey()).getDisplayCountry(I18n.locale()) : e.getKey();
                    labels.add((name.isEmpty() ? e.getKey() : name) + " (" + e.getValue() + ")");
                }
                // The status line shows only when nothing was counted.
                status.setVisibility(labels.isEmpty() ? View.VISIBLE : View.GONE);
                if (labels.isEmpty()) status.setText(I18n.t("La lista está vacía o no es un M3U válido."));
                list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
                    @Override public View getView(int i, View v, ViewGroup g) {
                        TextView t = (TextView) super.getView(i, v, g);
                        t.setTextColor(0xFFEFF3F6); return t; }
                });
            });
        }).start();
    }

    /**
     * Guard revalidates the session only while this screen is in front.
     */
    @Override protected void onResume() { super.onResume(); Guard.start(this); }
    @Override protected void onPause() { super.onPause(); Guard.stop(this); }
}
