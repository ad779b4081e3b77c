/*
 * Runs one set of checks against both MainActivity and SplashActivity, each fully set up by
 * Robolectric before every test. Each row of the Parameters list gives an activity, the host its
 * permission checks accept, and the markers that the scripts it evaluates after page load must
 * contain, in order. The tests drive the activity by calling its own WebChromeClient and
 * WebViewClient directly, read the splash overlay's views by id, and use RecordingWebView to see
 * every evaluated script and callback. The static start and idle helpers are shared with
 * MainActivityTest and RunApp.
 */
package com.obdalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The jobs both activities do, each run through the activity as the manifest starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * Both activities are expected to load this URL first, and the page-finished calls pass it
     * back to them.
     */
    static final String SITE_URL = "https://main-site.example/";

    /**
     * The name pattern labels each run with its activity class. The i-th evaluated script must
     * contain the i-th marker, and the script count must equal the marker count, so MainActivity
     * expects three scripts and SplashActivity five.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> activities() {
        return Arrays.asList(new Object[][]{
                {MainActivity.class, "main-site.example", new String[]{
                        "custom-topgap-style", "custom-navbar-style", ".sindex{top:10px"}},
                {SplashActivity.class, "portal.example", new String[]{
                        "var old=document.querySelector('.custom-navbar')", "smartBanner.remove()",
                        "custom-topgap-style", ".header-logo2", ".buttonlc, .slc"}},
        });
    }

    private final Class<? extends BridgeActivity> type;
    private final String host;
    private final String[] scriptMarkers;
    /**
     * Rebuilt in setUp for every test, so no splash or WebView state carries over between tests.
     */
    private BridgeActivity activity;
    private WebView webView;

    public ActivityJobsTest(Class<? extends BridgeActivity> type, String host, String[] scriptMarkers) {
        this.type = type;
        this.host = host;
        this.scriptMarkers = scriptMarkers;
    }

    /**
     * Sets a current WebView package on the shadow before the activity is built, then runs the
     * full Robolectric lifecycle and returns the resumed activity, so every caller starts
     * activities the same way.
     */
    static BridgeActivity start(Class<? extends BridgeActivity> type) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(type).setup().get();
    }

    @Before
    public void setUp() {
        activity = start(type);
        webView = activity.getBridge().getWebView();
    }

    /**
     * Reads the splash percentage label by id, so it works only while the overlay is still
     * attached; once the overlay is removed, findViewById returns null.
     */
    private String percent() {
        TextView view = activity.findViewById(R$id.tvProgress);
        return view.getText().toString();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    /**
     * Advances the main looper's clock by the given milliseconds and runs any posted delayed tasks
     * that fall due, such as the splash fade and the fallback timer.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startLoadsTheSiteUnderTheSplash() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertEquals(SITE_URL, shadowOf(webView).getLastLoadedUrl());

        // The overlay is taken as the last child of the content frame, so it must be added after
        // the bridge's own views to sit on top and fill the height.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertSame(overlay, activity.findViewById(R$id.tvProgress).getParent());
        // The label starts at 1%, not 0%, before any progress report arrives.
        assertEquals("1%", percent());
        TextView version = activity.findViewById(R$id.tvVersion);
        assertEquals("v1.0", version.getText().toString());
    }

    @Test
    public void progressShowsOnTheBarHeldBetweenOneAndNinetyNine() {
        ProgressBar bar = activity.findViewById(R$id.progressBar);
        chrome().onProgressChanged(webView, 57);
        assertEquals(57, bar.getProgress());
        assertEquals("57%", percent());
        // A report of 0 is raised to 1 and a report of 100 is held at 99, so 57 passes through
        // unchanged but the ends are clamped.
        chrome().onProgressChanged(webView, 0);
        assertEquals("1%", percent());
        chrome().onProgressChanged(webView, 100);
        assertEquals(99, bar.getProgress());
        assertEquals("99%", percent());
    }

    @Test
    public void pageFinishedEvaluatesTheScriptsInOrderThenClosesTheSplash() {
        // The lists are cleared first, so only scripts evaluated by onPageFinished are counted,
        // not any evaluated during setup.
        RecordingWebView recorder = Shadow.extract(webView);
        recorder.scripts.clear();
        recorder.callbacks.clear();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE_URL);
        assertEquals(scriptMarkers.length, recorder.scripts.size());
        for (int i = 0; i < scriptMarkers.length; i++) {
            assertTrue(recorder.scripts.get(i), recorder.scripts.get(i).contains(scriptMarkers[i]));
        }
        // Null callbacks are skipped; every other callback is answered with a null result, as the
        // engine would answer it.
        for (ValueCallback<String> callback : recorder.callbacks) {
            if (callback != null) callback.onReceiveValue(null);
        }
        // Idling 300 ms covers the fade, after which the overlay and its label are gone from the
        // hierarchy.
        idle(300);
        assertNull(activity.findViewById(R$id.tvProgress));
    }

    @Test
    public void fallbackClosesTheSplashAfterEightSecondsAndProgressStops() {
        TextView percent = activity.findViewById(R$id.tvProgress);
        // At 7.9 s the splash is still up; another 0.4 s crosses the 8 s mark, and the overlay is
        // removed.
        idle(7900);
        assertNotNull(activity.findViewById(R$id.tvProgress));
        idle(400);
        assertNull(activity.findViewById(R$id.tvProgress));
        // The label, held from before its removal, shows 100%, and a later progress report of 50
        // no longer changes it.
        assertEquals("100%", percent.getText().toString());
        chrome().onProgressChanged(webView, 50);
        assertEquals("100%", percent.getText().toString());
    }

    @Test
    public void newWindowWithALinkOpensAnOutsideView() {
        // For a plain link hit result, the URL opens with ACTION_VIEW, and onCreateWindow returns
        // false, so no WebView window is created.
        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://out.example/page"));
        assertFalse(chrome().onCreateWindow(webView, false, true, null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://out.example/page"), intent.getData());

        // For an image inside a link, the hit result's URL is the image itself, so the link's href
        // comes from requestFocusNodeHref, which RecordingWebView answers with focusedHref.
        RecordingWebView recorder = Shadow.extract(webView);
        recorder.focusedHref = "https://out.example/linked";
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://out.example/image.png"));
        assertFalse(chrome().onCreateWindow(webView, false, true, null));
        assertEquals(Uri.parse("https://out.example/linked"),
                shadowOf(activity).getNextStartedActivity().getData());

        // An unknown hit type with no URL starts no activity.
        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(chrome().onCreateWindow(webView, false, true, null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void geolocationOnlyForTheMainHostAndItsSubdomainsNotRetained() {
        List<String> answers = new ArrayList<>();
        // The origins are the host itself, a subdomain, an upper-case spelling, a name that merely
        // ends with the host text without a dot, and null. Only the first three are allowed, and
        // retain is false in every answer.
        String[] origins = {"https://" + host, "https://m." + host, "https://" + host.toUpperCase(),
                "https://other" + host, null};
        for (String origin : origins) {
            chrome().onGeolocationPermissionsShowPrompt(origin,
                    (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
        }
        assertEquals(Arrays.asList(
                origins[0] + " true false", origins[1] + " true false", origins[2] + " true false",
                origins[3] + " false false", "null false false"), answers);
    }

    @Test
    public void webPermissionsGrantedForTheMainHostDeniedForOthers() {
        FakeRequest main = new FakeRequest("https://" + host + "/");
        chrome().onPermissionRequest(main);
        // The main host's request is granted exactly the resources it asked for, here video and
        // audio capture.
        assertEquals(Arrays.asList(main.getResources()), main.granted);
        assertFalse(main.denied);

        FakeRequest other = new FakeRequest("https://other.example/");
        chrome().onPermissionRequest(other);
        assertNull(other.granted);
        assertTrue(other.denied);
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        shadowOf(webView).setCanGoBack(true);
        // With history, back calls goBack once and the activity stays open; without history,
        // goBack is not called again and the activity finishes.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * A PermissionRequest with a fixed origin and fixed resources that records what the activity
     * grants or whether it denies; granted stays null until grant is called.
     */
    private static class FakeRequest extends PermissionRequest {
        private final Uri origin;
        List<String> granted;
        boolean denied;

        FakeRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }

        @Override public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override public void grant(String[] resources) { granted = Arrays.asList(resources); }

        @Override public void deny() { denied = true; }
    }
}
