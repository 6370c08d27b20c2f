/*
 * Stand-in for Google Play services Tasks, interface com.google.android.gms.tasks.OnSuccessListener
 * (see Task for why).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
