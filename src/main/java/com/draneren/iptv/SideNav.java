/*
 * Builds a vertical navigation column of icon rows, places it to the left of an activity's
 * existing content, and routes taps on those rows to screens. wrap takes the first child out of
 * the content frame and puts it in a horizontal LinearLayout after the column from build and a 1dp
 * divider. build adds one row through item for each fixed section and one for each entry in the
 * JSON array held in Remote.lists. Each row carries a target string such as "fav" or "list:<url>".
 * Tapping a row calls go, and intentFor turns a target into the Intent for its screen. For admins,
 * a long press on a list row runs deleteList, which rewrites Remote.lists on a background thread
 * and then recreates the activity.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Left navigation with icons. Admins can long-press an added list to delete it.
 */
public class SideNav {

    /**
     * SUB tints the icons and labels of rows that are not selected; ACCENT tints the selected
     * row's icon and draws the outline of a focused or pressed row.
     */
    static final int NAV = 0xFF080D18, SUB = 0xFF93A1BD, ACCENT = 0xFF38BDF8;

    static int dp(Activity a, float v) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 22dp at density 2.75
        // gives 60.5 + 0.5, which truncates to 61.
        return (int)(v * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Show labels only when the screen is wide enough. */
    static boolean labels(Activity a) {
        // At 800dp and wider the rail is 220dp with text labels; narrower screens get a 72dp rail
        // with icons only.
        return a.getResources().getConfiguration().screenWidthDp >= 800;
    }

    /** Replace the activity's content with sidenav + given content. */
    public static void wrap(Activity a, String current) {
        ViewGroup dec = a.findViewById(android.R.id.content);
        // Expects the layout to be set already, so the content frame has a child; only the first
        // child is moved.
        View content = dec.getChildAt(0);
        dec.removeView(content);
        LinearLayout root = new LinearLayout(a);
        root.setBackgroundColor(0xFF060A12);
        int w = dp(a, labels(a) ? 220 : 72);
        root.addView(build(a, current), new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
        View div = new View(a);
        div.setBackgroundColor(0xFF141D30);
        root.addView(div, new LinearLayout.LayoutParams(dp(a, 1), ViewGroup.LayoutParams.MATCH_PARENT));
        // Width 0 with weight 1 gives the content all the width left after the rail and the
        // divider.
        root.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        dec.addView(root);
    }

    public static View build(Activity a, String current) {
        boolean wide = labels(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(a, wide ? 14 : 8), dp(a, 18), dp(a, wide ? 14 : 8), dp(a, 14));

        // Header: logo
        LinearLayout head = new LinearLayout(a);
        head.setGravity(wide ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.logo);
        head.addView(logo, new LinearLayout.LayoutParams(dp(a, 38), dp(a, 38)));
        if (wide) {
            TextView name = new TextView(a);
            name.setText(Remote.appName(a));
            name.setTextSize(20);
            name.setTextColor(0xFFFFFFFF);
            name.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            name.setPadding(dp(a, 10), 0, 0, 0);
            head.addView(name);
        }
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.bottomMargin = dp(a, 14);
        col.addView(head, hp);

        item(a, col, wide, R.drawable.ic_home, I18n.t("Inicio"), "home", current);
        item(a, col, wide, R.drawable.ic_globe, I18n.t("Países"), "countries", current);
        item(a, col, wide, R.drawable.ic_grid, I18n.t("Categorías"), "cats", current);
        item(a, col, wide, R.drawable.ic_film, I18n.t("Cine clásico"), "classic", current);
        // The favourites count is read once while building, so the label keeps that number until
        // the rail is built again.
        item(a, col, wide, R.drawable.ic_star, I18n.t("Favoritos") + " (" + Store.favorites(a).size() + ")", "fav", current);
        item(a, col, wide, R.drawable.ic_broadcast, I18n.t("Todo el mundo"), "world", current);
        item(a, col, wide, R.drawable.ic_radio, I18n.t("Radio"), "radio", current);
        // Admin-added lists
        try {
            // Each entry is expected to be an object with "n" as its label and "u" as its URL. A
            // parse error or a non-object entry ends the loop quietly; list rows added before the
            // error stay, and the fixed rows that follow are still added.
            JSONArray lists = new JSONArray(Remote.lists);
            for (int i = 0; i < lists.length(); i++) {
                JSONObject l = lists.getJSONObject(i);
                item(a, col, wide, R.drawable.ic_list, l.optString("n"), "list:" + l.optString("u"), current);
            }
        } catch (Exception ignored) {}
        item(a, col, wide, R.drawable.ic_user, I18n.t("Mi cuenta"), "account", current);
        // The admin and reseller rows are checked separately, so both can appear, and both use the
        // same icon.
        if (Session.isAdmin()) item(a, col, wide, R.drawable.ic_admin, I18n.t("Panel"), "admin", current);
        if (Session.isReseller()) item(a, col, wide, R.drawable.ic_admin, I18n.t("Mis clientes"), "reseller", current);

        // Bottom: account info (wide only)
        if (wide && Session.account != null) {
            TextView info = new TextView(a);
            info.setText(I18n.t("Vence el") + " " + Session.date(Session.account.expires)
                    + "\n" + Session.account.devices.size() + "/" + Session.account.effMax() + " " + I18n.t("dispositivos"));
            info.setTextSize(12);
            info.setTextColor(0xFF7B89A6);
            info.setPadding(dp(a, 6), dp(a, 14), 0, 0);
            col.addView(info);
        }

        // Scroll so many entries never get cut off
        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(0xFF080D18);
        // The column wraps its content height inside the ScrollView, so a long set of lists
        // scrolls instead of being squeezed.
        scroll.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    private static void item(Activity a, LinearLayout col, boolean wide, int icon,
                             String text, String target, String current) {
        // Matching is exact, so to highlight a list row, current must be the full "list:" plus URL
        // string.
        boolean selected = target.equals(current);
        LinearLayout row = new LinearLayout(a);
        row.setGravity(wide ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
        row.setPadding(dp(a, wide ? 12 : 0), 0, dp(a, wide ? 10 : 0), 0);

        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFF12203A);
        focused.setCornerRadius(dp(a, 14));
        focused.setStroke(dp(a, 2), ACCENT);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xFF12203A);
        pill.setCornerRadius(dp(a, 14));
        // The first state set that matches wins, so the outlined focus/pressed look beats the
        // plain selected pill. The empty set matches every state, which is why the transparent
        // fallback goes last.
        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused}, focused);
        sel.addState(new int[]{android.R.attr.state_pressed}, focused);
        sel.addState(new int[]{android.R.attr.state_selected}, pill);
        sel.addState(new int[]{}, new ColorDrawable(0x00000000));
        row.setBackground(sel);
        // Puts the current row in state_selected so it shows the pill when it is not focused.
        row.setSelected(selected);
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(text);   // TalkBack reads the section name
        row.setOnClickListener(v -> go(a, target));
        // Admins can long-press an added list to delete it for everyone
        if (target.startsWith("list:") && Session.isAdmin()) {
            row.setOnLongClickListener(v -> {
                // substring(5) drops the five-character "list:" prefix and passes the bare URL.
                deleteList(a, target.substring(5), text);
                return true;
            });
        }

        ImageView iv = new ImageView(a);
        iv.setImageResource(icon);
        iv.setColorFilter(selected ? ACCENT : SUB);
        row.addView(iv, new LinearLayout.LayoutParams(dp(a, 22), dp(a, 22)));

        if (wide) {
            TextView tv = new TextView(a);
            tv.setText(text);
            tv.setTextSize(14.5f);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextColor(selected ? 0xFFFFFFFF : SUB);
            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            tv.setPadding(dp(a, 12), 0, 0, 0);
            // Width 0 with weight 1 lets the label fill the rest of the row and cut long names off
            // with an ellipsis.
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Every row is 46dp high, with a 4dp gap below it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 46));
        lp.bottomMargin = dp(a, 4);
        col.addView(row, lp);
    }

    /** Asks for confirmation, then removes the list from the shared config. */
    public static void deleteList(Activity a, String url, String name) {
        // Repeats the admin check, because this method is public and can be called without the
        // long-press guard.
        if (!Session.isAdmin()) return;
        new AlertDialog.Builder(a).setTitle(I18n.t("¿Borrar la lista \"") + name + "\"?")
                .setMessage(I18n.t("Se quitará del menú de todos tus clientes."))
                .setPositiveButton(I18n.t("Borrar"), (d, w) -> new Thread(() -> {
                    try {
                        Remote.loadConfig(Session.idToken);
                        JSONArray lists = new JSONArray(Remote.lists);
                        JSONArray kept = new JSONArray();
                        // Drops every entry whose "u" equals the URL, so duplicates go too.
                        // Entries without "u" read as an empty string and are kept unless the URL
                        // is empty as well.
                        for (int i = 0; i < lists.length(); i++)
                            if (!lists.getJSONObject(i).optString("u").equals(url)) kept.put(lists.getJSONObject(i));
                        // The filtered array becomes the new Remote.lists, and saveConfig is
                        // called only after that.
                        Remote.lists = kept.toString();
                        Remote.saveConfig(Session.idToken);
                        a.runOnUiThread(() -> {
                            Toast.makeText(a, I18n.t("Lista borrada para todos"), Toast.LENGTH_LONG).show();
                            // recreate rebuilds the activity, so the rail is built again without
                            // the deleted row.
                            a.recreate();
                        });
                    } catch (Exception e) {
                        // A failure in loading, parsing or saving shows Api.friendly's message and
                        // does not recreate the activity.
                        a.runOnUiThread(() -> Toast.makeText(a, Api.friendly(e), Toast.LENGTH_LONG).show());
                    }
                }).start())
                .setNegativeButton(I18n.t("Cancelar"), null)
                .show();
    }

    public static void go(Activity from, String target) {
        // Inside MainActivity no new activity starts; the section is swapped in place.
        if (from instanceof MainActivity) {
            // Stay inside the home shell; just swap the content to the section.
            ((MainActivity) from).openSection(target);
            return;
        }
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity, closes the activities
        // above it and hands it the "go" extra. The new target reaches it through that Intent and
        // no second copy is started.
        Intent i = new Intent(from, MainActivity.class).putExtra("go", target)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        from.startActivity(i);
        // Together with FLAG_ACTIVITY_NO_ANIMATION, this makes the switch look instant.
        from.overridePendingTransition(0, 0);
    }

    public static Intent intentFor(Activity a, String target) {
        switch (target) {
            // home and account get null, meaning no separate activity; unknown targets also fall
            // through to null.
            case "home": return null;
            case "account": return null;
            case "admin": return new Intent(a, AdminActivity.class);
            case "reseller": return new Intent(a, ResellerActivity.class);
            case "countries": return new Intent(a, CatalogActivity.class).putExtra("mode", "countries");
            case "cats": return new Intent(a, CatalogActivity.class).putExtra("mode", "cats");
            case "classic": return new Intent(a, ChannelsActivity.class)
                    .putExtra("title", I18n.t("Cine clásico")).putExtra("url", "asset:cine_clasico.m3u").putExtra("nav", "classic");
            case "world": return new Intent(a, ChannelsActivity.class)
                    .putExtra("title", I18n.t("Todos los canales del mundo")).putExtra("url", Store.PRESETS[0][1])
                    .putExtra("everything", true).putExtra("nav", "world");
            case "fav": return new Intent(a, ChannelsActivity.class)
                    .putExtra("title", I18n.t("Favoritos")).putExtra("favorites", true).putExtra("nav", "fav");
            case "radio": return new Intent(a, RadioActivity.class);
            default:
                if (target.startsWith("list:")) {
                    String url = target.substring(5);
                    // The translated "Lista" is the title if no entry matches or the JSON fails to
                    // parse. If several entries share the URL, the last one's name is used.
                    String name = I18n.t("Lista");
                    try {
                        JSONArray lists = new JSONArray(Remote.lists);
                        for (int i = 0; i < lists.length(); i++)
                            if (lists.getJSONObject(i).optString("u").equals(url)) name = lists.getJSONObject(i).optString("n");
                    } catch (Exception ignored) {}
                    return new Intent(a, ChannelsActivity.class).putExtra("title", name)
                            .putExtra("url", url).putExtra("nav", target);
                }
                return null;
        }
    }
}
