/*
 * Covers RadioActivity with RadioService, and the crop, rotate and save actions of LienzoActivity.
 * The radio test checks that a station tap starts the service with PLAY and the station URL. It
 * then points that intent at a local HttpServer, which shows the service opens the URL even when
 * the answer is a 404, and ends playback with STOP. The editor test opens a 400×300 PNG and saves
 * through Gallery, a provider registered under the MediaStore authority, so the saved image can be
 * decoded from a file.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The radio screen with RadioService, and the LienzoStudio photo editor. */
@RunWith(RobolectricTestRunner.class)
public class RadioLienzoTest {
    /**
     * Neither test calls Stub.start or signs in.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void stationTapStartsTheServiceOnItsUrlAndStopEndsIt() throws Exception {
        AtomicBoolean asked = new AtomicBoolean();
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Any request sets asked and gets a 404 with no body, length -1.
        s.createContext("/", x -> { asked.set(true); x.sendResponseHeaders(404, -1); x.close(); });
        s.start();

        RadioActivity a = Robolectric.buildActivity(RadioActivity.class).setup().get();
        ListView l = find(a);
        // The list fills in the background; radios.m3u yields three stations.
        assertTrue(Stub.until(() -> l.getAdapter() != null && l.getAdapter().getCount() == 3, 5000));
        shadowOf(l).performItemClick(0);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.PLAY, play.getAction());
        // The service intent carries the first station parsed from the same asset.
        assertEquals(M3U.parse(M3U.fetch(app, "asset:radios.m3u")).get(0).url, play.getStringExtra("url"));

        // the service plays that intent; the station here is served from this machine
        play.putExtra("url", "http://localhost:" + s.getAddress().getPort() + "/radio.mp3");
        // Start flags 0 and start id 1; the STOP command below uses id 2.
        ServiceController<RadioService> svc = Robolectric.buildService(RadioService.class, play).create().startCommand(0, 1);
        assertTrue(Stub.until(asked::get, 10000));
        // The first station's name stays on screen while it plays.
        assertTrue(Stub.find(a.getWindow().getDecorView(), "Radio Paradise") != null);
        assertTrue(RadioService.active());
        svc.withIntent(new Intent(app, RadioService.class).setAction(RadioService.STOP)).startCommand(0, 2);
        Stub.until(() -> false, 200);
        assertFalse(RadioService.active());
        // Once the service stops, the screen falls back to its prompt.
        assertEquals("Elige una emisora", ((TextView) Stub.find(a.getWindow().getDecorView(), "Elige")).getText().toString());
    }

    /**
     * Takes the ListView as the last child of the content view's root layout.
     */
    private static ListView find(RadioActivity a) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) root.getChildAt(root.getChildCount() - 1);
    }

    /** MediaStore here: each inserted image goes to a file. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by all instances: insert sets it, openFile opens it and the test decodes it, so
         * only one file is tracked at a time.
         */
        static File last;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // The file is named after the DISPLAY_NAME the saver passes.
            last = new File(getContext().getCacheDir(), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            return Uri.withAppendedPath(uri, last.getName());
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Ignores uri and opens the last inserted file, creating it when absent.
            return ParcelFileDescriptor.open(last, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void editorRotatesCropsToTheCarnetFrameAndSaves() throws Exception {
        // Registers Gallery so that MediaStore inserts and opens from the editor land in the cache
        // directory.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        File photo = new File(app.getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LienzoActivity a = Robolectric.buildActivity(LienzoActivity.class,
                new Intent(app, LienzoActivity.class).setData(Uri.fromFile(photo))).setup().get();
        assertNotNull(a.bmp);
        Stub.click(a.getWindow().getDecorView(), "Foto carnet");
        // The carnet frame is 3:4 portrait: from 400×300 the full height of 300 stays and the
        // width becomes 300 × 3 / 4 = 225.
        assertEquals(225, a.bmp.getWidth());
        assertEquals(300, a.bmp.getHeight());
        Stub.click(a.getWindow().getDecorView(), "Girar");
        // Rotation swaps the sides: 225×300 becomes 300×225.
        assertEquals(300, a.bmp.getWidth());
        Stub.click(a.getWindow().getDecorView(), "Foto carnet");
        Stub.click(a.getWindow().getDecorView(), "Guardar");
        // Lets the save run on the main looper.
        Stub.until(() -> false, 100);
        Bitmap saved = BitmapFactory.decodeFile(Gallery.last.getPath());
        assertEquals(225, saved.getHeight());
        // From 300×225 the height of 225 stays and the width is about 168.75; the slack of 4
        // allows rounding, e.g. a width of 169 gives |676 − 675| = 1.
        assertTrue(Math.abs(4 * saved.getWidth() - 3 * saved.getHeight()) <= 4);
    }
}
