/*
 * Gives a provider its manager service by assigning the provider's package-visible field directly.
 */
package com.lanritec.mobile.offline.clientstore;

public final class ClientStoreBinder {
    public static void bind(ClientStoreBasedWebAppProvider provider, ClientStoreManagerService service) {
        provider.clientStoreManagerService = service;
    }
}
