/*
 * Starts an activity under Robolectric and prints, step by step, what the splash shows while
 * progress, page finish and script results are fed in through the activity's own clients. The
 * class comes from the activity system property, qualified with this package, or else from the
 * package's launch intent. Progress reports of 0, 40 and 100 are sent, onPageFinished is called
 * with the loaded URL, and each evaluated script is printed with its length and first 60
 * characters. Each non-null callback then gets a result, after which the clock is advanced past
 * the fade and then past the eight-second fallback.
 */
package com.obdalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * The README's start command: starts the launcher activity (or -Dactivity=SplashActivity) under
 * Robolectric, plays the web engine's part through the activity's own clients, and prints what a
 * user would see. Its name keeps it out of surefire's default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private BridgeActivity activity;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A name given this way must be a simple class name in this package; Class.forName throws
        // ClassNotFoundException for any other name, and asSubclass throws ClassCastException if
        // the class is not a BridgeActivity.
        String name = System.getProperty("activity");
        String className = name != null ? "com.obdalix.app." + name
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        activity = ActivityJobsTest.start(Class.forName(className).asSubclass(BridgeActivity.class));
        WebView webView = activity.getBridge().getWebView();
        RecordingWebView recorder = Shadow.extract(webView);
        String url = recorder.getLastLoadedUrl();
        System.out.println("started " + className);
        System.out.println("loaded " + url);
        splash();

        WebChromeClient chrome = recorder.getWebChromeClient();
        for (int progress : new int[]{0, 40, 100}) {
            chrome.onProgressChanged(webView, progress);
            System.out.println("load progress " + progress);
            splash();
        }

        // Clearing first leaves only the scripts from onPageFinished, so the printed numbers
        // follow their evaluation order.
        recorder.scripts.clear();
        recorder.callbacks.clear();
        recorder.getWebViewClient().onPageFinished(webView, url);
        System.out.println("page finished: " + url);
        for (int i = 0; i < recorder.scripts.size(); i++) {
            String script = recorder.scripts.get(i);
            System.out.println("script " + (i + 1) + ": " + script.length() + " chars: "
                    + script.substring(0, Math.min(60, script.length())) + "...");
        }
        for (int i = 0; i < recorder.callbacks.size(); i++) {
            ValueCallback<String> callback = recorder.callbacks.get(i);
            if (callback != null) {
                System.out.println("script " + (i + 1) + " result handed to its callback");
                // Callbacks here get the string "null", whereas the tests pass a Java null.
                callback.onReceiveValue("null");
                splash();
            }
        }

        ActivityJobsTest.idle(300);
        System.out.println("0.3 s later (past the fade)");
        splash();
        ActivityJobsTest.idle(8000);
        System.out.println("8 s later (past the 8-second fallback)");
        splash();
    }

    /**
     * Reports the splash as gone once the percentage label is no longer in the hierarchy;
     * otherwise prints its percentage and version text.
     */
    private void splash() {
        TextView percent = activity.findViewById(R$id.tvProgress);
        if (percent == null) {
            System.out.println("  splash: gone");
        } else {
            TextView version = activity.findViewById(R$id.tvVersion);
            System.out.println("  splash: shown, " + percent.getText() + ", " + version.getText());
        }
    }
}
