/*
 * Exercises PlayerActivity against the recording server from Stub.streams, whose replies no player
 * can read. Every play therefore fails, and only the requests and on-screen messages are checked.
 * Each playlist is parsed with M3U and put in Store.playing before the activity starts. Other
 * tests cover the per-device watching mark, the guard that sends a blocked account to login, and
 * Contact.open.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The player, the session guard and the contact action. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;
    /**
     * The server's handler threads append to it while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before public void up() throws Exception {
        Stub.start();
        app = RuntimeEnvironment.getApplication();
        Api.load(app);
    }

    @Test public void channelTapPlaysItsUrlWithItsHeadersAndZapMovesLastPlayed() throws Exception {
        String base = Stub.streams(seen);
        List<Channel> l = M3U.parse("#EXTM3U\n#EXTINF:-1,Uno\n#EXTVLCOPT:http-user-agent=UA-1\n"
                + "#EXTVLCOPT:http-referrer=http://ref.test/\n" + base + "/uno.ts\n#EXTINF:-1,Dos\n" + base + "/dos.ts\n");
        Store.playing = l;
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("index", 0)).setup().get();
        // lastPlayed is already set once setup returns.
        assertEquals(base + "/uno.ts", Store.lastPlayed(app).url);
        assertTrue(Stub.until(() -> seen.contains("/uno.ts|UA-1|http://ref.test/"), 10000));

        p.findViewById(R.id.next).performClick();
        assertEquals(base + "/dos.ts", Store.lastPlayed(app).url);
        p.findViewById(R.id.prev).performClick();
        assertEquals(base + "/uno.ts", Store.lastPlayed(app).url);
        // Uno, Dos, then Uno again leaves two recents, so a replayed channel adds no duplicate.
        assertEquals(2, Store.recents(app).size());

        p.findViewById(R.id.quality).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.getListView().getAdapter().getCount() >= 2);

        // once the retry has failed too, more digits than an int holds name no channel
        TextView osd = p.findViewById(R.id.osd);
        assertTrue(Stub.until(() -> osd.getText().toString().startsWith("⚠️ Uno"), 6000));
        // 12345678901 is above 2,147,483,647, the largest int.
        Stub.dial(p, "12345678901");
        assertTrue(Stub.until(() -> osd.getText().toString().equals("No existe el canal 12345678901"), 6000));
    }

    /**
     * A failed play schedules a retry, and stopping the player before the retry is due must keep
     * it from playing.
     */
    @Test public void aRetryDueAfterThePlayerStopsPlaysNothing() throws Exception {
        Store.playing = M3U.parse("#EXTM3U\n#EXTINF:-1,Uno\n" + Stub.streams(seen) + "/uno.ts\n");
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup();
        assertTrue(Stub.until(() -> seen.size() == 1, 10000));
        Stub.until(() -> false, 300);   // the failure is in: its retry is due in 1.5 s
        c.pause().stop();
        // 4 s covers the 1.5 s retry; a single recorded request means it never ran.
        Stub.until(() -> false, 4000);
        assertEquals(1, seen.size());
    }

    /** Whether the admin sees this device of the account as watching. */
    private boolean watching(String admin, String uid) {
        try { return Session.isWatching(Api.getAccount(admin, uid).devices.get(Session.deviceId(app))); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void openPlayerMarksTheDeviceWatchingUntilItPauses() throws Exception {
        String admin = Stub.admin();
        Api.Account a = Stub.client(app, admin);
        // Loopback port 1 serves no stream; only the watching mark matters here.
        Store.playing = M3U.parse("#EXTM3U\n#EXTINF:-1,Uno\nhttp://localhost:1/uno.ts\n");
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup();
        assertTrue(Stub.until(() -> watching(admin, a.uid), 10000));
        // Pausing must clear the mark the admin reads.
        c.pause();
        assertTrue(Stub.until(() -> !watching(admin, a.uid), 10000));
    }

    @Test public void blockedAccountIsSentBackToLoginWithTheReason() throws Exception {
        String admin = Stub.admin();
        Api.Account a = Stub.client(app, admin);

        Store.playing = M3U.parse("#EXTM3U\n#EXTINF:-1,Uno\nhttp://localhost:1/uno.ts\n");
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Gives the guard's first check time to run.
        Stub.until(() -> false, 500);
        assertTrue(Session.email != null);   // still valid: the guard leaves it alone

        a.blocked = true;
        Api.saveAccount(admin, a, "blocked");
        // Runs the guard's check at once, after the account was saved as blocked.
        Guard.now(p);
        assertTrue(Stub.until(p::isFinishing, 10000));
        Intent back = shadowOf(p).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Cuenta bloqueada", back.getStringExtra("msg"));
        assertNull(Session.email);
    }

    @Test public void contactOpensTheAdminsNumberOrSaysThereIsNone() {
        // Built without setup, since only its context is needed to start the contact.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).get();
        Remote.yapeNumber = "";
        Contact.open(m);
        assertEquals("No hay un contacto configurado", ShadowToast.getTextOfLatestToast());
        // Spaces are dropped and 51 is prefixed, so 987 654 321 becomes wa.me/51987654321.
        Remote.yapeNumber = "987 654 321";
        Contact.open(m);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://wa.me/51987654321", i.getDataString());
    }
}
