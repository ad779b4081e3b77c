package com.obdalix.app;

import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow keeps only the last script; this one keeps every script and its callback. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public final List<ValueCallback<String>> callbacks = new ArrayList<>();
    /** The href of the link the engine reports as focused, as a device's WebView fills it in. */
    public String focusedHref;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    @Implementation
    protected void requestFocusNodeHref(Message hrefMsg) {
        hrefMsg.getData().putString("url", focusedHref);
        hrefMsg.sendToTarget();
    }
}
