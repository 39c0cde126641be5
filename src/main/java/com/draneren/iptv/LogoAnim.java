/*
 * Assembles an animated logo as a stack of views in one FrameLayout: a pulsing radial halo, two
 * rings that grow and fade, a rotating gradient arc with a glowing head, and a rounded clipped
 * disc holding the logo image with a moving light band. Children are drawn in the order added, so
 * the disc is on top and the halo at the back. Every animator is started inside build with
 * infinite repeat and cancelled when the stack leaves its window. The disc and the spinning
 * ring get identical 3000ms bobbing animators so they move together.
 */
package com.draneren.iptv;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Build programático de la animación de logo: los anillos se pintan con código
 * (gradiente al vuelo), no necesitan ningún PNG.
 *
 * Composición: halo de luz pulsante · 2 anillos emitidos hacia afuera ·
 * disco con el logo real · anillo girando · barrido de luz.
 */
public class LogoAnim {

    /** Monta la composición completa. Tamaños en dp. */
    public static FrameLayout build(Context c, int outerDp, int logoDp) {
        // LoginActivity passes 230 and 128; at density 2.0 outer is 460px and logo is 256px.
        float d = c.getResources().getDisplayMetrics().density;
        int outer = (int) (outerDp * d), logo = (int) (logoDp * d);
        FrameLayout stack = new FrameLayout(c);
        // Clipping is off so the halo, scaled up to 1.12 of outer, can draw past the stack bounds.
        stack.setClipChildren(false);
        // Al cerrarse la pantalla se cancelan: si no, siguen reteniendo las vistas y la pantalla.
        final java.util.List<ValueAnimator> anims = new java.util.ArrayList<>();
        stack.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) { for (ValueAnimator an : anims) an.cancel(); }
        });

        // 1) Halo de luz: orbe difuso detrás de todo, pulsando.
        View halo = new View(c);
        GradientDrawable hd = new GradientDrawable();
        hd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        hd.setColors(new int[]{0x906A5CFF, 0x3322C4FF, 0x00000000});
        hd.setGradientRadius(outer / 2f);
        halo.setBackground(hd);
        stack.addView(halo, new FrameLayout.LayoutParams(outer, outer, Gravity.CENTER));
        // All three halo animators share the 2600ms period and reverse mode, so growth and
        // brightening stay in phase.
        anims.add(loop(ObjectAnimator.ofFloat(halo, "scaleX", 0.92f, 1.12f), 2600));
        anims.add(loop(ObjectAnimator.ofFloat(halo, "scaleY", 0.92f, 1.12f), 2600));
        anims.add(loop(ObjectAnimator.ofFloat(halo, "alpha", 0.65f, 1f), 2600));

        // 2) Anillos expandiéndose hacia afuera y desvaneciéndose.
        for (int i = 0; i < 2; i++) {
            Ring r = new Ring(c, d);
            stack.addView(r, new FrameLayout.LayoutParams(logo, logo, Gravity.CENTER));
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
            a.setDuration(2800);
            a.setStartDelay(i * 1400);
            a.setRepeatCount(ValueAnimator.INFINITE);
            a.setInterpolator(new DecelerateInterpolator());
            a.addUpdateListener(v -> {
                float t = (float) v.getAnimatedValue();
                // Scale runs from 1 to outer*0.95/logo; with 230 and 128 that end is about 1.71,
                // and at t=0.5 it is about 1.35, while alpha falls from 0.7 to 0.
                float s = 1f + t * (outer * 0.95f / logo - 1f);
                r.setScaleX(s); r.setScaleY(s);
                r.setAlpha((1f - t) * 0.7f);
            });
            a.start();
            anims.add(a);
        }
        // El anillo de progreso ROTA sobre el propio logo (arco + cabeza de luz):
        // gira mientras el sistema "carga". El disco del logo queda debajo, quieto.
        SpinRing spin = new SpinRing(c, d);
        // The spinning ring is 1.22 times the logo, about 156dp for a 128dp logo, so its arc stays
        // outside the disc.
        int sz = (int) (logo * 1.22f);
        stack.addView(spin, new FrameLayout.LayoutParams(sz, sz, Gravity.CENTER));
        // Linear interpolation with the default restart repeat gives one constant-speed turn every
        // 5.2s.
        ObjectAnimator spinA = ObjectAnimator.ofFloat(spin, "rotation", 0f, 360f);
        spinA.setDuration(5200); spinA.setRepeatCount(ValueAnimator.INFINITE);
        spinA.setInterpolator(new LinearInterpolator()); spinA.start(); anims.add(spinA);

        // 3) Logo real encerrado en un disco con sombra.
        FrameLayout discWrap = new FrameLayout(c);
        // With a 128dp logo the corner radius is about 28dp.
        final float rad = logo * 0.22f; // radio de las esquinas del disco
        discWrap.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View vw, Outline o) {
                o.setRoundRect(0, 0, vw.getWidth(), vw.getHeight(), rad);
            }
        });
        // Clipping to the outline crops both the image and the shine band to the rounded shape,
        // and the elevation shadow follows that same outline.
        discWrap.setClipToOutline(true);
        discWrap.setElevation(10 * d);
        ImageView img = new ImageView(c);
        img.setImageResource(R.drawable.logo);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        discWrap.addView(img, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // 4) Barrido de luz cruzando el logo.
        Shine shine = new Shine(c);
        discWrap.addView(shine, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        stack.addView(discWrap, new FrameLayout.LayoutParams(logo, logo, Gravity.CENTER));
        // pos runs from -1 to 2.2, but Shine draws only between -0.4 and 1.4, so each cycle
        // includes a pause with no band between sweeps.
        ValueAnimator shineAnim = ValueAnimator.ofFloat(-1f, 2.2f);
        shineAnim.setDuration(3600);
        shineAnim.setRepeatCount(ValueAnimator.INFINITE);
        shineAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        shineAnim.addUpdateListener(v -> { shine.pos = (float) v.getAnimatedValue(); shine.invalidate(); });
        shineAnim.start();
        anims.add(shineAnim);

        // Disco y anillo rotante flotan al compás (mismo ritmo).
        anims.add(loop(ObjectAnimator.ofFloat(discWrap, "translationY", -5 * d, 5 * d), 3000));
        anims.add(loop(ObjectAnimator.ofFloat(spin, "translationY", -5 * d, 5 * d), 3000));
        return stack;
    }

    /**
     * Reverse repeat makes each property swing back and forth between its two values instead of
     * jumping back to the start.
     */
    private static ObjectAnimator loop(ObjectAnimator a, long ms) {
        a.setDuration(ms);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setInterpolator(new AccelerateDecelerateInterpolator()); // mecedor suave (ease in-out)
        a.start();
        return a;
    }

    /** Anillo: dibuja un trazo con gradiente violeta→cian. */
    static class Ring extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Ring(Context c, float d) { super(c); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f * d); }
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // The shader is rebuilt on each draw from the current size, so the diagonal gradient
            // always spans the whole view.
            p.setShader(new LinearGradient(0, 0, w, h,
                    0xFF8A7BFF, 0xFF22C4FF, Shader.TileMode.CLAMP));
            // Subtracting the stroke width keeps the stroke inside the view bounds.
            cv.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - p.getStrokeWidth(), p);
        }
    }

    /** Anillo de progreso que gira sobre el logo: arco con gradiente que se funde
     *  con lo transparente + cabeza de luz blanca al inicio del arco. La rotación la pone
     *  el ObjectAnimator sobre esta misma View. */
    static class SpinRing extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float d;
        SpinRing(Context c, float d) {
            super(c); this.d = d;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3f * d); p.setStrokeCap(Paint.Cap.ROUND);
            dot.setColor(0xFFFFFFFF); dot.setShadowLayer(8 * d, 0, 0, 0xFF22C4FF);
            setLayerType(LAYER_TYPE_SOFTWARE, null); // el shadowLayer del punto lo necesita
        }
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
            // The 6dp inset leaves room inside the view for the stroke and the dot with its glow.
            float rad = Math.min(w, h) / 2f - 6 * d;
            // Arco casi cerrado (deja un hueco que se "persigue" a sí mismo al girar).
            p.setShader(new SweepGradient(cx, cy,
                    new int[]{0x0022C4FF, 0x006A5CFF, 0xCC6A5CFF, 0xFF22C4FF},
                    new float[]{0f, 0.45f, 0.80f, 1f}));
            cv.drawArc(new RectF(cx - rad, cy - rad, cx + rad, cy + rad),
                    0, 359.5f, false, p);
            // Cabeza de luz al inicio del arco (la rotación la hace girar).
            cv.drawCircle(cx + rad, cy - 0.5f * d, 3.2f * d, dot);
        }
    }

    /** Barrido de luz diagonal que cruza el logo y vuelve a empezar. */
    static class Shine extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float pos = -1f;
        Shine(Context c) { super(c); }
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // Outside -0.4 to 1.4 the band is off the view, so nothing is drawn.
            if (pos < -0.4f || pos > 1.4f) return;
            // For w=256 and pos=0.5, x=128 and band is about 89.6, so the gradient runs from
            // (38.4, 0) to (217.6, 102.4), a diagonal band centred on the middle.
            float x = pos * w, band = w * 0.35f;
            p.setShader(new LinearGradient(x - band, 0, x + band, h * 0.4f,
                    new int[]{0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP));
            // The whole rect is filled, but the transparent gradient ends with CLAMP leave
            // everything outside the band unchanged.
            cv.drawRect(0, 0, w, h, p);
        }
    }
}
