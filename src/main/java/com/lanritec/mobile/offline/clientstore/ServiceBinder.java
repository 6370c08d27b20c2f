/*
 * Wires a ClientStoreManagerService into a ClientStoreManager by assigning its managerService
 * field directly.
 */
package com.lanritec.mobile.offline.clientstore;

public final class ServiceBinder {

    public static void setService(ClientStoreManager manager, ClientStoreManagerService service) {
        manager.managerService = service;
    }
}
