/*
 * Covers self sign-up in SignupActivity and the matching of payment notices in YapeReceiver. Setup
 * turns payments on with a single 30-day plan priced 1500 and saves it, so the sign-up screen
 * offers that plan as S/ 15. The main test signs up and checks the pending payment record. It then
 * broadcasts notice texts to YapeReceiver and reads both the notifications it posts and the
 * account it creates.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-up with a pending payment, and payment notices handled by YapeReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private Application app;
    private String admin;

    @Before public void up() throws Exception {
        Stub.start();
        app = RuntimeEnvironment.getApplication();
        Api.load(app);
        admin = Stub.admin();
        // Loading first means saveConfig writes back the loaded value of every setting not changed
        // below.
        Remote.loadConfig(admin);
        Remote.payOn = true;
        // The price is in hundredths: 1500 shows as S/ 15.
        Remote.plans = "[{\"id\":\"y1\",\"name\":\"1 mes\",\"days\":30,\"devices\":1,\"price\":1500}]";
        Remote.saveConfig(admin);
    }

    /**
     * Text of the notification with the latest when time, or an empty string when there is none.
     */
    private String lastNotice() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.stream().max(Comparator.comparingLong(n -> n.when))
                .map(n -> n.extras.getString(Notification.EXTRA_TEXT)).orElse("");
    }

    /**
     * Sends the text as the texto extra to YapeReceiver and waits up to 15 s for the notification
     * count to grow, so each call expects a new notification.
     */
    private void notice(String text) {
        int before = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().size();
        app.sendBroadcast(new Intent(app, YapeReceiver.class).putExtra("texto", text));
        assertTrue(Stub.until(() -> shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications().size() > before, 15000));
    }

    @Test public void newUserSignsUpAndAMatchingYapeNoticeCreatesTheirAccess() throws Exception {
        String user = "nuevo" + System.nanoTime() % 1000000;
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class).setup().get();
        View root = s.getWindow().getDecorView();
        List<EditText> f = Stub.fields(root);
        // Fields 0 to 2 take the user name, the password and the full name.
        f.get(0).setText(user); f.get(1).setText("clave123"); f.get(2).setText("Juan Pérez");
        Stub.click(root, "Continuar");
        assertTrue(Stub.until(() -> Stub.find(root, "Elige tu plan") != null, 10000));
        Stub.click(root, "S/ 15");
        assertTrue(Stub.until(() -> Stub.find(root, "Esperando tu pago") != null, 10000));
        Pay.Payment p = Pay.list(admin).get(0);
        assertEquals(user, p.user);
        assertEquals("new", p.kind);
        assertEquals("pending", p.status);
        assertEquals(1500, p.amount);

        // the admin's phone: its saved session handles the notice
        assertNull(Session.login(app, "admin", "admin123"));
        // The payer's name lacks the accent typed at sign-up, yet it must still match the pending
        // S/ 15 payment.
        notice("Juan Perez te envió un pago por S/ 15");
        assertTrue(lastNotice(), lastNotice().startsWith("🆕 Cuenta creada: " + user));
        Api.Account a = Api.getAccount(admin, p.uid);
        assertEquals(30, a.planDays);
        // More than now plus 29 days, which leaves room for the time the handling took.
        assertTrue(a.expires > System.currentTimeMillis() + 29 * 86400000L);
        // The sign-up screen, still open, learns of the payment without further input.
        assertTrue(Stub.until(() -> Stub.find(root, "¡Pago recibido!") != null, 12000));

        // a second notice with no one paying changes nothing and says why
        long expires = a.expires;
        notice("Pedro Gomez te envió un pago por S/ 15");
        assertTrue(lastNotice(), lastNotice().contains("Pago sin identificar"));
        // The existing account's expiry must be unchanged.
        assertEquals(expires, Api.getAccount(admin, p.uid).expires);
    }

    /**
     * An empty name is refused at once, with no wait, while a taken name needs the server check.
     */
    @Test public void takenOrEmptyUserNamesAreRefused() throws Exception {
        String taken = "usado" + System.nanoTime() % 1000000;
        Stub.user(taken, "clave123");
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class).setup().get();
        View root = s.getWindow().getDecorView();
        List<EditText> f = Stub.fields(root);
        f.get(2).setText("Ana Ruiz");
        Stub.click(root, "Continuar");
        assertTrue(Stub.find(root, "Escribe tu usuario y contraseña") != null);
        f = Stub.fields(root);
        f.get(0).setText(taken); f.get(1).setText("clave123"); f.get(2).setText("Ana Ruiz");
        Stub.click(root, "Continuar");
        assertTrue(Stub.until(() -> Stub.find(root, "Ese usuario ya existe") != null, 10000));
    }
}
