package com.a815q.rosedaddy;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Records WebView.postUrl as Robolectric records loadUrl, so that a posted page is the last loaded URL.
 */
@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {
    private String lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostData = new String(postData);
        loadUrl(url);
    }

    public String getLastPostData() {
        return lastPostData;
    }
}
