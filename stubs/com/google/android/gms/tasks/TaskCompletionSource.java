/*
 * Stand-in for Google Play services Tasks, class com.google.android.gms.tasks.TaskCompletionSource
 * (see Task for why): the producer side of a Task. The producer completes it once with a result or
 * an exception; every listener, added before or after, is then posted to the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final CompletionTask task = new CompletionTask();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    /**
     * A null exception is not rejected in this stub, unlike Play services, which throws
     * NullPointerException; here the task instead completes as a success with a null result, so
     * success listeners run with null and failure listeners never run.
     */
    public void setException(Exception e) {
        task.complete(null, e);
    }

    private final class CompletionTask extends Task<TResult> {

        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private TResult result;
        private Exception exception;

        @Override
        public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            whenComplete(() -> {
                if (exception == null) {
                    listener.onSuccess(result);
                }
            });
            return this;
        }

        @Override
        public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            whenComplete(() -> {
                if (exception != null) {
                    listener.onFailure(exception);
                }
            });
            return this;
        }

        private void whenComplete(Runnable callback) {
            synchronized (this) {
                if (!complete) {
                    pending.add(callback);
                    return;
                }
            }
            new Handler(Looper.getMainLooper()).post(callback);
        }

        private void complete(TResult value, Exception failure) {
            List<Runnable> callbacks;
            synchronized (this) {
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                complete = true;
                result = value;
                exception = failure;
                callbacks = new ArrayList<>(pending);
                pending.clear();
            }
            Handler mainThread = new Handler(Looper.getMainLooper());
            for (Runnable callback : callbacks) {
                mainThread.post(callback);
            }
        }
    }
}
