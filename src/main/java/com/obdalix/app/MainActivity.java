/*
 * Shows a Capacitor bridge WebView behind a splash overlay and reworks each loaded page from
 * native code. onCreate configures the WebView and installs two clients. The WebView client
 * injects three scripts on every finished page: one hides banner and menu elements, one adds a
 * fixed five-slot bottom bar with a centre logo, and one adds extra CSS. The chrome client opens
 * new-window requests in an external app, grants geolocation and other permission requests only to
 * MAIN_HOST or its subdomains, and feeds load progress to the splash. The splash is removed when
 * the bar script finishes or after eight seconds. The splash views and the splashOverlay field,
 * which is null once the overlay is gone, are shared by all of these steps.
 */
package com.obdalix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Extends the bridge activity, whose protected bridge field supplies the WebView used throughout.
 */
public class MainActivity extends BridgeActivity {
    /**
     * isMainHost matches this value as the exact host or as any subdomain of it.
     */
    private static final String MAIN_HOST = "main-site.example";
    /**
     * Non-null only while the overlay is attached; updateSplashProgress, removeSplashOverlay and
     * the eight-second timer all use null as the "already removed" mark.
     */
    private View splashOverlay;
    private ProgressBar splashProgress;
    private TextView splashPercent, splashVersion;
    /**
     * PNG data URI of the nav_logo image, or null, pasted as a quoted string literal into the
     * bottom-bar script each time a page finishes.
     */
    private String logoDataUri;
    @Override
    public void onBackPressed() {
        WebView wv = bridge.getWebView();
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
        } else {
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logo is encoded once here, before the clients that read it are installed, and the
        // splash is added before any page progress can reach updateSplashProgress.
        logoDataUri = loadLogoDataUri("nav_logo");
        addSplashOverlay();

        WebView wv = bridge.getWebView();
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);         // Web Storage (localStorage/sessionStorage)
        s.setDatabaseEnabled(true);           // Database API (deprecated)

        s.setLoadsImagesAutomatically(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Compatibility mode lets a secure page load some insecure subresources instead of
        // blocking all of them.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setMediaPlaybackRequiresUserGesture(false);

        s.setAllowContentAccess(true);
        s.setAllowFileAccess(true);
        // File access is on, but file URLs may not read other files or other origins through
        // scripts.
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);

        s.setOffscreenPreRaster(true);

        // With multiple windows on, target=_blank links and window.open reach onCreateWindow below
        // instead of loading in place.
        wv.getSettings().setSupportMultipleWindows(true);

        wv.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clicks the banner's close control if one is found, hides and removes the banner
                // and menu elements, strips layout classes and adds a style tag. Resize events
                // fire 120 and 360 ms later so the page lays itself out again without those
                // elements.
                final String js = "(function(){try{"
                        + "function hardHide(el){if(!el)return; el.style.setProperty('display','none','important');el.style.setProperty('height','5px','important');el.style.setProperty('margin','5','important');el.style.setProperty('padding','5','important');}"
                        // 1) SMART BANNER
                        + "var sb=document.getElementById('smart_banner');"
                        + "if(sb){var x=document.getElementById('close_button')||sb.querySelector('button.close,.close,.btn-close,[aria-label=Close],.fa-times,.icon-close,[data-dismiss],[data-action*=close]');try{if(x)x.click();}catch(e){} hardHide(sb); if(sb.parentElement && sb.parentElement.classList.contains('app-container')){ hardHide(sb.parentElement); sb.parentElement.remove(); }}"
                        // 2) Tombol toggle menu
                        + "var tgl=document.querySelector('button.c-circle-menu__toggle.js-menu-toggle'); if(tgl){ hardHide(tgl); tgl.remove(); }"
                        // 3) Container menu
                        + "var cmenu=document.querySelector('.c-circle-menu'); if(cmenu){ hardHide(cmenu); cmenu.remove(); }"
                        // 4) Hapus kelas .shead, .sindex dan .slc
                        + "var header=document.querySelector('.page-header'); if(header){ header.classList.remove('shead'); }"
                        + "var a=document.querySelector('a.smartb2'); if(a){ a.classList.remove('sindex'); }"
                        + "var lc3=document.querySelector('.smartb3'); if(lc3){ lc3.classList.remove('slc'); }"
                        // 5) GARIS ATAS 0 + TINGGI 0
                        + "var css=document.createElement('style'); css.id='custom-topgap-style'; css.textContent="
                        + "`#smart_banner,button.c-circle-menu__toggle.js-menu-toggle,.c-circle-menu{display:none!important;height:0!important;margin:0!important;padding:0!important}"
                        + ".page-header-clear{display:none!important;height:0!important;margin:0!important;padding:0!important}"
                        + "html,body,#content,.page-content{margin-top:0!important}"
                        + ".page-header{margin-top:0!important;padding-top:calc(env(safe-area-inset-top,0px) + 16px)!important}"
                        + "body>*:first-child{margin-top:0!important}`; document.head.appendChild(css);"
                        + "function reflow(){ try{window.dispatchEvent(new Event('resize'));}catch(e){} }"
                        + "setTimeout(reflow,120); setTimeout(reflow,360);"
                        + "}catch(e){console.error(e)}})();";
                view.evaluateJavascript(js, null);

                // Adds the bar's style tag only if none with its id exists, builds a five-column
                // grid of link buttons around the centre logo, and retries every 100 ms until body
                // exists. The bar is appended only when no .custom-navbar is present, so repeated
                // runs on the same document add no second bar. The custom-hasbar padding keeps
                // page content from being hidden under the fixed bar. LOGO_SRC falls back to
                // about:blank when logoDataUri is null.
                final String navbarJs =
"(function(){try{"
+"var css = '' "
+"+' :root{--barH:64px} ' "
+"+' body.custom-hasbar{padding-bottom:calc(var(--barH) + env(safe-area-inset-bottom,0px)) !important} ' "
+"+' .custom-navbar{position:fixed;left:0;right:0;bottom:0;height:calc(var(--barH) + env(safe-area-inset-bottom,0px));background:#000;border-top:2px solid rgba(231, 197, 4, 1);border-left:2px solid rgba(231, 197, 4, 1);border-right:2px solid rgba(231, 197, 4, 1);border-bottom:2px solid rgba(231, 197, 4, 1);z-index:2147483646;display:grid;grid-template-columns:1fr 1fr auto 1fr 1fr;align-items:center;padding:0 12px calc(env(safe-area-inset-bottom,0px));box-shadow:0 -4px 14px rgba(0,0,0,.5)} ' "
+"+' .custom-navbar .btn{justify-self:center;width:48px;height:48px;border-radius:12px;display:flex;align-items:center;justify-content:center;background:#111;border:1px solid yellow;box-shadow:0 0 6px rgba(0,0,0,.9);transition:transform .12s ease;touch-action:manipulation;flex-direction:column;gap:2px;text-decoration:none} ' "
+"+' .custom-navbar .btn:hover{transform:translateY(-1px)} ' "
+"+' .custom-navbar .btn img{width:24px;height:24px;object-fit:contain;image-rendering:auto} ' "
+"+' .custom-navbar .btn .lbl{font-size:9px;line-height:1;color:#FFD200!important;font-weight:700;letter-spacing:.2px;text-transform:uppercase} ' "
+"+' .custom-navbar .center-logo{justify-self:center;width:56px;height:56px;border-radius:50%;"
+"background: #000;box-shadow:0 6px 12px rgba(0, 0, 0, .22), inset 0 0 0 2px yellow;display:flex;align-items:center;justify-content:center} ' "
+"+' .custom-navbar .center-logo img{width:48px;height:48px;border-radius:50%;object-fit:cover;image-rendering:auto} '; "
+"var style=document.getElementById('custom-navbar-style');if(!style){ " 
+"style=document.createElement('style'); " 
+"style.id='custom-navbar-style'; " 
+"style.type='text/css'; " 
+"style.appendChild(document.createTextNode(css));  " 
+"try{ document.head.appendChild(style); }catch(e){} " 
+"}" 
+"function mkBtn(label,href,icon){var a=document.createElement('a');"
+" a.className='btn'; a.href=href; a.title=label;a.innerHTML='<img alt=\"'+label+'\" src=\"'+icon+'\"><span class=\"lbl\">'+label+'</span>'; return a; }"
+"var ICON_BUKTIJP='https://cdn.example/gbr/BUKTI-JP.png';"
+"var ICON_RTP='https://cdn.example/gbr/RTP-SLOT.png';"
+"var ICON_WA='https://cdn.example/gbr/WHATSAP.png';"
+"var ICON_PROMO='https://cdn.example/gbr/PROMOSI.png';"
+"function getWAHref(){return 'https://wa.me/+62800-0000-0000';}"
+"function getRTPHref(){return 'https://stats.example/';}"
+"function getBuktiHref(){return 'https://results.example/';}"
+"function getPromoHref(){return '';}"
+"var nav=document.createElement('div'); nav.className='custom-navbar';"
+"var LOGO_SRC=" + (logoDataUri != null ? "'" + logoDataUri + "'" : "'about:blank'") + ";"
+"var btnBukti=mkBtn('BUKTI JP',getBuktiHref(),ICON_BUKTIJP);"
+"var btnRTP=mkBtn('RTP',getRTPHref(),ICON_RTP);"
+"var center=document.createElement('a'); center.className='center-logo'; center.href='/'; "
+"center.innerHTML='<img alt=\"logo\" src=\"'+LOGO_SRC+'\">';"
+"var btnWA=mkBtn('WA',getWAHref(),ICON_WA);"
+"var btnPromo=mkBtn('PROMO',getPromoHref(),ICON_PROMO);"
+"nav.appendChild(btnBukti); "
+"nav.appendChild(btnRTP); "
+"nav.appendChild(center); "
+"nav.appendChild(btnWA); "
+"nav.appendChild(btnPromo);"
+
"(function appendNav(){ if(document.body){ if(!document.querySelector('.custom-navbar')) document.body.appendChild(nav); document.body.classList.add('custom-hasbar'); } else { setTimeout(appendNav,100); } })();"
+ "(function(){var lc=document.querySelector('.buttonlc.space.smartb3'); " +
        "if(lc){ lc.style.removeProperty('display'); lc.style.removeProperty('height'); lc.style.removeProperty('visibility'); " +
                "lc.style.setProperty('display','block','important'); " +
                "var a=lc.querySelector('a.buttonWrap.buttonlc2.button-orange'); " +
                "if(a){ a.style.removeProperty('display'); a.style.setProperty('display','inline-block','important'); } }})();"
+"}catch(e){console.error('inject-navbar-error',e);}})();";
// The callback runs once the script has been evaluated, so the splash is removed on the first
// finished page. Later pages call removeSplashOverlay again, which does nothing because
// splashOverlay is then null.
view.evaluateJavascript(navbarJs, new ValueCallback<String>() {
    @Override public void onReceiveValue(String ignored) { removeSplashOverlay(); }
});
                // Unlike the bar style, this style tag has no id and is appended on every run.
                final String extraCss =
        "(function(){try{"
      + "var css='.sindex{top:10px!important;}.slc{top:50px!important;}.shead{height:135px!important;}.page-header-clear{height:70px!important;}.scontent{margin:140px auto!important;}';"
      + "var style=document.createElement('style');style.textContent=css;document.head.appendChild(style);"
      + "}catch(e){console.error(e)}})();";
                view.evaluateJavascript(extraCss, null);

            }
        });

        wv.setWebChromeClient(new BridgeWebChromeClient(bridge) {
            // Buka target=_blank ke browser eksternal
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit test describes the last element the user touched, and its extra holds a
                // link or image URL.
                WebView.HitTestResult r = view.getHitTestResult();
                String url = null;
                if (r != null) {
                    url = r.getExtra();
                    if (r.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        // For an image in a link the extra is the image's source; take the link's URL
                        Message href = new Handler(getMainLooper()).obtainMessage();
                        // Fills the message's data bundle with the focused link's details, read
                        // back here under the "url" key.
                        view.requestFocusNodeHref(href);
                        url = href.getData().getString("url");
                    }
                }
                // A found URL goes to whatever app handles ACTION_VIEW. A failed launch is
                // ignored, and returning false tells the WebView that no window was created. With
                // no URL, the bridge's default handling runs.
                if (url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignore) {
                    }
                    return false;
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            // Izinkan Geolocation untuk situs utama tanpa disimpan
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                boolean allow = origin != null && isMainHost(Uri.parse(origin));
                callback.invoke(origin, allow, false);
            }

            // Izinkan semua resource yang diminta halaman situs utama
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The decision is moved onto the UI thread before grant or deny is called.
                runOnUiThread(() -> grantRequest(request));
            }

            // Grants every requested resource to the main host and denies all other origins. Any
            // exception from grant or deny is swallowed.
            private void grantRequest(PermissionRequest request) {
                try {
                    if (isMainHost(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Raw progress is 0 to 100, and updateSplashProgress clamps it to 1 to 99 so 100%
                // appears only at removal.
                updateSplashProgress(newProgress);
            }
        });

        // Safety: buang splash paling lambat 8 detik
        wv.postDelayed(() -> {
            // Fallback for when the bar script's callback never fires. removeSplashOverlay repeats
            // this null check.
            if (splashOverlay != null) removeSplashOverlay();
        }, 8000);
    }


    /**
     * The inflated layout is not attached on inflate. It is added last to the content view with
     * full-size params, so it sits on top of the WebView.
     */
    private void addSplashOverlay() {
        ViewGroup root = findViewById(android.R.id.content);

        LayoutInflater li = LayoutInflater.from(this);
        View v = li.inflate(R$layout.activity_splash, root, false);

        splashProgress = v.findViewById(R$id.progressBar);
        splashPercent  = v.findViewById(R$id.tvProgress);
        splashVersion  = v.findViewById(R$id.tvVersion);

        try {
            String vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // For example, versionName "1.2" shows "v1.2", while a null or empty name leaves the
            // label blank. A failed package lookup leaves the text as inflated.
            splashVersion.setText((vn != null && !vn.isEmpty()) ? "v" + vn : "");
        } catch (Exception ignore) {
        }

        v.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));

        root.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Must be set before the next call, because updateSplashProgress returns early while
        // splashOverlay is null.
        splashOverlay = v;
        updateSplashProgress(1);
    }

    /**
     * Looks the name up as a drawable first and then as a mipmap. Returns null when neither
     * exists, when decoding yields no bitmap, or on any exception, and the bar then uses
     * about:blank.
     */
    private String loadLogoDataUri(String name) {
        try {
            int id = getResources().getIdentifier(name, "drawable", getPackageName());
            if (id == 0) {
                id = getResources().getIdentifier(name, "mipmap", getPackageName());
            }
            if (id == 0) {
                return null;
            }
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), id);
            if (bmp == null) {
                return null;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // The bitmap is freed right after compression because only the PNG bytes are needed.
            bmp.recycle();
            // NO_WRAP keeps the Base64 on one line, so it can sit inside a single-quoted
            // JavaScript literal.
            String base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            return "data:image/png;base64," + base64;
        } catch (Exception ignore) {
            return null;
        }
    }
    


    /**
     * Compares hosts case-insensitively. For example, "A.Main-Site.Example" matches as a
     * subdomain, while "xmain-site.example" fails both tests because the suffix check needs the
     * leading dot. A null URI or host gives false.
     */
    private boolean isMainHost(Uri uri) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals(MAIN_HOST) || host.endsWith("." + MAIN_HOST);
    }

    private void removeSplashOverlay() {
        if (splashOverlay != null) {
            // Shows 100% first, then fades out over 200 ms. The view is detached and the field
            // cleared only when the fade ends.
            splashProgress.setProgress(100);
            splashPercent.setText("100%");

            splashOverlay.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                ViewGroup root = findViewById(android.R.id.content);
                root.removeView(splashOverlay);
                splashOverlay = null;
            }).start();
        }
    }

    private void updateSplashProgress(int progress) {
        if (splashOverlay == null) return;
        // Keeps the shown value within 1 to 99. For example, 0 becomes 1, 100 becomes 99, and 57
        // stays 57.
        int clamped = Math.max(1, Math.min(99, progress));
        splashProgress.setProgress(clamped);
        splashPercent.setText(clamped + "%");
    }
}
