/*
 * Declares a lifecycle-aware host that builds view components from specs, manages their presence
 * and visibility, and reports its root component and whether it holds none.
 */
package com.lanritec.mobileclient.sdk.components;

import androidx.lifecycle.LifecycleOwner;

public interface ComponentContainer extends LifecycleOwner {

    void addComponent(ViewComponent component);

    void showComponent(ViewComponent component);

    void updateComponent(ViewComponent component);

    void replaceComponent(ViewComponent component);

    void hideComponent(ViewComponent component);

    void removeComponent(ViewComponent component);

    ViewComponent buildComponent(ComponentSpec spec);

    ViewComponent getRootComponent();

    boolean isEmpty();
}
