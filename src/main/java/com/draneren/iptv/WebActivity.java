/*
 * Shows the URL from the "url" extra in a full-screen WebView, below a toolbar that holds a close
 * button, a title and a thin progress bar. It runs only while Session.email is set. http and https
 * navigation stays inside the WebView, while other schemes and downloads are handed to external
 * apps through intents. Page file pickers are bridged through startActivityForResult with request
 * code 31 and the fileCb field. Back walks the page history, and the lifecycle callbacks forward
 * to Guard and to the WebView.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Navegador interno: acepta cookies de terceros y abre apps nativas para
 *  los enlaces que no son http(s) (intent:, etc.). */
public class WebActivity extends Activity {
    /**
     * This is the pending callback of the page's file picker. It is answered in onActivityResult,
     * or with null when a newer request replaces it.
     */
    private ValueCallback<Uri[]> fileCb;
    private WebView web;
    private ProgressBar bar;
    private TextView title;

    /**
     * Converts dp to pixels rounding half up, so 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Both early exits run before any view is built, which leaves web null for the lifecycle
        // methods below.
        if (Session.email == null) { finish(); return; } // sin sesión, no enseña nada
        String url = getIntent().getStringExtra("url");
        if (url == null) { finish(); return; }
        // TV: horizontal; resto: vertical.
        setRequestedOrientation("📺".equals(Session.deviceIcon(this))
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The whole layout is built in code as a vertical column: toolbar, progress bar, then the
        // WebView.
        android.widget.LinearLayout page = new android.widget.LinearLayout(this);
        page.setOrientation(android.widget.LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFF060A12);

        // barra
        android.widget.LinearLayout toolbar = new android.widget.LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), dp(8), dp(14), dp(8));
        toolbar.setBackgroundColor(0xFF0B1220);
        android.widget.ImageView x = new android.widget.ImageView(this);
        x.setImageResource(R.drawable.ic_stop);
        x.setColorFilter(0xFFE8EEF9);
        int pp = dp(12); x.setPadding(pp, pp, pp, pp);
        // Fondo de la X al enfocar o pulsar: círculo con borde.
        android.graphics.drawable.GradientDrawable xr = new android.graphics.drawable.GradientDrawable();
        xr.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        xr.setColor(0x3338BDF8);
        xr.setStroke(dp(2), 0xFF38BDF8);
        // StateListDrawable uses the first matching state, so the empty default set must be added
        // last or it would match every state.
        android.graphics.drawable.StateListDrawable xs = new android.graphics.drawable.StateListDrawable();
        xs.addState(new int[]{android.R.attr.state_focused}, xr);
        xs.addState(new int[]{android.R.attr.state_pressed}, xr);
        xs.addState(new int[]{}, new android.graphics.drawable.ColorDrawable(0x00000000));
        x.setBackground(xs);
        // Focusable so that a D-pad can reach the close button.
        x.setFocusable(true); x.setClickable(true);
        x.setContentDescription(I18n.t("Cerrar"));
        x.setOnClickListener(v -> finish());
        toolbar.addView(x, new android.widget.LinearLayout.LayoutParams(dp(46), dp(46)));
        title = new TextView(this);
        title.setTextColor(0xFFFFFFFF); title.setTextSize(16);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        title.setPadding(dp(10), 0, 0, 0);
        // The host is shown until onPageFinished supplies a page title.
        title.setText(Uri.parse(url).getHost());
        // Zero width with weight 1 lets the title take the remaining row and ellipsize there.
        toolbar.addView(title, new android.widget.LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        page.addView(toolbar);

        // progreso
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF38BDF8));
        page.addView(bar, new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

        web = new WebView(this);
        // Zero height with weight 1 makes the WebView fill the space below the bar.
        page.addView(web, new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // Lets page media start playing without a tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        // The third-party cookie setting applies to this WebView instance, so it is set after the
        // view is created.
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String u = r.getUrl().toString();
                // http(s) navega; scheme de app (intent://, vnd.youtube…) → a la app nativa
                if (u.startsWith("http://") || u.startsWith("https://")) return false;
                try {
                    Intent it;
                    if (u.startsWith("intent:")) {
                        // intent: URIs are forced to the BROWSABLE category with no component or
                        // selector. They then resolve only to activities that accept browsable
                        // links, never to a class named by the page.
                        it = Intent.parseUri(u, Intent.URI_INTENT_SCHEME);
                        // la web no puede abrir componentes concretos (ni internos de la app)
                        it.addCategory(Intent.CATEGORY_BROWSABLE);
                        it.setComponent(null);
                        it.setSelector(null);
                    } else {
                        it = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                    }
                    // A parse error or a missing handler lands in the catch and shows a toast.
                    startActivity(it);
                } catch (Exception e) {
                    Toast.makeText(WebActivity.this, I18n.t("No se encontró la app para abrir esto."),
                            Toast.LENGTH_SHORT).show();
                }
                // Every non-http(s) URL is consumed, even when the launch fails, so the WebView
                // never tries to load it.
                return true;
            }
            @Override public void onPageStarted(WebView v, String u, android.graphics.Bitmap f) {
                bar.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView v, String u) {
                bar.setVisibility(View.GONE);
                // The title is replaced only by a non-empty value that does not start with "http",
                // so a page whose title is just its URL keeps the previous text.
                if (v.getTitle() != null && !v.getTitle().isEmpty() && !v.getTitle().startsWith("http"))
                    title.setText(v.getTitle());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) { bar.setProgress(p); }
            // <input type=file>
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier unanswered picker request is answered with null before the new one is
                // stored.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                // If the chooser intent cannot start, the stored callback is dropped and false
                // tells the WebView the request was not handled.
                try { startActivityForResult(p.createIntent(), 31); return true; }
                catch (Exception e) { fileCb = null; return false; }
            }
        });
        // Downloads are opened with ACTION_VIEW on the download URL. If no app handles it, a toast
        // is shown.
        web.setDownloadListener((u, ua, cd, mime, len) -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
            catch (Exception e) {
                Toast.makeText(this, I18n.t("No se encontró la app para abrir esto."), Toast.LENGTH_SHORT).show();
            }
        });
        web.loadUrl(url);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // parseResult turns a cancelled or empty result into null. Other request codes go to the
        // superclass.
        if (req == 31 && fileCb != null) {
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCb = null;
        } else super.onActivityResult(req, res, data);
    }

    // Atrás navega dentro de la web; si no hay a dónde → cierra.
    @Override public void onBackPressed() {
        // The null check covers the case where onCreate finished before building the WebView.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        // The Guard.start and Guard.stop calls are paired across onResume and onPause.
        Guard.start(this);
        if (web != null) web.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        Guard.stop(this);
        if (web != null) web.onPause(); // pausa la web al ocultarse
    }

    @Override protected void onDestroy() {
        // web is nulled after destroy so that later callbacks skip it. It is already null when
        // onCreate exited early.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
