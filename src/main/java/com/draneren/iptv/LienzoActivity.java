/*
 * Shows one picked image and lets the user rotate it, crop it to a centred 3:4 portrait or save
 * it. Every edit replaces the bitmap through show, which updates both bmp and the ImageView, so
 * the next action works on the latest result. The buttons other than Abrir foto refuse to run
 * until an image has been opened.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** LienzoStudio: abre una foto, la gira, la recorta a foto carnet (3 × 4) y la guarda. */
public class LienzoActivity extends Activity {
    static final int PICK = 1;
    /**
     * Width over height, 0.75; the crop height is the width divided by this.
     */
    static final float CARNET = 3f / 4f;   // ancho / alto de la foto carnet
    Bitmap bmp;
    private ImageView img;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p);
        root.setBackgroundResource(R.drawable.screen_bg);
        TextView title = new TextView(this);
        title.setText("🎨 LienzoStudio");
        title.setTextSize(26); title.setTextColor(0xFFFFFFFF);
        root.addView(title);
        img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zero height with weight 1 lets the image take all the space left between the title and
        // the buttons.
        root.addView(img, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        bar.addView(button(I18n.t("Abrir foto"), () -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK)));
        bar.addView(button(I18n.t("Girar"), () -> {
            // Rotates the whole bitmap 90 degrees with filtering; four taps bring it back to the
            // starting orientation.
            Matrix m = new Matrix(); m.postRotate(90);
            show(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true));
        }));
        bar.addView(button(I18n.t("Foto carnet"), () -> show(carnet(bmp))));
        // Saves the current bitmap, edited or not, through PayActivity.saveQrToGallery.
        bar.addView(button(I18n.t("Guardar"), () -> PayActivity.saveQrToGallery(this, bmp)));
        root.addView(bar);
        setContentView(root);
        // When the activity starts with a data URI, that image opens directly.
        if (getIntent().getData() != null) open(getIntent().getData());
    }

    private Button button(String label, Runnable r) {
        Button bt = new Button(this);
        bt.setText(label); bt.setAllCaps(false);
        bt.setOnClickListener(v -> {
            // Buttons are told apart by their label text; only the open button runs without an
            // image.
            if (bmp == null && !label.equals(I18n.t("Abrir foto")))
                Toast.makeText(this, I18n.t("Primero abre una foto"), Toast.LENGTH_SHORT).show();
            else r.run();
        });
        return bt;
    }

    private void show(Bitmap b) { bmp = b; img.setImageBitmap(b); }

    void open(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b != null) { show(b); return; }
        } catch (Exception ignored) { }
        Toast.makeText(this, I18n.t("No se pudo abrir la imagen"), Toast.LENGTH_SHORT).show();
    }

    /** Recorte centrado con la proporción de la foto carnet. */
    static Bitmap carnet(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        // Tries the full width first and fits the height instead if the needed height is taller
        // than the image. For 1000×1000: 1000 / 0.75 = 1333 > 1000, so the crop is 750×1000
        // starting at x = 125.
        int cw = w, ch = Math.round(w / CARNET);
        if (ch > h) { ch = h; cw = Math.round(h * CARNET); }
        return Bitmap.createBitmap(b, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == PICK && res == RESULT_OK && data != null && data.getData() != null) open(data.getData());
    }
}
