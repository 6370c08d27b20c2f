/*
 * Declares a single check that decides, from a notification, its intent and a context, whether the
 * notification is accepted.
 */
package com.lanritec.mobileclient.lib.notifications.filter;

import android.content.Context;
import android.content.Intent;

import com.lanritec.mobileclient.lib.notifications.PegaNotification;

public interface NotificationFilter {

    boolean accepts(PegaNotification notification, Intent intent, Context context);
}
