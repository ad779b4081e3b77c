/*
 * Hosts the bridge WebView behind a black splash overlay that shows load progress and the app
 * version, then reshapes the loaded site and fades the overlay out. onCreate loads the logo, adds
 * the overlay, configures the WebView and installs a page client and a chrome client. The chrome
 * client feeds page progress into updateSplashProgress. The page client injects scripts after each
 * finished load and removes the overlay once the last script reports back. An 8-second timer
 * removes the overlay if no page finishes first, and once splashOverlay is null, progress updates
 * and further removals do nothing.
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

public class SplashActivity extends BridgeActivity {

    /**
     * Host that permission and geolocation requests are matched against, either exactly or as a
     * parent domain.
     */
    private static final String MAIN_HOST = "portal.example";
    /**
     * Non-null only while the splash is on screen; the progress and removal methods use it as
     * their guard.
     */
    private View splashOverlay;
    private ProgressBar splashProgress;
    private TextView splashPercent;
    private TextView splashVersion;
  private String logoDataUri; // PNG data URI of the nav logo

    private void addSplashOverlay() {
        ViewGroup rootView = findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without attaching so the overlay can be added below with explicit full-screen
        // FrameLayout parameters, since the content root is a FrameLayout.
        View overlay = inflater.inflate(R$layout.activity_splash, rootView, false);
        splashProgress = overlay.findViewById(R$id.progressBar);
        splashPercent = overlay.findViewById(R$id.tvProgress);
        splashVersion = overlay.findViewById(R$id.tvVersion);
        try {
            // If the package lookup fails, the version text keeps its layout value; a null or
            // empty name shows as blank rather than a lone "v".
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            splashVersion.setText(versionName != null && !versionName.isEmpty() ? "v" + versionName : "");
        } catch (Exception ignored) {}
        overlay.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        // Added last to the content root, so it draws over the WebView until it is removed.
        rootView.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splashOverlay = overlay;
        // Starts at 1% so the bar is visibly running before the first progress callback.
        updateSplashProgress(1);
    }

    @Override
    public void onBackPressed() {
        WebView webView = this.bridge.getWebView();
        // Walks back through the WebView's own history first; only when nothing is left does back
        // leave the app.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // Close the app when there is no page to go back to
            finishAffinity();
        }
    }

  /** Load a drawable into a base64 PNG data URI so WebView can use it instantly. */
  private String loadLogoDataUri(String logoName) {
    try {
      // getIdentifier returns 0 when no resource has that name, so drawable is tried first and
      // mipmap second.
      int resId = getResources().getIdentifier(logoName, "drawable", getPackageName());
      if (resId == 0) resId = getResources().getIdentifier(logoName, "mipmap", getPackageName());
      if (resId == 0) return null;
      // decodeResource yields null for resources it cannot decode as a bitmap, such as vector
      // drawables, and those also give a null URI.
      Bitmap original = BitmapFactory.decodeResource(getResources(), resId);
      if (original == null) return null;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      original.compress(Bitmap.CompressFormat.PNG, 100, stream);
      // The bitmap is freed as soon as its PNG bytes are in the stream, since only the encoded
      // bytes are needed.
      original.recycle();
      // NO_WRAP keeps the Base64 on one line, as a data URI cannot contain line breaks.
      String base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
      return "data:image/png;base64," + base64;
    } catch (Exception e) {
      return null;
    }
  }

    private static boolean isMainHostOrigin(String origin) {
        if (origin == null) return false;
        // Only the host part is compared, so scheme and port do not matter; text with no host,
        // including "null", is rejected.
        String host = Uri.parse(origin).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(MAIN_HOST) || host.endsWith("." + MAIN_HOST);
    }

    private void removeSplashOverlay() {
        if (splashOverlay != null) {
            // Ensure the bar shows as fully complete for a brief moment
            splashProgress.setProgress(100);
            splashPercent.setText("100%");
            // Fades out over 200 ms; the field is cleared only in the end action, after the view
            // has left the content root.
            splashOverlay.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                ((ViewGroup) findViewById(android.R.id.content)).removeView(splashOverlay);
                splashOverlay = null;
            }).start();
        }
    }

    private void updateSplashProgress(int percent) {
        if (splashOverlay == null) return;
        // Keep progress between 1 and 99 until we explicitly finish
        int clamped = Math.max(1, Math.min(99, percent));
        splashProgress.setProgress(clamped);
        splashPercent.setText(clamped + "%");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bridge WebView is read only after the superclass has finished its own creation.
        super.onCreate(savedInstanceState);
        // Preload logo data URI
        logoDataUri = loadLogoDataUri("nav_logo");
        // The overlay must exist before the clients are installed, because their callbacks update
        // and remove it.
        addSplashOverlay();
        WebView webView = this.bridge.getWebView();
        WebSettings settings = webView.getSettings();
        
        // Enable JavaScript and DOM storage
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // Enable image loading
        settings.setLoadsImagesAutomatically(true);

        // Enable multiple windows support for popups
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Fit content to the screen width
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Enable cache
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Mixed content as a modern browser takes it: insecure scripts are blocked
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Autoplay media without a user gesture
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Enable file access
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Pre-raster offscreen content
        settings.setOffscreenPreRaster(true);

        // Together with allowing scripts to open windows, this routes window.open and new-window
        // links into onCreateWindow below.
        webView.getSettings().setSupportMultipleWindows(true);

  // Remove the custom navbar elements and adjust the site's layout once the page loads
  webView.setWebViewClient(new BridgeWebViewClient(this.bridge) {
    @Override
    public void onPageFinished(WebView view, String url) {
      // Runs for every finished page load, so the scripts below are re-applied on each navigation.
      super.onPageFinished(view, url);
      // Clean up legacy navbar elements
          String js = "try{var old=document.querySelector('.custom-navbar'); if(old) old.remove();" +
              "var os=document.getElementById('custom-navbar-style'); if(os) os.remove();" +
              "document.body && document.body.classList && document.body.classList.remove('custom-hasbar');" +
              "var tg=document.getElementById('custom-topgap-style'); if(tg) tg.remove();}catch(e){}";
      // No result callback is needed, since the removal script ignores its own errors.
      view.evaluateJavascript(js, null);

              // Remove smart_banner if it exists
              String removeSmartBannerJs = "(function(){" +
                  "try{" +
                  "var smartBanner=document.getElementById('smart_banner');" +
                  "if(smartBanner){" +
                  "smartBanner.style.display='none';" +
                  "smartBanner.remove();" +
                  "}" +
                  "var circleMenu=document.querySelector('.c-circle-menu');" +
                  "if(circleMenu){" +
                  "circleMenu.style.display='none';" +
                  "circleMenu.remove();" +
                  "}" +
                  "}catch(e){console.error(e)}" +
                  "})();";
              view.evaluateJavascript(removeSmartBannerJs, null);

              // Hide the floating banner and menu and reset the top spacing of the header
              String pushGapJs = "(function(){" +
                  "try{" +
                  "function hardHide(el){if(!el)return; el.style.setProperty('display','none','important');el.style.setProperty('height','5px','important');el.style.setProperty('margin','5','important');el.style.setProperty('padding','5','important');}" +
                  "var sb=document.getElementById('smart_banner');" +
                  "if(sb){" +
                  "var x=document.getElementById('close_button')||sb.querySelector('button.close,.close,.btn-close,[aria-label=Close],.fa-times,.icon-close,[data-dismiss],[data-action*=close]');" +
                  "try{if(x)x.click();}catch(e){} " +
                  "hardHide(sb); if(sb.parentElement && sb.parentElement.classList.contains('app-container')){ hardHide(sb.parentElement); sb.parentElement.remove(); }" +
                  "}" +
                  "var tgl=document.querySelector('button.c-circle-menu__toggle.js-menu-toggle'); if(tgl){ hardHide(tgl); tgl.remove(); }" +
                  "var cmenu=document.querySelector('.c-circle-menu'); if(cmenu){ hardHide(cmenu); cmenu.remove(); }" +
                  "var header=document.querySelector('.page-header'); if(header){ header.classList.remove('shead'); }" +
                  "var a=document.querySelector('a.smartb2'); if(a){ a.classList.remove('sindex'); }" +
                  "var lc3=document.querySelector('.smartb3'); if(lc3){ lc3.classList.remove('slc'); }" +
                  "var css=document.createElement('style'); css.id='custom-topgap-style'; css.textContent=`#smart_banner,button.c-circle-menu__toggle.js-menu-toggle,.c-circle-menu{display:none!important;height:0!important;margin:0!important;padding:0!important}.page-header-clear{display:none!important;height:0!important;margin:0!important;padding:0!important}html,body,#content,.page-content{margin-top:0!important}.page-header{margin-top:0!important;padding-top:calc(env(safe-area-inset-top,0px) + 16px)!important}body>*:first-child{margin-top:0!important}`; document.head.appendChild(css);" +
                  "function reflow(){ try{window.dispatchEvent(new Event('resize'));}catch(e){} }" +
                  "setTimeout(reflow,120); setTimeout(reflow,360);" +
                  "}catch(e){console.error(e)}" +
                  "})();";
              view.evaluateJavascript(pushGapJs, null);

              // Inject CSS to size and position the header logo
              String injectLogoCss = "(function(){" +
                  "try{" +
                  "var css='.header-logo2{" +
                  "width:140px!important;" +
                  "height:31px!important;" +
                  "margin-top:5px!important;" +
                  "margin-left:20px;" +
                  "margin-right:auto;" +
                  "}';" +
                  "var style=document.createElement('style');" +
                  "style.textContent=css;" +
                  "document.head.appendChild(style);" +
                  "}catch(e){console.error(e)}" +
                  "})();";
              view.evaluateJavascript(injectLogoCss, null);

              // Inject CSS to add margin-top: 7px to elements with .buttonlc or .slc class
              String injectButtonCss = "(function(){" +
                  "try{" +
                  "var css='.buttonlc, .slc{" +
                  "  margin-top:7px!important;" +
                  "}'+'';" +
                  "var style=document.createElement('style');" +
                  "style.textContent=css;" +
                  "document.head.appendChild(style);" +
                  "}catch(e){console.error(e)}" +
                  "})();";
              // Scripts run in the order they are sent, so this callback fires only after every
              // earlier script has run and then starts the fade-out.
              view.evaluateJavascript(injectButtonCss, value -> removeSplashOverlay());
    }
  });

  webView.setWebChromeClient(new BridgeWebChromeClient(this.bridge) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The grant or deny decision is made on the UI thread; a failure leaves the
                // request unanswered instead of crashing.
                runOnUiThread(() -> {
                    try {
                        // getOrigin can be null; String.valueOf then gives the text "null", which
                        // has no host, so the request is denied.
                        if (isMainHostOrigin(String.valueOf(request.getOrigin()))) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    } catch (Exception ignored) {}
                });
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The last argument is false, so the decision is not remembered and the same check
                // runs on every prompt.
                callback.invoke(origin, isMainHostOrigin(origin), false);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit test describes the element last touched, which gives the URL when a link
                // was tapped.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result != null ? result.getExtra() : null;
                if (result != null && result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // For an image in a link the extra is the image's source; take the link's URL
                    Message href = new Handler(getMainLooper()).obtainMessage();
                    view.requestFocusNodeHref(href);
                    data = href.getData().getString("url");
                }
                if (data != null) {
                    try {
                        // The URL opens in an outside app; returning false tells the WebView that
                        // no new window was created.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
                    } catch (Exception ignored) {}
                    return false;
                }
                // With no tapped URL, such as a script opening a window, the bridge's default
                // handling takes over.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Page progress drives the splash bar directly; after the overlay is gone this
                // call does nothing.
                updateSplashProgress(newProgress);
            }
        });

        // Fallback: if page loads too slowly, hide after 8 seconds
        webView.postDelayed(() -> {
            if (splashOverlay != null) {
                removeSplashOverlay();
            }
        }, 8000);
    }
}
