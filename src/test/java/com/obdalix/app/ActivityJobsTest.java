package com.obdalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The jobs both activities share, each run through the activity as the manifest starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivityJobsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> activities() {
        return Arrays.asList(new Object[][]{
                {MainActivity.class, "main-site.example"},
                {SplashActivity.class, "portal.example"},
        });
    }

    private final Class<? extends BridgeActivity> type;
    private final String host;
    private BridgeActivity activity;
    private WebView webView;

    public ActivityJobsTest(Class<? extends BridgeActivity> type, String host) {
        this.type = type;
        this.host = host;
    }

    @Before
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(type).setup().get();
        webView = activity.getBridge().getWebView();
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view.getText().toString();
    }

    @Test
    public void startLoadsTheSiteUnderTheSplash() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertEquals("https://main-site.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("1%", text(R$id.tvProgress));
        assertEquals("v1.0", text(R$id.tvVersion));
    }
}
