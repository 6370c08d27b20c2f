/*
 * Declares a lifecycle observer that decides which intents it handles and may react to the ones it
 * receives; by default it ignores received intents.
 */
package com.lanritec.mobileclient.sdk.exported;

import android.content.Intent;

import androidx.lifecycle.DefaultLifecycleObserver;

public interface IntentObserver extends DefaultLifecycleObserver {

    default void onIntentReceived(Intent intent) {
    }

    boolean shouldHandleIntent(Intent intent);

    final class Defaults {
        public static void onIntentReceived(IntentObserver observer, Intent intent) {
        }
    }
}
