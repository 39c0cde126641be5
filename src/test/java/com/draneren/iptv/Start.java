/*
 * Launches one activity under Robolectric, chosen and given extras through system properties,
 * optionally after signing in, then prints its visible texts and draws it to a PNG. The qualifiers
 * fix a 411×891 dp xhdpi screen, and native graphics mode makes draw produce real pixels.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, against the Firebase stand-in, and shows one screen: prints
 * its texts and saves target/screen.png. Not part of the test run; see the README:
 *   mvn -q test -Dtest=Start [-Dactivity=ChannelsActivity] [-Dextras=url=http://...,favorites=true]
 *                          [-Dlogin=user:password] [-Dworld=http://.../list.m3u] [-Dwait=4]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        Stub.start();
        Context c = RuntimeEnvironment.getApplication();
        // A non-empty world property replaces the value at Store.PRESETS[0][1] with the given list
        // address.
        if (!System.getProperty("world", "").isEmpty()) Store.PRESETS[0][1] = System.getProperty("world");
        String name = System.getProperty("activity", "");
        // With no activity property the app's launcher intent is used; otherwise the property is a
        // simple class name in the app package.
        Intent i = name.isEmpty() ? c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())
                : new Intent().setClassName(c, c.getPackageName() + "." + name);
        for (String kv : System.getProperty("extras", "").split(",")) {
            if (!kv.contains("=")) continue;
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            if (v.equals("true") || v.equals("false")) i.putExtra(k, Boolean.parseBoolean(v));
            else if (v.matches("-?\\d{1,9}")) i.putExtra(k, Integer.parseInt(v));
            else i.putExtra(k, v);
        }
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            Api.load(c);
            String[] up = login.split(":", 2);
            // Session.login returns null on success.
            System.out.println("login: " + (Session.login(c, up[0], up[1]) == null ? "ok" : "refused"));
        }
        @SuppressWarnings("unchecked") Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, i).setup().get();
        // wait is in seconds with a default of 3, giving 3000 ms.
        Stub.until(() -> false, 1000L * Integer.parseInt(System.getProperty("wait", "3")));
        View root = a.getWindow().getDecorView().getRootView();
        System.out.println("=== " + cls.getSimpleName() + " ===\n" + Stub.texts(root));
        // Math.max keeps both sides at least 1, because createBitmap rejects a zero size when the
        // root was never laid out.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: target/screen.png");
    }
}
