/*
 * Tests sign-in against the local server started by Stub. The launcher intent must open
 * LoginActivity. A reseller created through Api is refused with a wrong password and admitted with
 * the right one. Api errors must become fixed Spanish messages. typeAndEnter fills LoginActivity's
 * private user and pass fields by reflection and clicks the button labelled Entrar; the tests then
 * wait for a message or for the activity to finish.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The launcher, sign-in against the Firebase stand-in and Api's error messages. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;

    @Before public void up() throws Exception {
        Stub.start();
        app = RuntimeEnvironment.getApplication();
        // Api must load its settings before any Api call in these tests.
        assertTrue(Api.load(app));
    }

    private LoginActivity typeAndEnter(String user, String pass) {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Also checks that LoginActivity is the app's launcher activity.
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
        ((EditText) ReflectionHelpers.getField(a, "user")).setText(user);
        ((EditText) ReflectionHelpers.getField(a, "pass")).setText(pass);
        Stub.find(a.getWindow().getDecorView(), "Entrar").performClick();
        return a;
    }

    @Test public void resellerCreatedByAdminSignsInAndWrongPasswordIsRefused() throws Exception {
        // Registering admin lets signIn return the token used to save the reseller record.
        Stub.user("admin", "admin123");
        String admin = Api.signIn(Api.toEmail("admin"), "admin123").getString("idToken");
        Api.Reseller r = new Api.Reseller();
        // The nanoTime suffix gives each run a new username, since the server refuses duplicates,
        // as the next test shows.
        r.user = "rev" + System.nanoTime() % 1000000; r.pass = "clave123";
        r.uid = Api.signUp(Api.toEmail(r.user), r.pass).getString("localId");
        Api.saveReseller(admin, r);

        LoginActivity bad = typeAndEnter(r.user, "otra-clave");
        TextView msg = ReflectionHelpers.getField(bad, "msg");
        assertTrue(Stub.until(() -> msg.getText().length() > 0, 10000));
        assertEquals("⚠️ Usuario o contraseña incorrectos", msg.getText().toString());

        LoginActivity ok = typeAndEnter(r.user, r.pass);
        // A good login finishes LoginActivity, starts MainActivity, and leaves Session marked as a
        // reseller.
        assertTrue(Stub.until(ok::isFinishing, 10000));
        assertEquals(MainActivity.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Session.isReseller());
    }

    @Test public void serverErrorsBecomeFriendlyMessages() throws Exception {
        String u = "dup" + System.nanoTime() % 1000000;
        Api.signUp(Api.toEmail(u), "clave123");
        try { Api.signUp(Api.toEmail(u), "clave123"); throw new AssertionError(); }
        catch (Api.ApiException e) { assertEquals("Ese usuario ya existe", Api.friendly(e)); }
        // "123" is under 6 characters, so the refusal maps to the password-length message.
        try { Api.signUp(Api.toEmail(u + "x"), "123"); throw new AssertionError(); }
        catch (Api.ApiException e) { assertEquals("La contraseña debe tener al menos 6 caracteres", Api.friendly(e)); }
        // An invalid token surfaces as an ApiException carrying HTTP 401.
        try { Api.getAccount("no-token", "x"); throw new AssertionError(); }
        catch (Api.ApiException e) { assertEquals(401, e.code); }
        // friendly also maps a network-level ConnectException, with no server involved.
        assertEquals("Sin conexión a internet", Api.friendly(new java.net.ConnectException("refused")));
        // a client whose account document does not exist yet is not let in
        Api.signUp(Api.toEmail(u + "n"), "clave123");
        // Session.login returns null on success and a message otherwise; here the missing account
        // document gives the inactive-account message and leaves Session.account null.
        String why = Session.login(app, u + "n", "clave123");
        assertTrue(why, why.startsWith("Esta cuenta no está activa"));
        assertNull(Session.account);
    }
}
