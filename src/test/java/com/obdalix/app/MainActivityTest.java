/*
 * Checks MainActivity's navbar script, the second one evaluated after page load: its embedded
 * base64 PNG logo decodes to a 48-pixel-wide bitmap with the expected centre pixel. Only that
 * script has a callback, and answering it sets the label to 100% and closes the splash after the
 * 300 ms fade.
 */
package com.obdalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** MainActivity's navbar: it carries the nav_logo drawable, and its result closes the splash. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void navbarCarriesTheLogoAndItsResultClosesTheSplash() {
        BridgeActivity activity = ActivityJobsTest.start(MainActivity.class);
        WebView webView = activity.getBridge().getWebView();
        RecordingWebView recorder = Shadow.extract(webView);
        recorder.scripts.clear();
        recorder.callbacks.clear();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ActivityJobsTest.SITE_URL);

        // Index 1 is the navbar script, the second of MainActivity's three markers.
        String navbar = recorder.scripts.get(1);
        String prefix = "var LOGO_SRC='data:image/png;base64,";
        int start = navbar.indexOf(prefix) + prefix.length();
        // If the prefix is missing, indexOf returns -1, which makes start equal prefix.length() -
        // 1; this check then fails instead of decoding the wrong text.
        assertTrue(start > prefix.length());
        // The base64 payload runs up to the next single quote, the one that closes the JavaScript
        // string.
        byte[] png = Base64.decode(navbar.substring(start, navbar.indexOf('\'', start)), Base64.DEFAULT);
        Bitmap logo = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(48, logo.getWidth());
        assertEquals(0xFFFFD200, logo.getPixel(24, 24));

        assertNull(recorder.callbacks.get(0));
        assertNull(recorder.callbacks.get(2));
        TextView percent = activity.findViewById(R$id.tvProgress);
        recorder.callbacks.get(1).onReceiveValue(null);
        assertEquals("100%", percent.getText().toString());
        // The overlay is still attached straight after the callback; only the 300 ms idle below
        // removes it.
        assertNotNull(activity.findViewById(R$id.tvProgress));
        ActivityJobsTest.idle(300);
        assertNull(activity.findViewById(R$id.tvProgress));
    }
}
