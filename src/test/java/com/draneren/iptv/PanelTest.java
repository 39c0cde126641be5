/*
 * Drives AdminActivity and ResellerActivity through their dialogs under Robolectric, then checks
 * each result by reading it back through Api with the admin token. A step clicks a screen label
 * and waits in dialogAfter for the dialog that click opens. It fills that dialog's fields by
 * position and presses the positive button or a list item, while Stub.until pumps the main looper
 * as requests finish. Names get a nanoTime suffix because the server keeps its data across the
 * tests of one JVM.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The admin panel and the reseller panel against the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private Application app;
    /**
     * ID token from Stub.admin, used by every Api read that checks what the screens saved.
     */
    private String admin;

    @Before public void up() throws Exception {
        Stub.start();
        app = RuntimeEnvironment.getApplication();
        Api.load(app);
        admin = Stub.admin();
    }

    /**
     * Waits up to 10 s for a latest dialog that is non-null and not before, so a step can tell the
     * dialog its click opened from the one it just used; passing null accepts any dialog.
     */
    private static AlertDialog dialogAfter(AlertDialog before) {
        assertTrue(Stub.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The dialog's text fields in view-tree order, so an index is a position on the form.
     */
    private static List<EditText> fields(AlertDialog d) { return Stub.fields(d.getWindow().getDecorView()); }

    /**
     * Scans every reseller the admin can list and returns null when none has that user name, which
     * the wait after saving the form relies on.
     */
    private Api.Reseller reseller(String user) throws Exception {
        for (Api.Reseller r : Api.listResellers(admin)) if (r.user.equals(user)) return r;
        return null;
    }

    private Activity adminPanel() {
        // A null result means the login worked, so the panel is built on the admin's session.
        assertNull(Session.login(app, "admin", "admin123"));
        return Robolectric.buildActivity(AdminActivity.class).setup().get();
    }

    @Test public void adminCreatesResellerSetsNoticeAndPromoThatClientsSee() throws Exception {
        Activity a = adminPanel();
        View root = a.getWindow().getDecorView();
        String rev = "rev" + System.nanoTime() % 1000000;

        Stub.click(root, "Revendedores");
        AlertDialog list = dialogAfter(null);
        shadowOf(list).clickOnItem(0);
        AlertDialog form = dialogAfter(list);
        List<EditText> f = fields(form);
        // Field 0 takes the user name and field 2 the amount; 3 there becomes 12 quarters, four
        // per unit, the same rate that shows 8 quarters as 2 credits in the reseller test.
        f.get(0).setText(rev); f.get(2).setText("3");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exceptions count as not found yet, so a failed list request only delays the check.
        assertTrue(Stub.until(() -> { try { return reseller(rev) != null; } catch (Exception e) { return false; } }, 10000));
        assertEquals(12, reseller(rev).quarters);

        Stub.click(root, "Configuración");
        AlertDialog cfg = dialogAfter(form);
        fields(cfg).get(0).setText("Mañana hay mantenimiento");
        cfg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save finishes in the background, so its toast, not the closing dialog, marks it
        // done.
        assertTrue(Stub.until(() -> "✅ Configuración guardada".equals(ShadowToast.getTextOfLatestToast()), 10000));

        Stub.click(root, "Promos");
        AlertDialog promos = dialogAfter(cfg);
        shadowOf(promos).clickOnItem(0);
        AlertDialog pf = dialogAfter(promos);
        fields(pf).get(0).setText("Gran estreno");
        pf.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.until(() -> false, 100);   // dialog buttons answer through the main looper
        File png = new File(app.getCacheDir(), "promo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick;
        do pick = shadowOf(a).getNextStartedActivityForResult().intent;   // after the reseller's share chooser
        while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction()));
        // Answers the picker with the PNG's file URI; the toast with the promo title confirms the
        // promo was stored.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(ShadowToast.getTextOfLatestToast(), Stub.until(() -> "✅ Gran estreno".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // a client: the notice shows once, the promo shows on the home screen
        Stub.client(app, admin);
        // Stub.client closes the admin session and signs in a new 30-day client, so this screen
        // opens as that client.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // pf is the last dialog the admin screens opened, so the next new dialog is the notice.
        AlertDialog notice = dialogAfter(pf);
        assertEquals("Mañana hay mantenimiento",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // promoBox is read by reflection; the promo loads in the background, hence the wait.
        assertTrue(Stub.until(() -> ((View) ReflectionHelpers.getField(m, "promoBox")).getVisibility() == View.VISIBLE, 10000));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second start after the notice is dismissed; 2 s later the latest dialog must still be
        // the first notice, so it was not shown again.
        Robolectric.buildActivity(MainActivity.class).setup();
        Stub.until(() -> false, 2000);
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * 8 quarters show as 2 credits; creating a 1-month, 1-profile client and renewing it take 4
     * each, leaving 1 and then 0, and a third request is refused with the balance unchanged.
     */
    @Test public void resellerCreatesAndRenewsClientsWithCreditsAndIsRefusedWithout() throws Exception {
        Api.Reseller r = new Api.Reseller();
        r.user = "rev" + System.nanoTime() % 1000000; r.pass = "clave123"; r.quarters = 8;
        // Stub.user makes the auth user and returns its uid, which the reseller record and the
        // later owner check use.
        r.uid = Stub.user(r.user, r.pass);
        Api.saveReseller(admin, r);
        assertNull(Session.login(app, r.user, r.pass));
        Activity a = Robolectric.buildActivity(ResellerActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertTrue(Stub.until(() -> Stub.find(root, "💰 2 créditos") != null, 10000));

        String cli = "cli" + System.nanoTime() % 1000000;
        Stub.click(root, "Nuevo cliente");
        AlertDialog form = dialogAfter(null);
        List<EditText> f = fields(form);
        f.get(0).setText(cli); f.get(1).setText("clave123");
        // Picking the plan item submits the form with the typed fields, with no button press.
        shadowOf(form).clickOnItem(0);   // 1 mes, 1 perfil: 4 cuartos
        assertTrue(Stub.until(() -> Stub.find(root, "💰 1 créditos") != null, 10000));
        assertTrue(Stub.find(root, cli) != null);
        // Index 0 holds because this new reseller owns only this client.
        Api.Account c = Api.listAccountsOf(admin, r.uid).get(0);
        assertEquals(r.uid, c.owner);
        assertEquals(30, c.planDays);

        Stub.click(root, cli);
        shadowOf(dialogAfter(form)).clickOnItem(0);
        assertTrue(Stub.until(() -> Stub.find(root, "💰 0 créditos") != null, 10000));
        // Renewal adds at least 30 days, 30 × 86,400,000 ms, to the earlier expiry.
        assertTrue(Api.getAccount(admin, c.uid).expires >= c.expires + 30 * 86400000L);

        // Kept so that dialogAfter waits for the dialog the next tap opens.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        Stub.click(root, cli);
        shadowOf(dialogAfter(last)).clickOnItem(0);
        // Read with no wait: the refusal is expected within the click itself.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ Créditos insuficientes"));
        assertEquals(0, Api.getReseller(admin, r.uid).quarters);
    }
}
