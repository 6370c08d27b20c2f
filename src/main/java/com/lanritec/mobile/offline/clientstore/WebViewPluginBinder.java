/*
 * Wires a ClientStoreManagerService into a ClientStoreWebViewPlugin by assigning its field
 * directly.
 */
package com.lanritec.mobile.offline.clientstore;

public final class WebViewPluginBinder {

    public static void setService(ClientStoreWebViewPlugin webViewPlugin, ClientStoreManagerService clientStoreManagerService) {
        webViewPlugin.clientStoreManagerService = clientStoreManagerService;
    }
}
