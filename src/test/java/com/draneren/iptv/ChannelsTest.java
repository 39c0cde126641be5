/*
 * Robolectric tests for playlist parsing, channel numbering and the channel screens. Before each
 * test, Stub starts a local server, and the first Store preset is pointed at a freshly served copy
 * of WORLD. The catalog screens therefore read three known channels: América Noticias (PE), Gol
 * Perú (PE and AR) and Rai News (IT). The tests drive real activities, wait for background loads
 * with Stub.until, and follow the Intents they start from catalog to list to player.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Playlist parsing, the catalog of countries and categories, and the channel list. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * Gol Perú has no tvg-logo and two EXTVLCOPT lines between its EXTINF and its URL, which is
     * what the parse test reads back.
     */
    static final String WORLD = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-country=\"PE\" tvg-language=\"Spanish\" tvg-logo=\"http://x/a.png\" group-title=\"News\",América Noticias\n"
            + "http://localhost:1/a.m3u8\n"
            + "#EXTINF:-1 tvg-country=\"PE;AR\" tvg-language=\"Spanish;English\" group-title=\"Sports\",Gol Perú\n"
            + "#EXTVLCOPT:http-user-agent=Mozilla/5\n#EXTVLCOPT:http-referrer=http://ref/\n"
            + "http://localhost:1/b.m3u8\n"
            + "#EXTINF:-1 tvg-country=\"IT\" tvg-language=\"Italian\" group-title=\"News\",Rai News\n"
            + "http://localhost:1/c.m3u8\n";
    private Application app;

    @Before public void up() throws Exception {
        Stub.start();
        app = RuntimeEnvironment.getApplication();
        // The nanoTime in the path gives each test its own URL.
        Store.PRESETS[0][1] = Stub.serve("/world" + System.nanoTime() + ".m3u", WORLD, 0);
    }

    @Test public void parseReadsAttributesOptionsAndLanguages() {
        List<Channel> l = M3U.parse(WORLD);
        assertEquals(3, l.size());
        Channel gol = l.get(1);
        assertEquals("Gol Perú", gol.name);
        assertEquals("Sports", gol.group);
        assertEquals("Mozilla/5", gol.userAgent);
        assertEquals("http://ref/", gol.referrer);
        // A missing logo comes back as "", while a missing user agent stays null.
        assertEquals("", gol.logo);
        assertNull(l.get(0).userAgent);
        Langs.init(app);
        // "Spanish;English" becomes ISO 639-2 codes joined with a comma.
        assertEquals("spa,eng", Langs.of(gol));
        assertEquals(Arrays.asList("spa", "eng"), Langs.split("spa,eng"));
        // Text that is not a playlist yields an empty list rather than an exception.
        assertTrue(M3U.parse("<html>not a playlist</html>").isEmpty());
        // dialing numbers: the country's channels first
        List<Channel> n = Numbering.assign(l, "IT");
        // Rai News, third in the list, is the only IT channel, so it becomes number 1; the other
        // two keep list order as 2 and 3.
        assertEquals("Rai News", n.get(0).name);
        assertEquals(1, n.get(0).num);
        // The bracketed and parenthesized parts turn into spaces, which are then collapsed and
        // trimmed: "Canal (1080p) [Geo]" becomes "Canal".
        assertEquals("Canal", Numbering.norm("Canal (1080p) [Geo]"));
    }

    private ListView list(ChannelsActivity a) { return a.findViewById(R.id.list); }

    @Test public void categoriesOpenTheirChannelsAndSearchStarAndDialWork() {
        CatalogActivity cat = Robolectric.buildActivity(CatalogActivity.class,
                new Intent(app, CatalogActivity.class).putExtra("mode", "cats")).setup().get();
        ListView groups = cat.findViewById(R.id.list);
        // WORLD has two groups, News with 2 channels and Sports with 1; each label carries its
        // count.
        assertTrue(Stub.until(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2, 10000));
        assertEquals("News (2)", groups.getAdapter().getItem(0));
        shadowOf(groups).performItemClick(0);
        Intent open = shadowOf(cat).getNextStartedActivity();
        assertEquals("News", open.getStringExtra("category"));

        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class, open).setup().get();
        assertTrue(Stub.until(() -> list(a).getAdapter().getCount() == 2, 10000));
        ((EditText) a.findViewById(R.id.search)).setText("rai");
        assertEquals(1, list(a).getAdapter().getCount());
        ((EditText) a.findViewById(R.id.search)).setText("12345678901");   // more digits than an int holds
        // Eleven digits do not fit in an int; the search must match nothing instead of failing.
        assertEquals(0, list(a).getAdapter().getCount());
        ((EditText) a.findViewById(R.id.search)).setText("");

        // long press stars a channel; the favourites screen then lists it
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 1, 1);
        ChannelsActivity fav = Robolectric.buildActivity(ChannelsActivity.class,
                new Intent(app, ChannelsActivity.class).putExtra("favorites", true)).setup().get();
        assertEquals(1, list(fav).getAdapter().getCount());
        assertEquals("Rai News", ((Channel) list(fav).getAdapter().getItem(0)).name);

        // dialing 2 opens channel number 2
        Stub.dial(a, "2");
        // A condition that is never true just waits 1.7 s for the dialled number to act.
        Stub.until(() -> false, 1700);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player's index points into Store.playing, at the channel numbered 2.
        assertEquals(2, Store.playing.get(play.getIntExtra("index", -1)).num);
        Stub.dial(a, "12345678901");
        // The out-of-range number ends in a toast naming it, not a crash.
        assertTrue(Stub.until(() -> "No existe el canal 12345678901".equals(ShadowToast.getTextOfLatestToast()), 6000));
    }

    /**
     * On a wide screen the list opens a preview; this checks that a list arriving while paused
     * does not start streaming until resume.
     */
    @Test @Config(qualifiers = "w900dp-h600dp")
    public void widePreviewOfAListThatArrivesWhilePausedWaitsForTheScreenToReturn() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // The playlist is served with a 1000 ms delay, and Stub.streams records each stream
        // request in `seen`.
        String list = Stub.serve("/slow.m3u", "#EXTM3U\n#EXTINF:-1,Uno\n" + Stub.streams(seen) + "/uno.ts\n", 1000);
        ActivityController<ChannelsActivity> c = Robolectric.buildActivity(ChannelsActivity.class,
                new Intent(app, ChannelsActivity.class).putExtra("url", list)).setup();
        c.pause();
        assertTrue(Stub.until(() -> list(c.get()).getAdapter().getCount() == 1, 10000));
        Stub.until(() -> false, 1500);
        // After 1.5 s more, still no stream request was made while the screen was paused.
        assertTrue(seen.isEmpty());
        c.resume();
        assertTrue(Stub.until(() -> !seen.isEmpty(), 10000));
    }

    @Test public void countriesListTheirCodesAndOpenThatCountry() {
        CatalogActivity cat = Robolectric.buildActivity(CatalogActivity.class,
                new Intent(app, CatalogActivity.class).putExtra("mode", "countries")).setup().get();
        ListView l = cat.findViewById(R.id.list);
        // WORLD yields three countries; the test expects row 2 to be PE.
        assertTrue(Stub.until(() -> l.getAdapter() != null && l.getAdapter().getCount() == 3, 10000));
        shadowOf(l).performItemClick(2);
        Intent open = shadowOf(cat).getNextStartedActivity();
        assertEquals("PE", open.getStringExtra("country"));
        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class, open).setup().get();
        // PE opens América Noticias and Gol Perú, since a country list of "PE;AR" still matches
        // PE.
        assertTrue(Stub.until(() -> list(a).getAdapter().getCount() == 2, 10000));
    }

    @Test public void classicCinemaAssetOpens() {
        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class,
                SideNav.intentFor(Robolectric.buildActivity(LoginActivity.class).get(), "classic")).setup().get();
        assertTrue(Stub.until(() -> list(a).getAdapter().getCount() == 3, 10000));
    }

    @Test public void emptyAndBrokenPlaylistsSayWhy() throws Exception {
        // An empty body must produce a status mentioning "vacía", and a path never served must
        // report HTTP 404.
        String empty = Stub.serve("/empty.m3u", "", 0);
        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class,
                new Intent(app, ChannelsActivity.class).putExtra("url", empty)).setup().get();
        TextView status = a.findViewById(R.id.status);
        assertTrue(Stub.until(() -> status.getText().toString().contains("vacía"), 10000));
        ChannelsActivity b = Robolectric.buildActivity(ChannelsActivity.class,
                new Intent(app, ChannelsActivity.class).putExtra("url", empty.replace("/empty.m3u", "/missing.m3u"))).setup().get();
        TextView st = b.findViewById(R.id.status);
        assertTrue(Stub.until(() -> st.getText().toString().startsWith("❌ No se pudo cargar la lista: HTTP 404"), 10000));
    }
}
