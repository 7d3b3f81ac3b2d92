// Stand-in for com.github.lzyzsd.jsbridge.BridgeWebView (the JsBridge library), which no package
// registry serves.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that keeps a handler for messages from the page's JavaScript.
 */
public class BridgeWebView extends WebView {

    private DefaultHandler defaultHandler;

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultHandler(DefaultHandler handler) {
        this.defaultHandler = handler;
    }
}
