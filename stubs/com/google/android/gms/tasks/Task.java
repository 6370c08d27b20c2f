/*
 * Stand-in for Google Play services Tasks (play-services-tasks), class
 * com.google.android.gms.tasks.Task.
 *
 * Why: the Task API comes with ML Kit / Firebase, which are not served to the build (see their
 * stand-ins). ML Kit's BarcodeScanner.process returns one; the app adds success and failure
 * listeners. As with Play services, listeners run on the main thread, also when added after the
 * task completed. Made by TaskCompletionSource.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
