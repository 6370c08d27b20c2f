/*
 * Supplies the current ComponentStack through a single getState call.
 */
package com.lanritec.mobileclient.web.layout.provider;

public interface StateProvider {
    ComponentStack getState();
}
