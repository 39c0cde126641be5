/*
 * Builds the radio screen in code: a title, a now-playing line, play/pause and stop buttons, and a
 * list of stations. The station list is parsed from the bundled radios.m3u on a background thread
 * and handed to the UI thread, which fills both `stations` and the adapter. Tapping a row passes
 * that station to RadioService.play. The activity listens to RadioService only between onResume
 * and onPause, and onRadioChanged redraws the label and buttons from RadioService's static state
 * each time it is called.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** Radio: las emisoras de assets/radios.m3u, que suenan con RadioService. */
public class RadioActivity extends Activity implements RadioService.Listener {
    /**
     * The click handler indexes this list by row position, so it must hold the same channels in
     * the same order as the adapter's names; it is only replaced on the UI thread.
     */
    private final List<Channel> stations = new ArrayList<>();
    private TextView now;
    private Button toggle, stop;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Converts 16dp to pixels; for example, a density of 2.0 gives 32 px of padding on every
        // side.
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p);
        root.setBackgroundResource(R.drawable.screen_bg);
        TextView title = new TextView(this);
        title.setText("📻 " + I18n.t("Radio"));
        title.setTextSize(26); title.setTextColor(0xFFFFFFFF);
        root.addView(title);
        TextView sub = new TextView(this);
        sub.setText(I18n.t("Las emisoras del Perú y del mundo"));
        sub.setTextColor(0xFF8B95A8);
        root.addView(sub);
        now = new TextView(this);
        now.setTextSize(16); now.setTextColor(0xFFFFD27A);
        now.setPadding(0, p, 0, p / 2);
        root.addView(now);
        LinearLayout bar = new LinearLayout(this);
        toggle = new Button(this); toggle.setBackgroundResource(R.drawable.btn_primary);
        toggle.setOnClickListener(v -> RadioService.toggle(this));
        stop = new Button(this); stop.setBackgroundResource(R.drawable.btn_outline);
        stop.setText("⏹ " + I18n.t("Detener"));
        stop.setOnClickListener(v -> RadioService.stop(this));
        bar.addView(toggle); bar.addView(stop);
        root.addView(bar);
        ListView list = new ListView(this);
        TvFocus.zoom(list);
        // Row position i maps straight into `stations`; no rows exist before the background load
        // sets an adapter.
        list.setOnItemClickListener((a, v, i, id) -> {
            Channel c = stations.get(i);
            RadioService.play(this, c.url, c.name, c.url, c.logo, c.group, c.group);
        });
        // A height of 0 with weight 1 lets the list take whatever space is left under the header
        // and the button bar.
        root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        new Thread(() -> {
            List<Channel> l;
            // Any failure to fetch or parse leaves an empty list instead of showing an error, so
            // the screen just shows no rows.
            try { l = M3U.parse(M3U.fetch(this, "asset:radios.m3u")); } catch (Exception e) { l = new ArrayList<>(); }
            final List<Channel> got = l;
            // `stations` and the adapter are swapped together on the UI thread, so a click never
            // sees a half-filled list.
            runOnUiThread(() -> {
                stations.clear(); stations.addAll(got);
                List<String> names = new ArrayList<>();
                // Drops the group suffix when the group is empty, giving "📻  Name  ·  Group" or
                // just "📻  Name"; the group must be non-null here.
                for (Channel c : got) names.add("📻  " + c.name + (c.group.isEmpty() ? "" : "  ·  " + c.group));
                list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
                    @Override public View getView(int i, View v, ViewGroup g) {
                        TextView t = (TextView) super.getView(i, v, g);
                        t.setTextColor(0xFFEFF3F6); return t; }
                });
            });
        }).start();
        // Paints the idle state once at creation; onResume paints again after registering the
        // listener.
        onRadioChanged();
    }

    /** Nombre, detalle y estado de la emisora cargada. */
    @Override public void onRadioChanged() {
        // Four label cases: nothing active shows the prompt, then connecting, playing with
        // RadioService.sub, or paused after the station name; both buttons hide when nothing is
        // active.
        boolean on = RadioService.active();
        now.setText(!on ? I18n.t("Elige una emisora")
                : RadioService.name + (RadioService.connecting ? "  ·  " + I18n.t("Conectando…")
                : RadioService.playing ? "  ·  ▶ " + RadioService.sub : "  ·  ⏸ " + I18n.t("En pausa")));
        toggle.setText(RadioService.playing ? "⏸ " + I18n.t("Pausa") : "▶ " + I18n.t("Reproducir"));
        toggle.setVisibility(on ? View.VISIBLE : View.GONE);
        stop.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Registers first and then repaints, so changes made while the screen was away show at once.
     */
    @Override protected void onResume() { super.onResume(); RadioService.addListener(this); onRadioChanged(); }
    @Override protected void onPause() { super.onPause(); RadioService.removeListener(this); }
}
