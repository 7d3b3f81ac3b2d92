// Stand-in for com.github.lzyzsd.jsbridge.DefaultHandler (the JsBridge library), which no package
// registry serves.
package com.github.lzyzsd.jsbridge;

/**
 * Handler for messages from a page's JavaScript. The bundled pages send none, so it does nothing.
 */
public class DefaultHandler {
}
