/*
 * Stand-in for Google Play services Tasks, interface com.google.android.gms.tasks.OnFailureListener
 * (see Task for why).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
