package com.draneren.iptv;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Test helpers: the Firebase stand-in, a playlist server, waiting and reading the screen. */
final class Stub {
    private static Process server;

    /** Starts stubs/firebase_server.py on the port of assets/firebase.json (once per JVM, fresh
     *  data), unless a server already listens there. */
    static synchronized void start() throws Exception {
        URL base = new URL(new JSONObject(new String(java.nio.file.Files.readAllBytes(
                new File("src/main/assets/firebase.json").toPath()), StandardCharsets.UTF_8)).getString("baseUrl"));
        if (server != null || open(base.getPort())) return;
        File data = File.createTempFile("firebase", ".json");
        data.delete();
        server = new ProcessBuilder("python3", "stubs/firebase_server.py", "--port", String.valueOf(base.getPort()),
                "--data", data.getPath()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !open(base.getPort()); i++) Thread.sleep(100);
    }

    private static boolean open(int port) {
        try (Socket s = new Socket("localhost", port)) { return true; } catch (Exception e) { return false; }
    }

    /** Serves one text file on a free loopback port, each answer after delayMs; returns its URL. */
    static String serve(String path, String body, long delayMs) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext(path, x -> {
            try { Thread.sleep(delayMs); } catch (InterruptedException e) { return; }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream os = x.getResponseBody()) { os.write(b); }
        });
        s.start();
        return "http://localhost:" + s.getAddress().getPort() + path;
    }

    /** A stream server that records each request as "path|User-Agent|Referer" in seen and answers
     *  with bytes that no player can read, so each play fails at once; returns its address. */
    static String streams(List<String> seen) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", x -> {
            seen.add(x.getRequestURI().getPath() + "|" + x.getRequestHeaders().getFirst("User-Agent")
                    + "|" + x.getRequestHeaders().getFirst("Referer"));
            x.sendResponseHeaders(200, 4);
            try (OutputStream os = x.getResponseBody()) { os.write("junk".getBytes(StandardCharsets.UTF_8)); }
        });
        s.start();
        return "http://localhost:" + s.getAddress().getPort();
    }

    /** Runs the main looper, its clock in step, and lets worker threads run until cond holds or ms pass. */
    static boolean until(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(25); } catch (InterruptedException e) { return false; }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }

    /** Presses the digit keys of digits on a, one key-down each. */
    static void dial(Activity a, String digits) {
        for (char k : digits.toCharArray()) {
            int code = KeyEvent.KEYCODE_0 + k - '0';
            a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }

    /** Every visible text (and hint of empty fields) under v, one per line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) t = "[" + ((EditText) v).getHint() + "]";
            if (t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Every text field under v, in screen order. */
    static List<EditText> fields(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(fields(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The first visible view under v whose text contains s, or null. */
    static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the view, or its nearest clickable parent, that shows the text s. */
    static void click(View root, String s) {
        View v = find(root, s);
        if (v == null) throw new AssertionError("no \"" + s + "\" on screen:\n" + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** The admin's token; the admin account is made on first use. */
    static String admin() throws Exception {
        user("admin", "admin123");
        return Api.signIn(Api.toEmail("admin"), "admin123").getString("idToken");
    }

    /** A client account with 30 days, signed in on this device after any earlier session is closed. */
    static Api.Account client(Context app, String admin) throws Exception {
        Session.logout(app);
        String user = "cli" + System.nanoTime() % 1000000;
        Api.Account a = new Api.Account();
        a.uid = user(user, "clave123"); a.user = user; a.pass = "clave123";
        a.owner = "someone"; a.expires = System.currentTimeMillis() + 86400000L * 30;
        Api.saveAccount(admin, a);
        assertNull(Session.login(app, user, "clave123"));
        return a;
    }

    /** A signed-up auth user (an existing one is kept); returns its uid. */
    static String user(String name, String pass) throws Exception {
        try { return Api.signUp(Api.toEmail(name), pass).getString("localId"); }
        catch (Api.ApiException e) { return Api.signIn(Api.toEmail(name), pass).getString("localId"); }
    }
}
