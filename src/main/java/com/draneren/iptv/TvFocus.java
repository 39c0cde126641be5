/*
 * Scales the selected row of a ListView to 1.03 and back to 1 with 120 ms animations, both when
 * the selection moves and when the list gains or loses focus.
 */
package com.draneren.iptv;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Foco de TV: el ítem seleccionado se agranda levemente mientras la lista
 * tiene el foco.
 */
public class TvFocus {
    public static void zoom(ListView lv) {
        lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // last holds the row currently enlarged, so it can be shrunk back when the selection
            // moves away or is cleared.
            View last;
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (last != null && last != v)
                    last.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                if (v != null) v.animate().scaleX(1.03f).scaleY(1.03f).setDuration(120).start();
                last = v;
            }
            @Override public void onNothingSelected(AdapterView<?> p) {
                if (last != null) last.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                last = null;
            }
        });
        // On focus gain the current row grows, and on focus loss it shrinks. This replaces any
        // focus listener set on the list earlier.
        lv.setOnFocusChangeListener((v, has) -> {
            View s = lv.getSelectedView();
            if (s != null) s.animate().scaleX(has ? 1.03f : 1f).scaleY(has ? 1.03f : 1f)
                    .setDuration(120).start();
        });
    }
}
