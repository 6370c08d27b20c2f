package com.lanritec.mobileclient.sdk.activityresult;

import android.content.Context;
import android.content.Intent;

import f.z.d_2;

import kotlinx.coroutines.w;
import kotlinx.coroutines.y;

/**
 * Singleton that runs an activity for its result from suspending code.
 */
public final class ActivityResultLauncher {

    public static final ActivityResultLauncher INSTANCE = new ActivityResultLauncher();

    private ActivityResultLauncher() {
    }

    // Starts ResultHandlingActivity with the wrapped intent and suspends until it completes the deferred result.
    public final Object launchForResult(Context context, Intent intent, d_2<? super ActivityResult> continuation) {
        // Only one deferred result is held at a time, so a second launch replaces the pending one.
        w<ActivityResult> deferredResult = y.b(null, 1, null);
        ResultHandlingActivity.Companion.setDeferredResult(deferredResult);
        Intent activityIntent = new Intent(context, ResultHandlingActivity.class);
        activityIntent.putExtra("intentForResult", intent);
        // FLAG_ACTIVITY_NO_ANIMATION makes the helper activity open without a
        // transition.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(activityIntent);
        // Suspends until ResultHandlingActivity completes the deferred value.
        return deferredResult.P(continuation);
    }
}
