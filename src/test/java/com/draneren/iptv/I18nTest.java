/*
 * Tests the language picker on the login screen. pick opens the picker, clicks the row whose text,
 * without the check mark, starts with the given native name, and expects the app to end its
 * process. A temporary SecurityManager turns that exit into Exit so the test keeps running. The
 * test then checks the saved translation file and that I18n.init reads the choice back on the next
 * start.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Picking a language from the login screen: translation, the saved file, and the next start. */
@RunWith(RobolectricTestRunner.class)
public class I18nTest {
    /** The app restarts by ending its process; here that ends in this exception instead. */
    static class Exit extends SecurityException { }

    /**
     * The SecurityManager API is deprecated for removal in recent Java releases, hence the
     * suppression.
     */
    @SuppressWarnings("removal")
    private static void pick(String nativeName) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Stub.find(a.getWindow().getDecorView(), "Idioma · Language").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = d.getListView();
        int at = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().replace("✓ ", "").startsWith(nativeName)) at = i;
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Throwing here stops System.exit from ending the JVM, and the empty checkPermission
            // lets every other check pass.
            @Override public void checkExit(int status) { throw new Exit(); }
            @Override public void checkPermission(java.security.Permission p) { }
        });
        try {
            items.performItemClick(items.getChildAt(at), at, at);
            // Waits 1.5 s for the exit; reaching the end without Exit fails the test.
            Stub.until(() -> false, 1500);
        } catch (Exit restarted) {
            return;
        } finally {
            // Restores the previous manager on every path so later code can exit normally.
            System.setSecurityManager(before);
        }
        throw new AssertionError("no restart after picking " + nativeName);
    }

    @Test public void englishIsTranslatedSavedAndReadAtTheNextStartThenSpanishSwitchesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("es", I18n.lang());
        pick("English");
        File f = new File(app.getFilesDir(), "i18n_en.json");
        assertTrue(f.exists());
        // the stand-in hands text back unchanged, so every source string maps to itself
        JSONObject o = new JSONObject(M3U.readAll(new java.io.FileInputStream(f)));
        assertEquals("Entrar", o.getString("Entrar"));
        I18n.init(app);                     // what OreiclApp does at the next start
        assertEquals("en", I18n.lang());
        pick("Español");
        I18n.init(app);
        assertEquals("es", I18n.lang());
    }
}
